/*
 * Drives a details screen for one device. It loads the device record from the repository and
 * subscribes to events from several BLE services, then turns those events into LiveData for
 * connection, find-me, mute and battery state. Construction calls register(), and onCleared
 * unsubscribes. Each event handler acts only when the event's deviceId equals the uniqueId of the
 * loaded record, so events have no effect until loadEasylog has set mEasylog. On connect it
 * requests sound-config, status and power-management reads, and the handlers for those reads then
 * re-enable the mute and find-me flags and fill in the battery state.
 */
package com.dortaria.mallya.viewmodel.details

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dortaria.mallya.ble.services.configuration.ConfigurationServiceReceiver
import com.dortaria.mallya.ble.services.configuration.SoundConfiguration
import com.dortaria.mallya.ble.services.powerManagement.PowerManagement
import com.dortaria.mallya.ble.services.powerManagement.PowerManagementEventReceiver
import com.dortaria.mallya.ble.services.standard.immediate_alert.AlertLevel
import com.dortaria.mallya.ble.services.status.EasylogStatus
import com.dortaria.mallya.ble.services.status.StatusServiceReceiver
import com.dortaria.mallya.ble.services.traces.TraceEvent
import com.dortaria.mallya.ble.services.traces.TraceEventsReceiver
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.eventmanager.IBle
import com.dortaria.mallya.eventmanager.services.receivers.EasylogEventsReceiver
import com.dortaria.mallya.exception.dortaria.EasylogNotLoadedException
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.utils.BatteryState
import com.dortaria.mallya.utils.BatteryStates
import com.dortaria.mallya.viewmodel.base.IViewModelBluetooth

