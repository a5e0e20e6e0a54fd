/*
 * Feeds the quick-start slider one page per Step, and each page is a ScreenSlidePageFragment
 * showing that step's text. The page count is the size of the list.
 */
package com.dortaria.mallya.view.quickstart.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class ScreenSlidePagerAdapter(
    fragmentActivity: FragmentActivity,
    private var stepStringArray: List<Step>
) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = stepStringArray.size

    override fun createFragment(position: Int): Fragment =
        ScreenSlidePageFragment(stepStringArray[position].stepString)
}
