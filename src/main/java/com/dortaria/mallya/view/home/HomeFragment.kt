/*
 * Runs the home screen. It binds the banners, buttons and the injection history list to view-model
 * LiveData, and mirrors each slot's pairing, connection, battery and internal state onto its
 * status bar, details button and expandable panel. onActivityCreated finds the views and registers
 * the observers. onResume asks the view model to reload devices and injections, and those
 * observers draw the result. When an injection screen returns an injection key,
 * returnedInjectionKey holds it until the next injections update scrolls to that row. The
 * permission, Bluetooth and location banners are re-checked on resume, on Bluetooth or location
 * changes, and after permission prompts.
 */
package com.dortaria.mallya.view.home

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.dortaria.mallya.R
import com.dortaria.mallya.ble.services.status.EasylogStatus
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.utils.BatteryState
import com.dortaria.mallya.utils.BatteryStates
import com.dortaria.mallya.utils.BluetoothStateUtils
import com.dortaria.mallya.utils.EasylogSlot
import com.dortaria.mallya.utils.LocationSettingsUtils
import com.dortaria.mallya.utils.LogUtils
import com.dortaria.mallya.view.base.DortariaFragment
import com.dortaria.mallya.view.components.BluetoothPermissionBanner
import com.dortaria.mallya.view.components.LocationBanner
import com.dortaria.mallya.view.components.LocationPermissionBanner
import com.dortaria.mallya.view.components.UpdateInfoBanner
import com.dortaria.mallya.view.injection.AddInjectionActivity
import com.dortaria.mallya.view.injection.EditInjectionActivity
import com.dortaria.mallya.view.mountingevent.MountingEventActivity
import com.dortaria.mallya.view.navigation.NavigationActivity
import com.dortaria.mallya.view.pairing.BeforePairingActivity
import com.dortaria.mallya.view.pdf.PdfReportSettingsActivity
import com.dortaria.mallya.view.penselectionundetermined.PenSelectionUndeterminedActivity
import com.dortaria.mallya.view.utils.setSafeClickListener
import com.dortaria.mallya.viewmodel.home.HomeEasylogStatusWrapper
import com.dortaria.mallya.viewmodel.home.HomeViewModel
import com.dortaria.mallya.viewmodel.utils.BluetoothStateLiveData
import com.dortaria.mallya.viewmodel.utils.LocationServiceLiveData
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Home screen: the injection history list plus one status bar and one details button for each of
 * the slots A and B. The observers added in onActivityCreated live as long as the view, so a new
 * view's observers replace those of the old one.
 */
class HomeFragment : DortariaFragment<HomeViewModel>() {

    /**
     * Created with the fragment rather than with its view, so the same adapter and its rows are
     * reattached when the view is recreated; a tapped row goes to onInjectionClick.
     */
    private val injectionHistoryAdapter = InjectionHistoryAdapter { onInjectionClick(it) }
    /**
     * Bound in onActivityCreated; setBleOffView and onBleViewClicked read it, so neither may run
     * before that.
     */
    private lateinit var bleOffView: View

    /**
     * Animator of the back-to-top button, shared by every displayOnTopButton call, which cancels a
     * running slide before queuing a new one; null until initInjectionsHistory runs.
     */
    private var backToTopButtonAnimation: ViewPropertyAnimator? = null
    /**
     * Panels and status bars for slots A and B, assigned in initEasylogHomeBar; onResume uses
     * them, so that setup must come first.
     */
    private lateinit var expandableContentStatusA: ExpandableContentStatus
    private lateinit var expandableContentStatusB: ExpandableContentStatus
    private lateinit var statusTitleEasylogA: EasylogStatusButtonView
    private lateinit var statusTitleEasylogB: EasylogStatusButtonView

    private lateinit var verticalGridView : RecyclerView
    /**
     * Key of the injection just edited or added. onActivityResult sets it for request codes 1 and
     * 2, and the next injections update reads it and resets it to null.
     */
    private var returnedInjectionKey: String? = null

    /**
     * Found in the activity layout by initInjectionsHistory; shouldProceedBackButton reads it, so
     * the back handler must not run before that.
     */
    lateinit var newInjectionPopup: NewInjectionPopup

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        bleOffView = requireView().findViewById(R.id.bleOffViewHome)
        // Starts hidden; setBleOffView, called from onResume, sets its real visibility.
        bleOffView.isVisible = false
        bleOffView.setSafeClickListener { onBleViewClicked(it) }

