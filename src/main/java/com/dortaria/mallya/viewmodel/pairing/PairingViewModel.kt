/*
 * Drives the pairing screen by subscribing to connection events from the BLE service's receiver,
 * tracking which device is being paired, and publishing results through LiveData. Scan commands go
 * straight to the IBle instance, while receiver callbacks update the device id, the abort count
 * and an error string resource id. The subscription is made in init and dropped in onCleared.
 * Failure callbacks report errors only for the device last seen starting a connection.
 */
package com.dortaria.mallya.viewmodel.pairing

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.dortaria.mallya.R
import com.dortaria.mallya.eventmanager.IBle
import com.dortaria.mallya.eventmanager.services.receivers.EasylogEventsReceiver
import com.dortaria.mallya.viewmodel.base.IViewModelBluetooth

class PairingViewModel(
    application: Application,
    private val ble: IBle
) : AndroidViewModel(application), IViewModelBluetooth {

    /**
     * Holds the receiver from the last register call; unregister unsubscribes it but keeps the
     * reference.
     */
    private var broadcastReceiver: EasylogEventsReceiver? = null

    override fun register() {
        // Unsubscribing first keeps repeated register calls from leaving an earlier receiver
        // delivering events to this model.
        unregister()
        broadcastReceiver = ble.easylogEventsService().registerEventsReceiver()
        broadcastReceiver?.let {
            it.onDeviceConnectStart = this::onDeviceConnectStart
        }
        broadcastReceiver?.onPendingConnectionAborted = this::onPendingConnectionAborted
        broadcastReceiver?.onDeviceDoneConnect = this::onDeviceConnectionDone
        broadcastReceiver?.onDevicePairingFailed = this::onPairingFailed
        broadcastReceiver?.onDeviceRegistrationFailed = this::onRegistrationFailed
    }

    override fun unregister() {
        broadcastReceiver?.unsubscribe()
    }

    private val mErrorHandle: MutableLiveData<Int> = MutableLiveData()
    val errorHandle: LiveData<Int>
        get() = mErrorHandle

    private val mPairedDeviceId: MutableLiveData<String> = MutableLiveData()
    val pairedDeviceId: LiveData<String>
        get() = mPairedDeviceId

    private val mCurrentPairingDeviceId: MutableLiveData<String> = MutableLiveData()
    val currentPairingDeviceId: LiveData<String>
        get() = mCurrentPairingDeviceId

    private val mPendingConnectionFailCount: MutableLiveData<Int> = MutableLiveData()
    val pendingConnectionFailCount: LiveData<Int>
        get() = mPendingConnectionFailCount

    init {
        // Seeded before any abort can arrive, since onPendingConnectionAborted increments it with
        // a non-null assertion.
        mPendingConnectionFailCount.value = 0
        register()
    }

    override fun onCleared() {
        unregister()
    }

    fun startPairing() {
        ble.switchToPairingMode()
        ble.closePendingConnections()
        ble.startScan()
    }

    fun switchToAutoScanAndStopScan() {
        ble.switchToAutoConnectMode()
        ble.stopScan(true)
        ble.closePendingConnections()
    }

    fun startAutoScan() {
        // Unlike startPairing, this unlocks the scan before returning to auto-connect mode and
        // restarting it.
        ble.unlockScan()
        ble.switchToAutoConnectMode()
        ble.closePendingConnections()
        ble.startScan()
    }

    private fun onDeviceConnectionDone(deviceId: String) {
        ble.switchToAutoConnectMode()
        // Posted rather than set, so observers receive the paired id on the main thread after this
        // returns.
        mPairedDeviceId.postValue(deviceId)
    }

    private fun onDeviceConnectStart(deviceId: String) {
        // Aborts are counted per device: another device starts its count from zero.
        if (mCurrentPairingDeviceId.value != deviceId) mPendingConnectionFailCount.value = 0
        mCurrentPairingDeviceId.value = deviceId
    }

    private fun onPendingConnectionAborted(deviceId: String) {
        if (currentPairingDeviceId.value != null &&
            currentPairingDeviceId.value!! == deviceId) {
            // Example: with the count at 4, a fifth abort for the same device makes it 5 and posts
            // the error. Each later abort posts it again because the test is >= 5. Aborts from
            // other devices are ignored.
            mPendingConnectionFailCount.value = mPendingConnectionFailCount.value!! + 1
            // Report an error once the device being paired has aborted five times
            if (mPendingConnectionFailCount.value!! >= 5)
                mErrorHandle.postValue(R.string.pairing_alertMessage_pendingDisconnection)
        }
    }

    private fun onRegistrationFailed(deviceId: String) {
        // Registration and pairing failures from devices other than the one being paired are
        // dropped.
        if (currentPairingDeviceId.value != null &&
            currentPairingDeviceId.value!! == deviceId)
            mErrorHandle.postValue(R.string.pairing_alertMessage_registrationFailed)
    }

    private fun onPairingFailed(deviceId: String) {
        if (currentPairingDeviceId.value != null &&
            currentPairingDeviceId.value!! == deviceId)
            mErrorHandle.postValue(R.string.pairing_alertMessage_pairingFailed)
    }
}
