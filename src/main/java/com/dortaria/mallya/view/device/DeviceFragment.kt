/*
 * Lists the paired devices as one child DetailFragment per item, with a button that opens pairing.
 * Each time the fragment resumes, it asks the view model to reload the list. The observer then
 * removes every DetailFragment and adds fresh ones in list order, keyed by each item's uniqueId.
 * The rows call back to reload the list after a device is forgotten and to scroll the page. Layout
 * transitions on the two containers are trimmed so that a rebuild does not fade rows in or out,
 * and resize animations run only between a list being shown and the next pause.
 */
package com.dortaria.mallya.view.device

import android.animation.LayoutTransition
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.constraintlayout.widget.ConstraintLayout

import com.dortaria.mallya.R
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.view.base.DortariaFragment
import com.dortaria.mallya.view.details.DetailFragment
import com.dortaria.mallya.view.pairing.BeforePairingActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.device.DeviceViewModel

class DeviceFragment : DortariaFragment<DeviceViewModel>() {

    /**
     * mutableMapOf keeps insertion order, and onScrollRequest relies on that order to find the
     * first device.
     */
    private val fragmentList: MutableMap<String, DetailFragment> = mutableMapOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Every call of this kind uses the container's layoutTransition directly, so both layouts
        // must carry one.
        requireView().findViewById<LinearLayout>(R.id.mainScrollContent).layoutTransition.disableTransitionType(
            LayoutTransition.APPEARING
        )
        requireView().findViewById<LinearLayout>(R.id.easylogFragmentDetailList).layoutTransition.disableTransitionType(
            LayoutTransition.APPEARING
        )

        requireView().findViewById<LinearLayout>(R.id.mainScrollContent).layoutTransition.disableTransitionType(
            LayoutTransition.CHANGE_APPEARING
        )
        requireView().findViewById<LinearLayout>(R.id.easylogFragmentDetailList).layoutTransition.disableTransitionType(
            LayoutTransition.CHANGE_APPEARING
        )
        // The fragment manager hides each added view (INVISIBLE) before showing it: a fade-out there would leave it transparent.
        requireView().findViewById<LinearLayout>(R.id.easylogFragmentDetailList).layoutTransition.disableTransitionType(
            LayoutTransition.DISAPPEARING
        )
        // Runs for each new list from loadEasylogList, including the one started in onResume.
        viewModel.easylogList.observe(viewLifecycleOwner) { easylogList ->
            clearFragmentList()
            addDetailFragment(easylogList)
            // CHANGING is switched on here, after a list has been committed, and off again in
            // onPause, so it is active only while rows are shown in the resumed fragment.
            requireView().findViewById<LinearLayout>(R.id.mainScrollContent).layoutTransition.enableTransitionType(
                LayoutTransition.CHANGING
            )
            requireView().findViewById<LinearLayout>(R.id.easylogFragmentDetailList).layoutTransition.enableTransitionType(
                LayoutTransition.CHANGING
            )
        }
        viewModel.pairButtonIsVisible.observe(viewLifecycleOwner) { isVisible ->
            updatePairButton(isVisible)
        }
        val pairButton = requireView().findViewById<ConstraintLayout>(R.id.pairDeviceButton)

        pairButton.setSafeClickListener(::launchPairingScreen)

    }

    override fun onResume() {
        super.onResume()
        viewModel.loadEasylogList()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<LinearLayout>(R.id.mainScrollContent).layoutTransition.disableTransitionType(
            LayoutTransition.CHANGING
        )
        requireView().findViewById<LinearLayout>(R.id.easylogFragmentDetailList).layoutTransition.disableTransitionType(
            LayoutTransition.CHANGING
        )
    }

    private fun clearFragmentList() {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        // The fragment manager's own list, which also holds the fragments it restored with the view.
        for (fragment in childFragmentManager.fragments.filterIsInstance<DetailFragment>()) {
            fragmentTransaction.remove(fragment)
        }
        fragmentList.clear()
        // commitNow applies the removals synchronously, before addDetailFragment adds the new rows
        // to the same container.
        fragmentTransaction.commitNow()
    }

    private fun addDetailFragment(easylogList: List<Easylog>) {
        val fragmentTransaction = childFragmentManager.beginTransaction()
        for (easylog in easylogList) {
            val deviceId = easylog.uniqueId
            // A repeated uniqueId replaces the map entry, yet both fragments are still added under
            // the same tag.
            fragmentList[deviceId] = DetailFragment()
            val bundle = Bundle()
            bundle.putString("deviceId", deviceId)
            fragmentList[deviceId]!!.arguments = bundle
            // The callbacks are function references into this fragment and are set again on every
            // rebuild.
            fragmentList[deviceId]!!.setForgetCallback(::onForgetEasylog)
            fragmentList[deviceId]!!.setScrollRequestCallback(::onScrollRequest)
            fragmentTransaction.add(R.id.easylogFragmentDetailList, fragmentList[deviceId]!!, deviceId)
        }
        fragmentTransaction.commitNow()
    }

    private fun updatePairButton(isVisible: Boolean) {
        if (isVisible) {
            requireView().findViewById<ConstraintLayout>(R.id.pairDeviceButton).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.pairDeviceButton).visibility = View.GONE
        }
    }

    private fun launchPairingScreen(view: View) {
        if (view.id == requireView().findViewById<ConstraintLayout>(R.id.pairDeviceButton).id) {
            // A null or false value means the press is ignored, even if the button could still be
            // clicked.
            if (viewModel.pairButtonIsVisible.value == null || viewModel.pairButtonIsVisible.value == false) {
                return
            }
            // When there is no free slot, nothing is started.
            val firstFreeSlot = viewModel.getFirstFreeSlot()
            if (firstFreeSlot != null) {
                    val intent = Intent(activity, BeforePairingActivity::class.java)
                    intent.putExtra("isComeFromNavigationActivity", true)
                    // The slot travels as a Parcelable extra, so this cast throws at run time if
                    // its type is not Parcelable.
                    intent.putExtra("slot", firstFreeSlot as android.os.Parcelable)
                    intent.putExtra("backTitle", getString(R.string.bottom_navigation_mallya_device))
                    startActivity(intent)
                }
            }
        }

    private fun onForgetEasylog() {
        // Reloading makes the observer rebuild every row, which drops the forgotten device.
        viewModel.loadEasylogList()
    }

    // The first device scrolls to the top, any other one to the bottom of the content
    private fun onScrollRequest(easylogId: String) {
        // An id that is not in the map gives index -1 and also scrolls to the bottom; the bottom
        // target is the content's measured height, which ScrollView clamps to its scroll range.
        if (fragmentList.keys.indexOf(easylogId) == 0) {
            requireView().findViewById<ScrollView>(R.id.mainScrollView).smoothScrollTo(0, 0)
        } else {
            requireView().findViewById<ScrollView>(R.id.mainScrollView).smoothScrollTo(0,
                requireView().findViewById<LinearLayout>(R.id.mainScrollContent).measuredHeight)
        }
    }

}