        requireView().findViewById<BluetoothPermissionBanner>(R.id.blePermissionViewHome)
            .setSafeClickListener { onBlePermissionViewClicked(it) }

        requireView().findViewById<LocationBanner>(R.id.locationBannerViewHome)
            .setSafeClickListener { onLocationBannerClick(it) }

        requireView().findViewById<LocationPermissionBanner>(R.id.locationPermissionBanner)
            .setSafeClickListener { onLocationPermissionBannerClick(it) }

        requireView().findViewById<ExtendedFloatingActionButton>(R.id.reportButton)
            .setSafeClickListener { onReportClick(it) }

        requireView().findViewById<ExtendedFloatingActionButton>(R.id.addButton)
            .setSafeClickListener { onAddInjectionClick(it) }

        val updateInfoBanner = requireView().findViewById<UpdateInfoBanner>(R.id.updateInfoViewHome)

        // needsUpdate is checked before needsUserCheck, so a value with both flags set shows the
        // error style; a null value or neither flag hides the banner.
        viewModel.appUpdateInfo.observe(viewLifecycleOwner) { appUpdate ->
            when {
                appUpdate != null && appUpdate.needsUpdate -> {
                    updateInfoBanner.setError()
                    updateInfoBanner.isVisible = true
                }
                appUpdate != null && appUpdate.needsUserCheck -> {
                    updateInfoBanner.setWarning()
                    updateInfoBanner.isVisible = true
                }
                else -> {
                    updateInfoBanner.isVisible = false
                }
            }
        }

