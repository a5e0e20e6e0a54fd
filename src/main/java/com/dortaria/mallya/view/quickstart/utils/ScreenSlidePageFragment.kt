/*
 * Displays one step's text as a page of the quick-start slider, reading the text back from its
 * arguments bundle when the view is created.
 */
package com.dortaria.mallya.view.quickstart.utils

import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dortaria.mallya.R

class ScreenSlidePageFragment() : Fragment() {

    // The text goes in the arguments, which the fragment manager keeps when it re-creates the page.
    constructor(stepString: SpannableString) : this() {
        arguments = Bundle().apply { putCharSequence("stepString", stepString) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView =
            inflater.inflate(R.layout.fragment_screen_slide_page, container, false)
        val textView = rootView.findViewById<TextView>(R.id.slideTextView)
        // requireArguments throws if the fragment was built without arguments.
        textView.text = requireArguments().getCharSequence("stepString")

        return rootView
    }
}
