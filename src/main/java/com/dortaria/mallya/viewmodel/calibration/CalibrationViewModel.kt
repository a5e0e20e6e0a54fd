/*
 * Drives a step-by-step calibration flow for a single BLE device. On construction it subscribes to
 * status, trace, power-management and connection events, and ignores any event whose device id
 * differs from the one fixed by loadDevice. It maps each remaining event to a CalibrationStep,
 * which it publishes through currentStep. Status answers decide whether calibration is blocked,
 * restarted or resumed. toNextStep advances the flow by hand, and entering step three sends the
 * auto-calibration order. The subscriptions last until onCleared.
 */
package com.dortaria.mallya.viewmodel.calibration

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.dortaria.mallya.ble.services.configuration.BleOrder
import com.dortaria.mallya.ble.services.powerManagement.PowerManagement
import com.dortaria.mallya.ble.services.powerManagement.PowerManagementEventReceiver
import com.dortaria.mallya.ble.services.status.EasylogStatus
import com.dortaria.mallya.ble.services.status.StatusServiceReceiver
import com.dortaria.mallya.ble.services.traces.TraceEvent
import com.dortaria.mallya.ble.services.traces.TraceEventsReceiver
import com.dortaria.mallya.eventmanager.IBle
import com.dortaria.mallya.eventmanager.services.receivers.EasylogEventsReceiver
import com.dortaria.mallya.viewmodel.base.IViewModelBluetooth

