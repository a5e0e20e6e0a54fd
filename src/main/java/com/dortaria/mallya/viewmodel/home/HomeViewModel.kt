/*
 * Home-screen state for up to two paired Easylog devices, held in slots A and B, exposed as
 * LiveData. Construction calls register(), which subscribes to the BLE easylog, power, trace,
 * status and error services and to the app update checker. Each callback picks a slot by comparing
 * the device id with the uniqueId of easylogA or easylogB, so nothing lands on a slot until
 * loadEasylogs() has filled those values; ids that match neither slot are dropped. The injection
 * receiver is added on demand by loadInjections(), and every subscription ends in unregister(),
 * which onCleared() calls.
 */
package com.dortaria.mallya.viewmodel.home

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dortaria.mallya.ble.base.stream.Subscriber
import com.dortaria.mallya.ble.services.errors.ErrorEvent
import com.dortaria.mallya.ble.services.errors.ErrorEventRequest
import com.dortaria.mallya.ble.services.errors.ErrorEventsReceiver
import com.dortaria.mallya.ble.services.powerManagement.PowerManagement
import com.dortaria.mallya.ble.services.powerManagement.PowerManagementEventReceiver
import com.dortaria.mallya.ble.services.status.EasylogStatus
import com.dortaria.mallya.ble.services.status.StatusServiceReceiver
import com.dortaria.mallya.ble.services.traces.TraceEvent
import com.dortaria.mallya.ble.services.traces.TraceEventsReceiver
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.eventmanager.IBle
import com.dortaria.mallya.eventmanager.services.receivers.EasylogEventsReceiver
import com.dortaria.mallya.eventmanager.services.receivers.InjectionEventsReceiver
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.repository.IInjectionRepository
import com.dortaria.mallya.utils.AppUpdate
import com.dortaria.mallya.utils.BatteryState
import com.dortaria.mallya.utils.BatteryStates
import com.dortaria.mallya.utils.EasylogSlot
import com.dortaria.mallya.utils.LogUtils
import com.dortaria.mallya.utils.MallyaApplication
import com.dortaria.mallya.viewmodel.base.IViewModelBluetooth

/**
 * Takes its repositories and BLE facade by constructor, so the owner must supply them through a
 * factory. The Application is handed to AndroidViewModel and read back through getApplication.
 */