        // From API level S on, both location banners stay hidden and the location-service state is
        // not observed; below S, onLocationModeChanged keeps the location banner in step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requireView().findViewById<LocationBanner>(R.id.locationBannerViewHome).isVisible = false
            requireView().findViewById<LocationPermissionBanner>(R.id.locationPermissionBanner).isVisible = false
        } else {
            LocationServiceLiveData.get(requireContext()).observe(viewLifecycleOwner, ::onLocationModeChanged)
        }

        // Each Bluetooth on/off change reruns setBleOffView.
        BluetoothStateLiveData.get(requireContext()).observe(viewLifecycleOwner, ::onBleStateChange)

        initInjectionsHistory()
        initEasylogHomeBar()
    }

    override fun onResume() {
        super.onResume()
        // Request the latest devices and injections; the observers registered in onActivityCreated
        // render what comes back.
        viewModel.loadEasylogs()
        // Collapses whichever panel is open, so the screen comes back with both slots folded.
        closeAllExpandedStatus()
        // Each panel gets the unique id of the device currently held by easylogA or easylogB, or
        // null when that slot has none.
        expandableContentStatusA.deviceId = viewModel.easylogA.value?.uniqueId
        expandableContentStatusB.deviceId = viewModel.easylogB.value?.uniqueId
        // The injections observer consumes returnedInjectionKey; onActivityResult is delivered
        // before onResume, so a key returned by the edit or add screen is already set when this
        // reload is rendered.
        viewModel.loadInjections()
        setBleOffView()
        setPermissionBanner()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 comes from onInjectionClick and 2 from onAddInjectionClick; both send the
        // key back under "idSelectedInjection", and an OK result for them must carry an Intent
        // because of data!!. Any other code, such as 999 from the Bluetooth prompt, or any non-OK
        // result clears the key, so the list goes back to scrolling to its end.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1, 2 -> {
                    returnedInjectionKey = data!!.getStringExtra("idSelectedInjection")
                }
                else -> {
                    returnedInjectionKey = null
                }
            }
        } else {
            returnedInjectionKey = null
        }
    }

    private fun initInjectionsHistory() {

        newInjectionPopup = requireActivity().findViewById(R.id.newInjectionPopup)

        val backToTopButton: FloatingActionButton = requireView().findViewById(R.id.backToTopButton)
        // Shifted 1000 px to the right until displayOnTopButton slides it to 0.
        backToTopButton.translationX = 1000f
        backToTopButton.setSafeClickListener{
            // Goes to the last adapter position, the end that the list opens on because of
            // stackFromEnd.
            verticalGridView.smoothScrollToPosition(injectionHistoryAdapter.itemCount - 1)
        }

        // Kept so later calls can cancel and restart the same animator instead of starting a new
        // one each time.
        backToTopButtonAnimation = backToTopButton.animate()
        backToTopButtonAnimation?.interpolator = AccelerateDecelerateInterpolator()

        val injectionsLayoutManager =
            InjectionHistoryLayoutManager(
                requireContext()
            )

        // Registered before verticalGridView is assigned below. LiveData delivers values only once
        // viewLifecycleOwner is at least STARTED, which is after onActivityCreated returns, so the
        // lateinit field is set by the first call.
        viewModel.injections.observe(
            viewLifecycleOwner
        ) { injections ->

            injections?.let { checkEmptyListTextView(it.isEmpty()) }

            injectionHistoryAdapter.setData(injections!!)

            // Without a returned key the list jumps to its last item; post defers the jump until
            // the new rows have been laid out.
            if(returnedInjectionKey == null) {
                verticalGridView.post {
                    verticalGridView.scrollToPosition(injectionHistoryAdapter.itemCount - 1)
                }
            }

            // After an edit or add, smooth-scroll to the row whose injectionPk matches the
            // returned key, then clear the key so later updates scroll to the end again.
            if(returnedInjectionKey != null) {
                var position = injectionHistoryAdapter.dataSet.indexOfFirst { itemInjection -> itemInjection.injectionPk == returnedInjectionKey }
                verticalGridView.smoothScrollToPosition(position)
                returnedInjectionKey = null
            }

            // Re-decides the back-to-top button after the scroll above has been queued.
            verticalGridView.post {
                displayOnTopButton()
            }


        }

        verticalGridView = requireView().findViewById(R.id.injectionsHistory)
        verticalGridView.setHasFixedSize(true)
        verticalGridView.adapter = injectionHistoryAdapter
        // Fills the list from the bottom, which fits the scrolls to itemCount - 1 elsewhere in
        // this class.
        injectionsLayoutManager.stackFromEnd = true
        verticalGridView.layoutManager = injectionsLayoutManager
        verticalGridView.addItemDecoration(  InjectionHistoryItemDecoration())

        // Removes any earlier listeners first, so this is the only scroll listener left on the
        // list.
        verticalGridView.clearOnScrollListeners()

        verticalGridView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Runs on each scroll state change, for example when a drag starts or a fling settles.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                LogUtils.d("MALLYA", "SCROLL state change home injections")
                displayOnTopButton()
            }
        })

        // A batch becomes a popup only while the fragment is visible and the batch is non-empty;
        // the slot comes from the batch's first injection alone.
        viewModel.newInjectionsForPopup.observe(viewLifecycleOwner){ injections ->
            if(isVisible && injections != null && !injections.isEmpty() ) {
                val mountingSlot = viewModel.getEasylogSlotFrom(injections.first())
                if (mountingSlot != null) {
                    // Finishes pending list animations before NavigationActivity hides the bottom
                    // bar and receives the fragment, batch and slot; the cast requires the host to
                    // be a NavigationActivity.
                    verticalGridView.itemAnimator?.endAnimations()
                    (activity as NavigationActivity).hideBottomBar(
                        BottomBarHiddenAction(
                            this,
                            injections,
                            mountingSlot
                        )
                    )
                }
            }
        }

        // New injections are appended rather than reloaded; any open panel is closed, the empty
        // text is hidden and, after layout, the list scrolls to its end, where the appended rows
        // sit.
        viewModel.newInjections.observe(
            viewLifecycleOwner
        ) {
            if (it != null) {
                injectionHistoryAdapter.addData(it)
                closeAllExpandedStatus()
                checkEmptyListTextView(false)
                verticalGridView.post {
                    verticalGridView.scrollToPosition(injectionHistoryAdapter.itemCount - 1)
                    displayOnTopButton()
                }
            }
        }

        // A non-null device id opens the mounting event screen for that device; null values are
        // ignored.
        viewModel.mountingEvent.observe(viewLifecycleOwner){ deviceId ->
            if(deviceId != null) {
                displayMoutingEvent(deviceId)
            }
        }

    }

    private fun displayMoutingEvent(uniqueId : String) {
        val intent = Intent(context, MountingEventActivity::class.java)
        intent.putExtra("deviceId", uniqueId)
        startActivity(intent)
    }

    /**
     * Any running slide is cancelled at once, and the offset is read again inside post so it
     * reflects the latest layout. Threshold 100 px: an offset of 40 slides the button to x 1000,
     * while an offset of 250 slides it back to 0.
     */
    private fun displayOnTopButton() {
        LogUtils.d("MALLYA", "SCROLL ${verticalGridView.computeVerticalScrollOffset()}")
        backToTopButtonAnimation?.cancel()

        verticalGridView.post {
            if (verticalGridView.computeVerticalScrollOffset() < 100) {
                backToTopButtonAnimation?.translationX(1000f)
                backToTopButtonAnimation?.start()
            } else {
                backToTopButtonAnimation?.translationX(0f)
                backToTopButtonAnimation?.start()
            }
        }
    }

    private fun initEasylogHomeBar() {

        // Both details buttons show the same title; only their data and click targets differ by
        // slot.
        requireView().findViewById<EasylogDetailsButtonView>(R.id.easylogButtonDetailA)
            .findViewById<TextView>(R.id.easylogButtonDetailTitle)
            .run {
                text = getString(R.string.common_mallya)
            }

        requireView().findViewById<EasylogDetailsButtonView>(R.id.easylogButtonDetailB)
            .findViewById<TextView>(R.id.easylogButtonDetailTitle)
            .run {
                text = getString(R.string.common_mallya)
            }

        expandableContentStatusA = requireActivity().findViewById(R.id.expandableContentStatusA)
        expandableContentStatusB = requireActivity().findViewById(R.id.expandableContentStatusB)

        statusTitleEasylogA = requireActivity().findViewById(R.id.statusTitleEasylogA)
        statusTitleEasylogB = requireActivity().findViewById(R.id.statusTitleEasylogB)

        // Two-slot mode shows both halves. Otherwise the slot that holds a device wins, A before
        // B, and with no device at all slot A is shown. Example: mode false, easylogA null,
        // easylogB set gives only B. The easylog values are read only when the mode changes, and a
        // null mode leaves the layout as it is.
        viewModel.isTwoEasylogMode.observe(viewLifecycleOwner) { isTwoEasylog ->
            if (isTwoEasylog != null) {
                if (isTwoEasylog) {
                    showTwoEasylogPart()
                } else if (viewModel.easylogA.value != null) {
                    showOnlyEasylogA()
                } else if (viewModel.easylogB.value != null) {
                    showOnlyEasylogB()
                } else {
                    showOnlyEasylogA()
                }
            }
        }

        // A details button leads to the device tab only when its slot holds a device; a tap on an
        // empty slot does nothing.
        requireView().findViewById<EasylogDetailsButtonView>(R.id.easylogButtonDetailA)
            .findViewById<ConstraintLayout>(R.id.viewEasylogDetailsButton)
            .run {
                setSafeClickListener {
                    if (viewModel.easylogA.value != null) {
                        goOnDeviceTabState()
                    }
                }
            }

        requireView().findViewById<EasylogDetailsButtonView>(R.id.easylogButtonDetailB)
            .findViewById<ConstraintLayout>(R.id.viewEasylogDetailsButton)
            .run {
                setSafeClickListener {
                    if (viewModel.easylogB.value != null) {
                        goOnDeviceTabState()
                    }
                }
            }



        // true only updates the details button. false also switches the status bar and the panel
        // to their disconnected look, and gives the panel the slot's bond-fail flag, which must
        // already hold a value because it is read with !!.
        viewModel.easylogAIsConnected.observe(viewLifecycleOwner) { connected ->
            if (connected != null) {
                requireView().findViewById<EasylogDetailsButtonView>(R.id.easylogButtonDetailA)
                    .loadConnectedOrDiscionnectedView(connected)
                if (!connected) {
                    statusTitleEasylogA.loadDisconnectView()
                    expandableContentStatusA.loadDisconnectView(viewModel.easylogABondFail.value!!)
                }
            }
        }

        // Same as the slot A observer above, using slot B's views and flags.
        viewModel.easylogBIsConnected.observe(viewLifecycleOwner) { connected ->
            if (connected != null) {
                requireView().findViewById<EasylogDetailsButtonView>(R.id.easylogButtonDetailB)
                    .loadConnectedOrDiscionnectedView(connected)
                if (!connected) {
                    statusTitleEasylogB.loadDisconnectView()
                    expandableContentStatusB.loadDisconnectView(viewModel.easylogBBondFail.value!!)
                }
            }
        }

        // A null bond-fail value counts as false and hides the warning.
        viewModel.easylogABondFail.observe(viewLifecycleOwner) { bondFail ->
            if (bondFail != null && bondFail) {
                statusTitleEasylogA.setWarningVisible(true)
            } else {
                statusTitleEasylogA.setWarningVisible(false)
            }
        }

        viewModel.easylogBBondFail.observe(viewLifecycleOwner) { bondFail ->
            if (bondFail != null && bondFail) {
                statusTitleEasylogB.setWarningVisible(true)
            } else {
                statusTitleEasylogB.setWarningVisible(false)
            }
        }

        // A change of device re-renders the details button and the status bar, passing the current
        // connection value, which may be null.
        viewModel.easylogA.observe(viewLifecycleOwner) { easylog ->
            requireView().findViewById<EasylogDetailsButtonView>(R.id.easylogButtonDetailA)
                .onEasylogChange(
                    statusTitleEasylogA,
                    easylog,
                    viewModel.easylogAIsConnected.value
                )
        }

        viewModel.easylogB.observe(viewLifecycleOwner) { easylog ->
            requireView().findViewById<EasylogDetailsButtonView>(R.id.easylogButtonDetailB)
                .onEasylogChange(
                    statusTitleEasylogB,
                    easylog,
                    viewModel.easylogBIsConnected.value
                )
        }

        // On an empty slot the status bar starts pairing for that slot; on a paired slot it
        // toggles the slot's panel through manageExpendStatus.
        statusTitleEasylogA.findViewById<ConstraintLayout>(R.id.easylogStatusButtonView)
            .run {
                setSafeClickListener(500) {
                    if (viewModel.easylogA.value == null) {
                        launchPairingScreen(EasylogSlot.A)
                    } else {
                        manageExpendStatus(EasylogSlot.A)
                    }
                }
            }

        statusTitleEasylogB.findViewById<ConstraintLayout>(R.id.easylogStatusButtonView)
            .run {
                setSafeClickListener(500) {
                    if (viewModel.easylogB.value == null) {
                        launchPairingScreen(EasylogSlot.B)
                    } else {
                        manageExpendStatus(EasylogSlot.B)
                    }
                }
            }

        // Null battery states are skipped, so the last drawn state stays on screen.
        viewModel.easylogBatteryStateA.observe(viewLifecycleOwner) { batteryState ->
            if (batteryState != null) {
                requireView().findViewById<EasylogDetailsButtonView>(R.id.easylogButtonDetailA)
                    .drawBatteryState(batteryState)
            }
        }

        viewModel.easylogBatteryStateB.observe(viewLifecycleOwner) { batteryState ->
            if (batteryState != null) {
                requireView().findViewById<EasylogDetailsButtonView>(R.id.easylogButtonDetailB)
                    .drawBatteryState(batteryState)
            }
        }

        // Each status change is drawn together with the slot's latest battery state, which
        // changeEasylogStatusView uses to choose between the charging and the plain not-ready
        // panel.
        viewModel.internalStatusA.observe(viewLifecycleOwner) { homeEasylogStatusWrapper ->
            if (homeEasylogStatusWrapper != null) {
                changeEasylogStatusView(
                    statusTitleEasylogA,
                    expandableContentStatusA,
                    homeEasylogStatusWrapper,
                    viewModel.easylogBatteryStateA.value
                )
            }
        }

        viewModel.internalStatusB.observe(viewLifecycleOwner) { homeEasylogStatusWrapper ->
            if (homeEasylogStatusWrapper != null) {
                changeEasylogStatusView(
                    statusTitleEasylogB,
                    expandableContentStatusB,
                    homeEasylogStatusWrapper,
                    viewModel.easylogBatteryStateB.value
                )
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden text takes no layout space.
     */
    private fun checkEmptyListTextView(toDisplay: Boolean) {
        if (toDisplay) {
            requireView().findViewById<TextView>(R.id.emptyListTextView).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.emptyListTextView).visibility =
                View.GONE
        }
    }

    private fun goOnDeviceTabState() {
        // The device tab's id travels in the "tabIdToChange" extra.
        val intent = Intent(context, NavigationActivity::class.java)
        intent.putExtra(
            "tabIdToChange",
            NavigationActivity.TabState.MALLYA_DEVICE_STATE.id
        )
        startActivity(intent)
    }

    /**
     * Maps one internal state onto matching calls on a slot's status bar and panel. For
     * NotReadyToBeginInjection the status bar looks the same in both branches; only the panel
     * changes. For ErrorDetected a missing additionalCode is replaced by an empty string, so
     * loadError always receives a non-null code.
     */
    private fun changeEasylogStatusView(
            statusTitleEasylog: EasylogStatusButtonView,
            expandableContentStatus: ExpandableContentStatus,
            homeEasylogStatusWrapper: HomeEasylogStatusWrapper,
            chargingState : BatteryState?
    ) {
        when (homeEasylogStatusWrapper.internalStatus) {
            EasylogStatus.InternalState.ReadyToBeginInjection -> {
                statusTitleEasylog.loadEasylogReadyInjSeq()
                expandableContentStatus.loadEasylogReadyInjSeq()
            }
            EasylogStatus.InternalState.NotReadyToBeginInjection -> {
                // Example: charging false with state BATTERY_FULL_CHARGED_AND_PLUGED still selects
                // loadEasylogUnusableCharging; a null chargingState makes both checks false and
                // selects the plain panel.
                if ((chargingState?.charging == true || chargingState?.state == BatteryStates.BATTERY_FULL_CHARGED_AND_PLUGED)) {
                    statusTitleEasylog.loadNotReadyToBeginInjection()
                    expandableContentStatus.loadEasylogUnusableCharging()
                } else {
                    statusTitleEasylog.loadNotReadyToBeginInjection()
                    expandableContentStatus.loadNotReadyToBeginInjection()
                }
            }
            EasylogStatus.InternalState.DoseSettingInProgress -> {
                statusTitleEasylog.doseSettingStarted()
                expandableContentStatus.doseSettingStarted()
            }
            EasylogStatus.InternalState.InjectionInProgress -> {
                statusTitleEasylog.injectionStarted()
                expandableContentStatus.injectionStarted()
            }
            EasylogStatus.InternalState.KnobWaitingZero -> {
                statusTitleEasylog.knobWaitingZero()
                expandableContentStatus.knobWaitingZero()
            }
            EasylogStatus.InternalState.OffsetRequireRefresh -> {
                statusTitleEasylog.warningMagnetOverflow()
                expandableContentStatus.warningMagnetOverflow()
            }
            EasylogStatus.InternalState.AutoCalibration -> {
                statusTitleEasylog.autocalibrationStarted()
                expandableContentStatus.autocalibrationStarted()
            }
            EasylogStatus.InternalState.ErrorDetected -> {
                statusTitleEasylog.loadError()
                val error = homeEasylogStatusWrapper.additionalCode ?: ""
                expandableContentStatus.loadError(error)
            }
        }
    }


    /**
     * The emitted value is not used, because setBleOffView reads the permission and adapter state
     * itself.
     */
    private fun onBleStateChange(enabled:Boolean){
        setBleOffView()
    }

    internal fun onLocationBannerClick(view: View) {
        requireView().findViewById<LocationBanner>(R.id.locationBannerViewHome)
            .openSettingsDialog(!LocationSettingsUtils.get().isLocationEnabled(requireContext()))
    }

    internal fun onLocationPermissionBannerClick(view: View) {
        requireView().findViewById<LocationPermissionBanner>(R.id.locationPermissionBanner)
            .openPermissionDialog(!LocationSettingsUtils.get().isLocationAuthorized(requireContext()), this)
    }

    private fun onLocationModeChanged(isEnabled: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The banner shows exactly when location services are off.
            requireView().findViewById<LocationBanner>(R.id.locationBannerViewHome).isVisible = !isEnabled
        }
    }

    /**
     * Without Bluetooth permission only the permission banner is shown, and bleOffView keeps its
     * current visibility. With permission the banner hides and bleOffView shows exactly when
     * Bluetooth is off. Example: permission granted and adapter off gives banner hidden and
     * bleOffView visible.
     */
    private fun setBleOffView() {
        if (!BluetoothStateUtils.get().hasBluetoothPermission(requireActivity())) {
            requireView().findViewById<BluetoothPermissionBanner>(R.id.blePermissionViewHome).isVisible = true
        } else {
            requireView().findViewById<BluetoothPermissionBanner>(R.id.blePermissionViewHome).isVisible = false
            if(BluetoothStateUtils.get().isBleEnabled(requireContext())) {
                bleOffView.isVisible = false
            } else {
                bleOffView.isVisible = true
            }
        }
    }

    private fun setPermissionBanner() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The location permission banner shows while location permission is missing.
            requireView().findViewById<LocationPermissionBanner>(R.id.locationPermissionBanner).isVisible = !LocationSettingsUtils.get().isLocationAuthorized(requireContext())
        }
    }

    /**
     * Asks to turn Bluetooth on only when it is off. The prompt's request code 999 falls into the
     * else branch of onActivityResult, which clears returnedInjectionKey.
     */
    internal fun onBleViewClicked(view: View) {
        if (view.id == bleOffView.id) {
            if (!BluetoothStateUtils.get().isBleEnabled(requireContext())) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, 999)
            }
        }
    }

    internal fun onBlePermissionViewClicked(view: View) {
        // The fragment is passed along, so the permission result comes back through
        // onRequestPermissionsResult.
        requireView().findViewById<BluetoothPermissionBanner>(R.id.blePermissionViewHome).openPermissionDialog(!BluetoothStateUtils.get().hasBluetoothPermission(requireActivity()), this)
    }

    /**
     * Returns false when the back press was used up by closing the popup, and true when the caller
     * should handle it.
     */
    fun shouldProceedBackButton(): Boolean {
        if (newInjectionPopup.isVisible) {
            newInjectionPopup.hide()
            return false
        }
        return true
    }

    /**
     * A null injection is ignored; otherwise it acts like tapping that row in the list.
     */
    internal fun onPopupWarningClicked(injection : Injection?) {
        injection?.let{
            onInjectionClick(it)
        }
    }

    /**
     * Restores the bottom bar that was hidden when the popup for new injections was shown.
     */
    internal fun onPopupHidden() {
        (activity as NavigationActivity).displayBottomBar()
    }

    internal fun onInjectionClick(injection : Injection) {
        // Undetermined doses open the pen selection screen and all others open the editor; both
        // receive injectionPk under "idSelectedInjection".
        if (injection.isUnderterminedDose()) {
            val intent = Intent(activity, PenSelectionUndeterminedActivity::class.java)
            intent.putExtra("idSelectedInjection", injection.injectionPk)
            // Started with request code 1; the edited injection key comes back through
            // onActivityResult.
            startActivityForResult(intent,1)
        } else {
            // Uses the same request code 1 as the undetermined case, so onActivityResult treats
            // both screens alike.
            val intent = Intent(activity, EditInjectionActivity::class.java)
            intent.putExtra("idSelectedInjection", injection.injectionPk)
            startActivityForResult(intent,1)
        }
    }

    internal fun onAddInjectionClick(view: View) {
        // Checks the clicked view's id against the add button; request code 2 brings the new
        // injection's key back through onActivityResult.
        if (view.id == requireView().findViewById<ExtendedFloatingActionButton>(R.id.addButton).id) {
            val intent = Intent(activity, AddInjectionActivity::class.java)
            startActivityForResult(intent,2)
        }
    }

    internal fun onReportClick(view: View) {
        if (view.id == requireView().findViewById<ExtendedFloatingActionButton>(R.id.reportButton).id) {
            val intent = Intent(activity, PdfReportSettingsActivity::class.java)
            // Started from the activity with no request code, so no result reaches
            // onActivityResult and returnedInjectionKey is left as it was.
            requireActivity().startActivity(intent)
        }
    }

    private fun launchPairingScreen(slot : EasylogSlot) {
        val intent = Intent(activity, BeforePairingActivity::class.java)
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra("slot", slot as Parcelable)

        startActivity(intent)
    }

    /**
     * If the other slot's panel is open, it is closed first, then the touched slot's panel and
     * arrow toggle. Starting from at most one open panel, this keeps it that way. Example: A open
     * and B tapped closes A and flips its arrow back, then opens B.
     */
    private fun manageExpendStatus(slotTouched: EasylogSlot) {
        if (slotTouched == EasylogSlot.A) {
            if (expandableContentStatusB.isDisplaying) {
                expandableContentStatusB.manageExpandableStatus()
                statusTitleEasylogB.flipArrow()
            }
            statusTitleEasylogA.flipArrow()
            expandableContentStatusA.manageExpandableStatus()

        }else if (slotTouched == EasylogSlot.B) {
            if (expandableContentStatusA.isDisplaying) {
                expandableContentStatusA.manageExpandableStatus()
                statusTitleEasylogA.flipArrow()
            }
            statusTitleEasylogB.flipArrow()
            expandableContentStatusB.manageExpandableStatus()
        }
    }

    /**
     * Because manageExpendStatus keeps at most one panel open, only the first open one found, A
     * before B, is closed, and its arrow is flipped back.
     */
    private fun closeAllExpandedStatus() {
        if (expandableContentStatusA.isDisplaying) {
            expandableContentStatusA.closeExpandableContentStatus()
            statusTitleEasylogA.flipArrow()
        } else if (expandableContentStatusB.isDisplaying) {
            expandableContentStatusB.closeExpandableContentStatus()
            statusTitleEasylogB.flipArrow()
        }
    }

    /**
     * An extension on the details button, so each slot's observer can call it on its own button; a
     * paired device must have a drug, which is read with !!.
     */
    private fun EasylogDetailsButtonView.onEasylogChange(easylogStatusButton : EasylogStatusButtonView, easylog : Easylog? , isConnected : Boolean?){
        if (easylog != null) {
            loadPairedView(easylog.drug!!, isConnected)
            easylogStatusButton.loadPairedView()
        } else {
            loadUnpairedView()
            easylogStatusButton.loadUnpairedView()
        }
    }

    /**
     * Shows only slot A and hides the divider; A's end margin goes back to 0 dp, undoing the 10 dp
     * that showTwoEasylogPart may have set.
     */
    private fun showOnlyEasylogA() {
        requireView().findViewById<ConstraintLayout>(R.id.easylogPartSlotA).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.easylogPartSlotB).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.innerEasylogBorderPart).visibility =
            View.GONE

        val easylogStatusButtonALayoutParams =
            statusTitleEasylogA.layoutParams as ConstraintLayout.LayoutParams
        easylogStatusButtonALayoutParams.marginEnd = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            requireContext().resources.displayMetrics
        ).toInt()
        statusTitleEasylogA.layoutParams = easylogStatusButtonALayoutParams
    }

    /**
     * The slot B counterpart of showOnlyEasylogA, resetting B's start margin.
     */
    private fun showOnlyEasylogB() {
        requireView().findViewById<ConstraintLayout>(R.id.easylogPartSlotA).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.easylogPartSlotB).visibility = View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.innerEasylogBorderPart).visibility =
            View.GONE

        val easylogStatusButtonBLayoutParams =
            statusTitleEasylogB.layoutParams as ConstraintLayout.LayoutParams
        easylogStatusButtonBLayoutParams.marginStart = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            0f,
            requireContext().resources.displayMetrics
        ).toInt()
        statusTitleEasylogB.layoutParams = easylogStatusButtonBLayoutParams
    }

    /**
     * Shows both slots and the divider, with 10 dp on each side of it: A's end margin and B's
     * start margin. applyDimension turns dp into pixels, so at density 2.0, 10 dp gives 20 px.
     */
    private fun showTwoEasylogPart() {
        requireView().findViewById<ConstraintLayout>(R.id.easylogPartSlotA).visibility =
            View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.easylogPartSlotB).visibility =
            View.VISIBLE
        requireView().findViewById<ConstraintLayout>(R.id.innerEasylogBorderPart).visibility =
            View.VISIBLE

        val easylogStatusButtonALayoutParams =
            statusTitleEasylogA.layoutParams as ConstraintLayout.LayoutParams
        easylogStatusButtonALayoutParams.marginEnd = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10f,
            requireContext().resources.displayMetrics
        ).toInt()
        statusTitleEasylogA.layoutParams = easylogStatusButtonALayoutParams

        val easylogStatusButtonBLayoutParams =
            statusTitleEasylogB.layoutParams as ConstraintLayout.LayoutParams
        easylogStatusButtonBLayoutParams.marginStart = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10f,
            requireContext().resources.displayMetrics
        ).toInt()
        statusTitleEasylogB.layoutParams = easylogStatusButtonBLayoutParams
    }


    /**
     * Only the first result is checked. A grant starts a scan. Below S a denial opens the location
     * permission message. From S on, a denial whose first permission is BLUETOOTH_SCAN or
     * BLUETOOTH_CONNECT opens the Bluetooth message. Empty results give firstOrNull() == null,
     * which is neither granted nor denied, so no dialog opens and no scan starts.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if(!(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                if(grantResults.firstOrNull() ==PackageManager.PERMISSION_DENIED){
                    requireView().findViewById<LocationPermissionBanner>(R.id.locationPermissionBanner).openMessageDialog(!LocationSettingsUtils.get().isLocationAuthorized(requireContext()))
                }
            } else {
                if(permissions.isNotEmpty()) {
                    if((permissions[0] == Manifest.permission.BLUETOOTH_SCAN) && (grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED) || permissions[0] == Manifest.permission.BLUETOOTH_CONNECT && (grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED)) {
                        requireView().findViewById<BluetoothPermissionBanner>(R.id.blePermissionViewHome).openMessageDialog(!BluetoothStateUtils.get().hasBluetoothPermission(requireActivity()))
                    }
                }
            }
        } else {
            viewModel.startScan()
        }
    }
}