class DetailsViewModel(
    private val easylogRepository: IEasylogRepository,
    val ble: IBle
) : ViewModel(), IViewModelBluetooth {
    /**
     * Receivers are kept so that unregister can unsubscribe them. They stay null until register
     * runs, and the safe calls in unregister skip any that are null.
     */
    private var broadcastReceiverStatus: StatusServiceReceiver? = null
    private var broadcastReceiverEasylog: EasylogEventsReceiver? = null
    private var broadcastReceiverConfiguration: ConfigurationServiceReceiver? = null
    private var broadcastReceiverTrace: TraceEventsReceiver? = null
    private var broadcastReceiverPowerManagement: PowerManagementEventReceiver? = null

    private val mEasylog = MutableLiveData<Easylog>()
    val easylog: LiveData<Easylog> = mEasylog

    private val mIsConnected = MutableLiveData<Boolean>()
    val isConnected: LiveData<Boolean> = mIsConnected

    private val mFindMeIsPossible = MutableLiveData<Boolean>()
    val findMeIsPossible: LiveData<Boolean> = mFindMeIsPossible

    private val mMuteIsPossible = MutableLiveData<Boolean>()
    val muteIsPossible: LiveData<Boolean> = mMuteIsPossible

    private val mIsMuted = MutableLiveData<Boolean>()
    val isMuted: LiveData<Boolean> = mIsMuted

    private val mEasylogBatteryState = MutableLiveData<BatteryState>()
    val easylogBatteryState: LiveData<BatteryState> = mEasylogBatteryState

    override fun register() {
        // Unsubscribing first means that calling register again does not leave the earlier
        // subscriptions active alongside the new ones.
        unregister()

        broadcastReceiverEasylog = ble.easylogEventsService().registerEventsReceiver()
        broadcastReceiverPowerManagement = ble.powerManagementService()
            .register { deviceId: String, powerManagement: PowerManagement ->
                onPowerManagementRead(deviceId, powerManagement)
            }
        broadcastReceiverTrace = ble.traceEventsService().register { deviceId: String, traceEvent: TraceEvent ->
            onTraceRead(deviceId, traceEvent)
        }
        broadcastReceiverStatus = ble.statusService().register { deviceId: String, status: EasylogStatus ->
            onEasylogStatusRead(deviceId, status)
        }
        // The first callback ignores both of its arguments; only the sound-configuration callback
        // updates state.
        broadcastReceiverConfiguration = ble.configurationService().register({ _, _ -> }) { deviceId: String, soundConfig: SoundConfiguration ->
            onSoundConfigRead(deviceId, soundConfig)
        }

        // The connect and disconnect hooks are assigned after registration, on the receiver just
        // returned.
        broadcastReceiverEasylog?.onDeviceDoneConnect = { deviceId -> onEasylogConnect(deviceId) }
        broadcastReceiverEasylog?.onDeviceDisconnect = { deviceId -> onEasylogDisconnect(deviceId) }
    }

    override fun unregister() {
        broadcastReceiverEasylog?.unsubscribe()
        broadcastReceiverConfiguration?.unsubscribe()
        broadcastReceiverStatus?.unsubscribe()
        broadcastReceiverTrace?.unsubscribe()
        broadcastReceiverPowerManagement?.unsubscribe()
    }

    override fun onCleared() {
        unregister()
    }

    /**
     * Kotlin runs property initializers and init blocks in textual order, so all LiveData fields
     * above already exist when register subscribes.
     */
    init {
        register()
    }

    /**
     * Connecting sets find-me and mute to false until the reads requested below answer:
     * onSoundConfigRead sets mute to true and onEasylogStatusRead sets find-me from the device
     * permissions.
     */
    private fun onEasylogConnect(deviceId: String) {
        if (mEasylog.value?.uniqueId == deviceId) {
            mIsConnected.postValue(true)
            mFindMeIsPossible.postValue(false)
            mMuteIsPossible.postValue(false)
            ble.configurationService().readSoundConfig(deviceId)
            ble.statusService().readStatus(deviceId)
            ble.powerManagementService().readPowerManagement(deviceId)
        }
    }

    private fun onEasylogDisconnect(deviceId: String) {
        if (mEasylog.value?.uniqueId == deviceId) {
            // The record is reloaded from the repository before the flags are cleared.
            getEasylog(deviceId)
            mIsConnected.postValue(false)
            mFindMeIsPossible.postValue(false)
            mMuteIsPossible.postValue(false)
        }
    }

    private fun onEasylogStatusRead(deviceId: String, status: EasylogStatus) {
        if (mEasylog.value?.uniqueId == deviceId) {
            mFindMeIsPossible.postValue(status.permissions.iasWriteable)
            // Each status read leads to a power-management read, so battery level and flags are
            // refreshed too.
            ble.powerManagementService().readPowerManagement(deviceId)
        }
    }

    private fun onSoundConfigRead(deviceId: String, soundConfig: SoundConfiguration) {
        if (mEasylog.value?.uniqueId == deviceId) {
            mIsMuted.postValue(soundConfig.config.mute)
            mMuteIsPossible.postValue(true)
        }
    }

    private fun onTraceRead(deviceId: String, traceEvent: TraceEvent) {
        if (mEasylog.value?.uniqueId == deviceId) {
            when (traceEvent.code) {
                TraceEvent.Code.IasWriteable, TraceEvent.Code.IasNotWriteable -> {
                    // Update whether find me is possible
                    mFindMeIsPossible.postValue(traceEvent.code == TraceEvent.Code.IasWriteable)
                }
                TraceEvent.Code.StartCharging -> {
                    // getBatteryState returns the current value object, or a new one if none
                    // exists yet; only one field changes before it is posted again.
                    val batteryState = getBatteryState()
                    batteryState.charging = true
                    mEasylogBatteryState.postValue(batteryState)
                }
                TraceEvent.Code.StopCharging -> {
                    // Stopping charge does not clear the charging flag here. It asks for a status
                    // read, whose handler asks for a power-management read, and that handler takes
                    // the charging flag from the device.
                    ble.statusService().readStatus(deviceId)
                }
                TraceEvent.Code.BatteryLow -> {
                    val batteryState = getBatteryState()
                    batteryState.low = true
                    mEasylogBatteryState.postValue(batteryState)
                }
                TraceEvent.Code.BatteryNoMoreLow -> {
                    val batteryState = getBatteryState()
                    batteryState.low = false
                    mEasylogBatteryState.postValue(batteryState)
                }
                else -> {}
            }
        }
    }

    private fun checkEasylogIsLoaded() {
        if (mEasylog.value == null) {
            throw EasylogNotLoadedException()
        }
    }

    private fun onPowerManagementRead(deviceId: String, powerManagement: PowerManagement) {
        if (mEasylog.value?.uniqueId == deviceId) {
            // For example, a level of 60 is neither <= 25 nor <= 50 but is <= 75, so the state
            // becomes BATTERY_UNDER_75. A null level leaves the previous state unchanged.
            val batteryState = getBatteryState()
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
                    it > 100 -> {
                        // Levels above 100 are shown as full
                        batteryState.state = BatteryStates.BATTERY_UNDER_100
                    }
                }
                // postValue hands the value to the main thread. If the next post comes before that
                // runs, LiveData delivers only the later value, which carries the same state.
                mEasylogBatteryState.postValue(batteryState)
            }

            // Capture possible charging or no more charging
            mEasylogBatteryState.postValue(BatteryState(
                batteryState.state,
                powerManagement.flags.lowBattery,
                powerManagement.flags.batteryCharging
            ))
        }
    }

    /**
     * LiveData.value returns the last value actually set, not a pending postValue. Before any
     * battery data exists, this falls back to BATTERY_NOT_DISPLAYING.
     */
    private fun getBatteryState(): BatteryState {
        return mEasylogBatteryState.value ?: let {
            BatteryState(
                BatteryStates.BATTERY_NOT_DISPLAYING
            )
        }
    }

    /**
     * The record is loaded first, so the connect or disconnect handler below finds a matching
     * uniqueId and sets the initial flags. If the repository returns null, checkEasylogIsLoaded
     * throws and nothing else runs.
     */
    fun loadEasylog(easylogId: String) {
        getEasylog(easylogId)
        checkEasylogIsLoaded()

        if (ble.isConnected(easylogId)) {
            onEasylogConnect(easylogId)
        } else {
            onEasylogDisconnect(easylogId)
        }
    }

    private fun getEasylog(easylogId: String) {
        // Assigning value sets it at once, unlike postValue, so the callers that read mEasylog
        // right after this see the new record. LiveData allows this assignment only on the main
        // thread.
        mEasylog.value = easylogRepository.getEasylog(easylogId)
    }

    fun findMe() {
        checkEasylogIsLoaded()
        // This writes HighAlert to the immediate-alert service of the loaded device.
        ble.immediateAlertService().write(mEasylog.value!!.uniqueId, AlertLevel.HighAlert)
    }

    /**
     * The mute state shown is not changed here; isMuted updates only when the delayed sound-config
     * read below reports back.
     */
    fun mute(mute: Boolean) {
        checkEasylogIsLoaded()

        if (mute) {
            ble.configurationService().mute(easylog.value!!.uniqueId)
        } else {
            ble.configurationService().unmute(easylog.value!!.uniqueId)
        }

        // Re-read the sound configuration once the change has been applied
        Handler(Looper.getMainLooper()).postDelayed({
            // This runs 2000 ms later on the main looper and reads the record at that time, not
            // the one that was muted.
            ble.configurationService().readSoundConfig(easylog.value!!.uniqueId)
        }, 2000)
    }

    /**
     * The record is removed from the repository before the device is unpaired; both use the
     * uniqueId of the loaded record.
     */
    fun forgetEasylog() {
        checkEasylogIsLoaded()
        easylogRepository.removeEasylog(easylog.value!!.uniqueId)
        ble.unpair(easylog.value!!.uniqueId)
    }
}