class HomeViewModel(
    private val easylogRepository: IEasylogRepository,
    private val injectionRepository: IInjectionRepository,
    private val ble: IBle,
    application: Application) : AndroidViewModel(application), IViewModelBluetooth, LifecycleObserver {

    private val mEasylogA = MutableLiveData<Easylog>()
    val easylogA: LiveData<Easylog> = mEasylogA

    private val mEasylogB = MutableLiveData<Easylog>()
    val easylogB: LiveData<Easylog> = mEasylogB

    private val mInjections = MutableLiveData<List<Injection>>()
    val injections: LiveData<List<Injection>> = mInjections

    private val mEasylogAIsConnected = MutableLiveData<Boolean>()
    val easylogAIsConnected: LiveData<Boolean> = mEasylogAIsConnected

    private val mEasylogABondFail = MutableLiveData<Boolean>()
    val easylogABondFail: LiveData<Boolean> = mEasylogABondFail

    private val mEasylogBIsConnected = MutableLiveData<Boolean>()
    val easylogBIsConnected: LiveData<Boolean> = mEasylogBIsConnected

    private val mEasylogBBondFail = MutableLiveData<Boolean>()
    val easylogBBondFail: LiveData<Boolean> = mEasylogBBondFail

    /**
     * Like newInjections below, this is written and then reset to null straight away, so it acts
     * as a one-shot event rather than lasting state.
     */
    private val mNewInjectionsForPopup = MutableLiveData<List<Injection>>()
    val newInjectionsForPopup: LiveData<List<Injection>> = mNewInjectionsForPopup

    private val mNewInjections = MutableLiveData<List<Injection>>()
    val newInjections: LiveData<List<Injection>> = mNewInjections

    private val mIsTwoEasylogMode = MutableLiveData<Boolean>()
    val isTwoEasylogMode: LiveData<Boolean> = mIsTwoEasylogMode

    private val mEasylogBatteryStateA = MutableLiveData<BatteryState>()
    val easylogBatteryStateA: LiveData<BatteryState> = mEasylogBatteryStateA

    private val mEasylogBatteryStateB = MutableLiveData<BatteryState>()
    val easylogBatteryStateB: LiveData<BatteryState> = mEasylogBatteryStateB

    private val mInternalStatusA = MutableLiveData<HomeEasylogStatusWrapper>()
    val internalStatusA: LiveData<HomeEasylogStatusWrapper> = mInternalStatusA

    private val mInternalStatusB = MutableLiveData<HomeEasylogStatusWrapper>()
    val internalStatusB: LiveData<HomeEasylogStatusWrapper> = mInternalStatusB

    private val mAppUpdateInfo = MutableLiveData<AppUpdate>()
    val appUpdateInfo: LiveData<AppUpdate> = mAppUpdateInfo

    /**
     * Holds the uniqueId of a device whose stored injections have an unknown mounting, or null
     * when no such event is pending; loadEasylogs clears it first.
     */
    private val mMountingEvent = MutableLiveData<String?>()
    val mountingEvent: LiveData<String?> = mMountingEvent

    /**
     * Subscription handles owned by this view model. unregister() unsubscribes all of them but
     * sets only injectionEventsReceiver back to null, so that loadInjections can register it
     * again; register() overwrites the others.
     */
    private var broadcastReceiverTrace: TraceEventsReceiver? = null
    private var broadcastReceiverEasylog: EasylogEventsReceiver? = null
    private var broadcastReceiverPowerManagement: PowerManagementEventReceiver? = null
    private var broadcastReceiverStatus: StatusServiceReceiver? = null
    private var broadcastReceiverError: ErrorEventsReceiver? = null
    private var injectionEventsReceiver: InjectionEventsReceiver? = null
    private var appUpdateCheckerReceiver: Subscriber? = null

    /**
     * The bond-fail flags start as false so observers get a defined value before any device is
     * loaded.
     */
    init {
        mEasylogABondFail.value = false
        mEasylogBBondFail.value = false
        register()
    }

    /**
     * Unsubscribing first means calling register() again replaces the subscriptions instead of
     * stacking duplicates. The connect, disconnect and bonding handlers are attached after the
     * easylog receiver is created; if it is null they are skipped.
     */
    override fun register() {
        unregister()

        broadcastReceiverEasylog = ble.easylogEventsService().registerEventsReceiver()
        broadcastReceiverPowerManagement = ble.powerManagementService().register(::onBatteryRead)
        broadcastReceiverTrace = ble.traceEventsService().register(::onTraceRead)
        broadcastReceiverStatus = ble.statusService().register(::onEasylogStatusRead)
        broadcastReceiverError = ble.errorEventsService().register(::onEasylogErrorChanged)

        val application = getApplication<MallyaApplication>()
        // appUpdateChecker() may return null, and then no update subscription exists and
        // appUpdateInfo is never set.
        this.appUpdateCheckerReceiver = application.appUpdateChecker()?.registerNeedsUpdate(::needsUpdateCallback, ::needsUserCheckCallback)

        broadcastReceiverEasylog?.onDeviceDoneConnect = ::onEasylogConnect
        broadcastReceiverEasylog?.onDeviceDisconnect = ::onEasylogDisconnect
        broadcastReceiverEasylog?.onBondingFailed = ::onBondingFailure
    }

    override fun unregister() {
        broadcastReceiverEasylog?.unsubscribe()
        broadcastReceiverPowerManagement?.unsubscribe()
        broadcastReceiverStatus?.unsubscribe()
        broadcastReceiverTrace?.unsubscribe()
        broadcastReceiverError?.unsubscribe()
        appUpdateCheckerReceiver?.unsubscribe()
        injectionEventsReceiver?.unsubscribe()

        injectionEventsReceiver = null
    }

    override fun onCleared() {
        unregister()
    }

    /**
     * Uses postValue so the checker may call back from any thread; the user-check flag is false on
     * this path.
     */
    private fun needsUpdateCallback(needsUpdate: Boolean, currentVersion: String, minimumSafeVersion: String) {
        mAppUpdateInfo.postValue(AppUpdate(needsUpdate, currentVersion, minimumSafeVersion, false))
    }

    /**
     * Reports needsUpdate as false and carries only the user-check flag and the current version.
     */
    private fun needsUserCheckCallback(needsUserCheck: Boolean, currentVersion: String) {
        mAppUpdateInfo.postValue(AppUpdate(false, currentVersion, "", needsUserCheck))
    }

    /**
     * Uses setValue, so it must run on the main thread. Slots are picked by the device number: a
     * stored device whose number equals EasylogSlot.A.raw goes to slot A, for example. A slot left
     * empty also clears its bond-failure flag.
     */
    fun loadEasylogs() {
        mMountingEvent.value = null

        val all = easylogRepository.getAllEasylog()
        mEasylogA.value = all.firstOrNull { it.number == EasylogSlot.A.raw.toInt() }
        if (mEasylogA.value == null) {
            mEasylogABondFail.value = false
        }

        mEasylogB.value = all.firstOrNull { it.number == EasylogSlot.B.raw.toInt() }
        if (mEasylogB.value == null) {
            mEasylogBBondFail.value = false
        }

        // Counts every stored device, not only those that matched slot A or B; with one stored
        // device this posts false.
        mIsTwoEasylogMode.postValue(all.size > 1)

        // Connection flags and the mounting event are refreshed only after both slots are set,
        // since both steps read the slot values.
        readConnection()

        checkMountingEvent()
    }

    fun startScan() {
        ble.startScan()
    }

    /**
     * Scans the repository again and reports only the first device with injections of unknown
     * mounting; if none has any, mountingEvent stays null.
     */
    private fun checkMountingEvent() {
        val firstNonMountedEasylog = easylogRepository.getAllEasylog().firstOrNull { mayNotifyMountingEvent(it.uniqueId) }
        if (firstNonMountedEasylog != null) {
            mMountingEvent.value = firstNonMountedEasylog.uniqueId
        }
    }

    private fun mayNotifyMountingEvent(uniqueId: String): Boolean {
        return !injectionRepository.getInjectionsWithUnknownMountingId(uniqueId).isEmpty()
    }

    /**
     * Runs the same handlers as live BLE events, so a device that is already connected also gets
     * its status and battery read.
     */
    private fun readConnection() {
        mEasylogA.value?.let {
            if (ble.isConnected(it.uniqueId)) {
                onEasylogConnect(it.uniqueId)
            } else {
                onEasylogDisconnect(it.uniqueId)
            }
        }

        mEasylogB.value?.let {
            if (ble.isConnected(it.uniqueId)) {
                onEasylogConnect(it.uniqueId)
            } else {
                onEasylogDisconnect(it.uniqueId)
            }
        }
    }

    /**
     * Slot A is checked first, so if both slots held the same uniqueId only A would change. A
     * connection clears the bond failure and asks for status and power data, which come back
     * through onEasylogStatusRead and onBatteryRead.
     */
    private fun onEasylogConnect(deviceId: String) {
        if (mEasylogA.value?.uniqueId == deviceId) {
            mEasylogAIsConnected.value = true
            mEasylogABondFail.value = false
            ble.statusService().readStatus(deviceId)
            ble.powerManagementService().readPowerManagement(deviceId)
        } else if (mEasylogB.value?.uniqueId == deviceId) {
            mEasylogBIsConnected.value = true
            mEasylogBBondFail.value = false
            ble.statusService().readStatus(deviceId)
            ble.powerManagementService().readPowerManagement(deviceId)
        }
    }

    private fun onEasylogDisconnect(deviceId: String) {
        if (mEasylogA.value?.uniqueId == deviceId) {
            mEasylogAIsConnected.value = false
        } else if (mEasylogB.value?.uniqueId == deviceId) {
            mEasylogBIsConnected.value = false
        }
    }

    /**
     * Sets the flag only; onEasylogConnect or an empty slot in loadEasylogs clears it again.
     */
    private fun onBondingFailure(deviceId: String) {
        if (mEasylogA.value?.uniqueId == deviceId) {
            mEasylogABondFail.value = true
        } else if (mEasylogB.value?.uniqueId == deviceId) {
            mEasylogBBondFail.value = true
        }
    }

    /**
     * When the status is ErrorDetected, it asks the error service for details using the FromDuid
     * command with argument 0. The reply arrives in onEasylogErrorChanged, which posts
     * ErrorDetected again with the error code. Battery data is read again after every status.
     */
    private fun onEasylogStatusRead(deviceId: String, status: EasylogStatus) {
        checkSetEasylogStatus(deviceId, status.internalState)
        if (status.internalState == EasylogStatus.InternalState.ErrorDetected) {
            ble.errorEventsService().sendRequest(deviceId, ErrorEventRequest(ErrorEventRequest.Command.FromDuid, 0))
        }
        ble.powerManagementService().readPowerManagement(deviceId)
    }

    /**
     * Turns device trace codes into slot state. StopCharging and ChargerUnplugged set no state
     * directly; they request a fresh status read, and the result comes back through
     * onEasylogStatusRead. Codes not listed are ignored.
     */
    private fun onTraceRead(deviceId: String, traceEvent: TraceEvent) {
        when (traceEvent.code) {
            TraceEvent.Code.StartCharging -> {
                // getBatteryState can return the object held by the slot's LiveData, so this flag
                // is set on that same instance before it is posted again.
                val batteryState = getBatteryState(deviceId)
                batteryState.charging = true
                checkEasylogAndSetBatteryState(deviceId, batteryState)
            }
            TraceEvent.Code.StopCharging -> {
                ble.statusService().readStatus(deviceId)
            }
            TraceEvent.Code.ChargerUnplugged -> {
                ble.statusService().readStatus(deviceId)
            }
            TraceEvent.Code.ChargerPlugged -> {
                // A pending OffsetRequireRefresh is kept when the charger is plugged in, so
                // plugging in does not hide it.
                if (checkIfEasylogIsOffsetRequireRefresh(deviceId)) {
                    checkSetEasylogStatus(deviceId, EasylogStatus.InternalState.OffsetRequireRefresh)
                } else {
                    checkSetEasylogStatus(deviceId, EasylogStatus.InternalState.NotReadyToBeginInjection)
                }
            }
            TraceEvent.Code.BatteryLow -> {
                val batteryState = getBatteryState(deviceId)
                batteryState.low = true
                checkEasylogAndSetBatteryState(deviceId, batteryState)
            }
            TraceEvent.Code.BatteryNoMoreLow -> {
                val batteryState = getBatteryState(deviceId)
                batteryState.low = false
                checkEasylogAndSetBatteryState(deviceId, batteryState)
            }
            TraceEvent.Code.NotReadyToBeginInjection -> {
                checkSetEasylogStatus(deviceId, EasylogStatus.InternalState.NotReadyToBeginInjection)
            }
            TraceEvent.Code.EasylogReadyInjSeq -> {
                checkSetEasylogStatus(deviceId, EasylogStatus.InternalState.ReadyToBeginInjection)
            }
            TraceEvent.Code.DoseSettingStarted -> {
                checkSetEasylogStatus(deviceId, EasylogStatus.InternalState.DoseSettingInProgress)
            }
            TraceEvent.Code.InjectionStarted -> {
                checkSetEasylogStatus(deviceId, EasylogStatus.InternalState.InjectionInProgress)
            }
            TraceEvent.Code.KnobWaitingZero -> {
                checkSetEasylogStatus(deviceId, EasylogStatus.InternalState.KnobWaitingZero)
            }
            TraceEvent.Code.AutocalibrationStarted -> {
                checkSetEasylogStatus(deviceId, EasylogStatus.InternalState.AutoCalibration)
            }
            TraceEvent.Code.EasylogNotWellAssembled, TraceEvent.Code.DeviceBodyMounted, TraceEvent.Code.DeviceBodyUnmounteded -> {
                checkSetEasylogStatus(deviceId, EasylogStatus.InternalState.NotReadyToBeginInjection)
            }
            TraceEvent.Code.WarningMagnetOverflow -> {
                checkSetEasylogStatus(deviceId, EasylogStatus.InternalState.OffsetRequireRefresh)
            }
            else -> {
                //ignore
            }
        }
        // Logs every trace, ignored codes included.
        LogUtils.d("MALLYA", "TRACES : ${traceEvent.code}")
    }

    /**
     * additionalCode is null unless given, as it is for error events. Updates for unknown device
     * ids are dropped.
     */
    private fun checkSetEasylogStatus(deviceId: String, internalStatus: EasylogStatus.InternalState, additionalCode: String? = null) {
        if (mEasylogA.value?.uniqueId == deviceId) {
            mInternalStatusA.postValue(HomeEasylogStatusWrapper(internalStatus, additionalCode))
        } else if (mEasylogB.value?.uniqueId == deviceId) {
            mInternalStatusB.postValue(HomeEasylogStatusWrapper(internalStatus, additionalCode))
        }
    }

    /**
     * Maps the percentage to a band: 40 fails <= 25 and passes <= 50, so it gives
     * BATTERY_UNDER_50. 101 or more gives BATTERY_NOT_DISPLAYING, and any value down to negatives
     * falls in the <= 25 band. With a null level the previous or default state is kept.
     */
    private fun onBatteryRead(deviceId: String, powerManagement: PowerManagement) {
        val batteryState = getBatteryState(deviceId)
        powerManagement.batteryLevel?.let {
            when {
                it <= 25 -> {
                    batteryState.state = BatteryStates.BATTERY_UNDER_25
                }
                it <= 50 -> {
                    batteryState.state = BatteryStates.BATTERY_UNDER_50
                }
                it <= 75 -> {
                    batteryState.state = BatteryStates.BATTERY_UNDER_75
                }
                it <= 100 -> {
                    batteryState.state = BatteryStates.BATTERY_UNDER_100
                }
                else -> {
                    batteryState.state = BatteryStates.BATTERY_NOT_DISPLAYING
                }
            }

            checkEasylogAndSetBatteryState(deviceId, batteryState)

            LogUtils.d("MALLYA", "BATTERY LEVEL device : $deviceId : $it %")
        }

        // Posts again with a new BatteryState that takes its low and charging values from the
        // device flags. When a level was present, this later post carries those flags over the
        // earlier one.
        checkEasylogAndSetBatteryState(deviceId, BatteryState(batteryState.state, powerManagement.flags.lowBattery, powerManagement.flags.batteryCharging))
    }

    /**
     * A null rawCode yields a null additional code.
     */
    private fun onEasylogErrorChanged(deviceId: String, error: ErrorEvent) {
        checkSetEasylogStatus(deviceId, EasylogStatus.InternalState.ErrorDetected, error.rawCode?.toString())
    }

    private fun checkEasylogAndSetBatteryState(deviceId: String, batteryState: BatteryState) {
        if (mEasylogA.value?.uniqueId == deviceId) {
            mEasylogBatteryStateA.postValue(batteryState)
        } else if (mEasylogB.value?.uniqueId == deviceId) {
            mEasylogBatteryStateB.postValue(batteryState)
        }
    }

    /**
     * Falls back to a new BATTERY_NOT_DISPLAYING state when the id matches no slot or the slot has
     * no battery value yet.
     */
    private fun getBatteryState(deviceId: String): BatteryState {
        return when {
            mEasylogA.value?.uniqueId == deviceId -> {
                mEasylogBatteryStateA.value
            }
            mEasylogB.value?.uniqueId == deviceId -> {
                mEasylogBatteryStateB.value
            }
            else -> {
                null
            }
        } ?: BatteryState(BatteryStates.BATTERY_NOT_DISPLAYING)
    }

    /**
     * True only when the id matches a slot whose last state read from internalStatus is
     * OffsetRequireRefresh.
     */
    private fun checkIfEasylogIsOffsetRequireRefresh(deviceId: String): Boolean {
        return (mEasylogA.value?.uniqueId == deviceId &&
                mInternalStatusA.value?.internalStatus == EasylogStatus.InternalState.OffsetRequireRefresh) ||
                (mEasylogB.value?.uniqueId == deviceId &&
                mInternalStatusB.value?.internalStatus == EasylogStatus.InternalState.OffsetRequireRefresh)
    }

    /**
     * The receiver is registered only when none exists, so repeated calls add no second
     * subscription.
     */
    fun loadInjections() {
        mInjections.postValue(injectionRepository.getNotDeletedInjections())

        if (injectionEventsReceiver == null) {
            injectionEventsReceiver = ble.injectionEventsService().registerBroadcastReceiver(::onInjectionsReceived)
        }

        LogUtils.d("MALLYA", "${mInjections.value?.size} injections")
    }

    /**
     * The repository lookup runs on the calling thread, and the LiveData writes are posted to the
     * main looper because they use setValue. A null lookup result leaves the list empty.
     */
    private fun onInjectionsReceived(deviceId: String, injectionKeys: List<String>, silent: Boolean) {
        val newInjections = ArrayList<Injection>(0)

        injectionRepository.getInjections(injectionKeys.toTypedArray())?.let {
            newInjections.addAll(it)
        }

        Handler(Looper.getMainLooper()).post {
            // Setting the list and then null at once delivers it as a one-shot event to observers
            // active at that moment; a later observer sees only null.
            mNewInjections.value = newInjections
            mNewInjections.value = null

            // An empty list still reaches the else branch, so it can still raise a mounting event
            // or a popup.
            if (newInjections.size == 1 && newInjections.first().isPriming) {
                // A single priming injection is ignored
            } else {
                // A pending mounting event takes priority over the popup, and an event already set
                // is not replaced, so the first device reported wins.
                if (mayNotifyMountingEvent(deviceId)) {
                    // The device has injections with an unknown mounting: notify a mounting event
                    if (mMountingEvent.value == null) {
                        mMountingEvent.value = deviceId
                    }
                } else {
                    // silent suppresses only the popup; newInjections has already been published.
                    if (!silent) {
                        mNewInjectionsForPopup.value = newInjections
                        mNewInjectionsForPopup.value = null
                    }
                }
            }
        }
    }

    /**
     * Returns null when the injection's device is not in the repository.
     */
    fun getEasylogSlotFrom(injection: Injection): EasylogSlot? {
        return easylogRepository.getEasylog(injection.easylogUniqueId)?.slot
    }
}