class CalibrationViewModel(
    private val ble: IBle
) :
    ViewModel(),
    IViewModelBluetooth {

    enum class CalibrationStep(val value: Int) {
        CalibrationStepOne(1),
        CalibrationStepTwo(2),
        CalibrationStepThree(3),
        CalibrationFinishedStep(4),
        CalibrationEasylogPlugged(5),
        CalibrationEasylogDisconnected(6),
        CalibrationCannotBeLaunched(7);

        companion object {
            /**
             * Scans the entries in order and returns null for a number no entry has, such as 0 or
             * 8. toNextStep relies on that null to stay put past the last entry.
             */
            fun valueOf(value: Int): CalibrationStep? {
                for (el in values()) {
                    if (el.value == value) {
                        return el
                    }
                }

                return null
            }
        }
    }

    private var statusReceiver: StatusServiceReceiver? = null
    private var powerManagementReceiver: PowerManagementEventReceiver? = null
    private var easylogReceiver: EasylogEventsReceiver? = null
    private var traceReceiver: TraceEventsReceiver? = null

    private val mCurrentStep = MutableLiveData<CalibrationStep>()
    val currentStep: LiveData<CalibrationStep> = mCurrentStep
    /**
     * An empty string means no device has been loaded yet. loadDevice keeps only the first id it
     * gets and ignores later calls.
     */
    private var currentDeviceId: String = ""
    /**
     * Becomes true once step three has been requested. After that, getInitialStep resumes at step
     * three instead of step one.
     */
    private var requiredStepChecked = false

    init {
        register()
    }

    override fun register() {
        // Releasing the current subscriptions first means a repeated register call does not leave
        // the previous receivers still delivering events.
        unregister()
        statusReceiver = ble.statusService().register { deviceId, status ->
            onStatusReceived(deviceId, status)
        }
        traceReceiver = ble.traceEventsService().register { deviceId, traceEvent ->
            onTraceReceived(deviceId, traceEvent)
        }
        powerManagementReceiver = ble.powerManagementService().register { deviceId, powerManagement ->
            onPowerManagementReceived(deviceId, powerManagement)
        }
        // The connection callbacks are set as properties on the returned receiver rather than
        // passed to register.
        easylogReceiver = ble.easylogEventsService().registerEventsReceiver()
        easylogReceiver?.onDeviceDisconnect = { deviceId ->
            onDeviceDisconnect(deviceId)
        }
        easylogReceiver?.onDeviceDoneConnect = { deviceId ->
            onDeviceConnectionDone(deviceId)
        }
    }

    override fun unregister() {
        easylogReceiver?.unsubscribe()
        statusReceiver?.unsubscribe()
        traceReceiver?.unsubscribe()
        powerManagementReceiver?.unsubscribe()
    }

    override fun onCleared() {
        super.onCleared()
        unregister()
    }

    fun loadDevice(deviceId: String) {
        if (currentDeviceId == "") {
            currentDeviceId = deviceId

            // When the device is connected, the step is chosen later by onStatusReceived from the
            // status answer. When it is not, the disconnected step is shown straight away.
            if (ble.isConnected(deviceId)) {
                ble.statusService().readStatus(deviceId)
            } else {
                setStep(CalibrationStep.CalibrationEasylogDisconnected)
            }
        }
    }

    fun toNextStep() {
        // Does nothing until some step has been set. For example, from CalibrationStepTwo (2) it
        // computes 3, sends the order and shows step three. From CalibrationCannotBeLaunched (7)
        // it computes 8, gets null, and the step stays unchanged.
        mCurrentStep.value?.value?.run {
            val nextStep = CalibrationStep.valueOf(this + 1)
            // Reaching step three starts the device's auto calibration
            if (nextStep == CalibrationStep.CalibrationStepThree) {
                requiredStepChecked = true
                ble.configurationService().sendBleOrder(
                    currentDeviceId,
                    BleOrder(BleOrder.Command.StartAutoCalibration)
                )
            }
            nextStep?.also { setStep(it) }
        }
    }

    internal fun onDeviceConnectionDone(deviceId: String) {
        if (deviceId == currentDeviceId) {
            // Reading the status again after a reconnect lets onStatusReceived pick the step
            // afresh.
            ble.statusService().readStatus(deviceId)
        }
    }

    internal fun onDeviceDisconnect(deviceId: String) {
        // A disconnect after calibration has finished leaves the finished step on screen.
        if (deviceId == currentDeviceId && currentStep.value != CalibrationStep.CalibrationFinishedStep) {
            setStep(CalibrationStep.CalibrationEasylogDisconnected)
        }
    }

    internal fun onPowerManagementReceived(deviceId: String, powerManagement: PowerManagement) {
        // Either charger flag switches to the plugged step, whatever step is currently shown.
        if (
            deviceId == currentDeviceId &&
            (powerManagement.flags.chargerPlugged || powerManagement.flags.batteryCharging)
        ) {
            setStep(CalibrationStep.CalibrationEasylogPlugged)
        }
    }

    internal fun onStatusReceived(deviceId: String, status: EasylogStatus) {
        if (currentDeviceId == deviceId) {
            // The flow is blocked only when starting is forbidden and the device is neither
            // auto-calibrating nor needing an offset refresh. If starting is forbidden but
            // auto-calibration is running, the flow resumes through getInitialStep. Every other
            // case restarts at step one.
            if (!status.permissions.calibrationCanBeStarted &&
                status.internalState != EasylogStatus.InternalState.AutoCalibration &&
                status.internalState != EasylogStatus.InternalState.OffsetRequireRefresh) {
                setStep(CalibrationStep.CalibrationCannotBeLaunched)
            } else {
                if (!status.permissions.calibrationCanBeStarted && status.internalState == EasylogStatus.InternalState.AutoCalibration) {
                    setStep(getInitialStep())
                } else {
                    setStep(CalibrationStep.CalibrationStepOne)
                }
            }
        }
    }

    private fun setStep(step: CalibrationStep) {
        // Skipping an equal value keeps observers from being notified again with the same step.
        if (currentStep.value != step) {
            mCurrentStep.value = step
        }
    }

    private fun getInitialStep(): CalibrationStep {
        return when (requiredStepChecked) {
            true -> CalibrationStep.CalibrationStepThree
            false -> CalibrationStep.CalibrationStepOne
        }
    }

    internal fun onTraceReceived(deviceId: String, traceEvent: TraceEvent) {
        if (currentDeviceId == deviceId) {
            when (traceEvent.code) {
                TraceEvent.Code.AutocalibrationStarted -> {
                    setStep(getInitialStep())
                }
                TraceEvent.Code.AutocalibrationFinished -> {
                    setStep(CalibrationStep.CalibrationFinishedStep)
                }
                // Mounting and permission changes trigger a fresh status read, so onStatusReceived
                // recomputes the step. This is skipped once calibration has finished.
                TraceEvent.Code.DeviceBodyUnmounteded,
                TraceEvent.Code.DeviceBodyMounted,
                TraceEvent.Code.CalibrationCanBeStarted,
                TraceEvent.Code.CalibrationCannotBeStarted -> {
                    if (currentStep.value != CalibrationStep.CalibrationFinishedStep)
                        ble.statusService().readStatus(deviceId)
                }
                TraceEvent.Code.ChargerUnplugged,
                TraceEvent.Code.ChargerPlugged -> {
                    ble.powerManagementService().readPowerManagement(deviceId)
                }
                else -> {}
            }
        }
    }
}
