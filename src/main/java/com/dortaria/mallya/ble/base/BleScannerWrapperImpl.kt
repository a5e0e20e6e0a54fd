/*
 * Runs a repeating BLE scan cycle: each cycle starts a scan, stops it after 5 seconds and starts
 * the next one after 10 seconds, so scanning alternates 5 seconds on and 5 seconds off until
 * stopScan. Each result has its service data re-keyed by UUID string before it goes to the stored
 * callback. The scanStopped flag is shared by the timers, stopScan and onScanResult, and it gates
 * all of them.
 */
package com.dortaria.mallya.ble.base

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import java.util.UUID

class BleScannerWrapperImpl(context: Context) : ScanCallback(), BleScannerWrapper {
    private var adapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    private var callback: BleScannerWrapperCallback? = null
    /**
     * Starts as true, so results and timer bodies are ignored until startScan clears it.
     */
    private var scanStopped = true

    // Set scan timeout to 5 seconds
    private val stopScanHandler = Handler(Looper.getMainLooper())
    /**
     * Both handlers use the main looper, so the timer bodies run on the main thread.
     */
    private val restartScanHandler = Handler(Looper.getMainLooper())


    override fun startScan(
        serviceDataUUID: List<String>,
        lowPower: Boolean,
        callback: BleScannerWrapperCallback
    ) {
        this.callback = callback
        // A new cycle replaces the timers of an earlier one.
        stopScanHandler.removeCallbacksAndMessages(null)
        restartScanHandler.removeCallbacksAndMessages(null)
        // If there is no adapter or Bluetooth is off, the callback is stored but no scan starts
        // and no timers are posted.
        if (adapter != null && (adapter?.isEnabled == true)) {

            val scanMode = if (lowPower) {
                ScanSettings.SCAN_MODE_LOW_POWER
            } else {
                ScanSettings.SCAN_MODE_LOW_LATENCY
            }
            scanStopped = false
            val scanner = adapter?.bluetoothLeScanner
            // Each UUID becomes a filter that matches any service data under that UUID.
            // UUID.fromString throws on a malformed string.
            val filters: List<ScanFilter> = serviceDataUUID.map {
                ScanFilter.Builder()
                    .setServiceData(ParcelUuid(UUID.fromString(it)), byteArrayOf())
                    .build()
            }
            // A report delay of 0 delivers every matching advertisement at once through
            // onScanResult instead of in batches.
            val settings = ScanSettings.Builder()
                .setScanMode(scanMode)
                .setReportDelay(0)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build()
            startScanJob(scanner, filters, settings)
        }
    }

    private fun startScanJob(
        scanner: BluetoothLeScanner?,
        filters: List<ScanFilter>,
        settings: ScanSettings
    ) {
        // Example: a cycle starting at t=0 is stopped at 5s and restarted at 10s, which is then
        // stopped at 15s.
        stopScanHandler.postDelayed({
            if (!scanStopped && adapter != null && (adapter?.isEnabled == true)) {
                // Flushing before stopping delivers results that are still queued.
                scanner?.flushPendingScanResults(this)
                scanner?.stopScan(this)
            }
        }, 5000)

        // The recursive call posts fresh stop and restart timers, and the scanStopped check ends
        // the cycle after stopScan.
        restartScanHandler.postDelayed({
            if (!scanStopped && adapter != null && (adapter?.isEnabled == true)) {
                startScanJob(scanner, filters, settings)
            }
        }, 10000)

        scanner?.startScan(filters, settings, this)
    }

    override fun stopScan() {
        if (adapter != null && (adapter?.isEnabled == true)) {
            // Setting the flag turns any pending timer into a no-op and makes late results be
            // ignored.
            scanStopped = true
            val scanner = adapter?.bluetoothLeScanner
            scanner?.flushPendingScanResults(this)
            scanner?.stopScan(this)
        }
    }

    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        if (result != null && !scanStopped && null != result.scanRecord) {
            val scanRecord: ScanRecord? = result.scanRecord
            // ParcelUuid keys become plain UUID strings in the same form as the filter strings.
            // Missing service data gives an empty map.
            val serviceData: Map<String, ByteArray> = scanRecord?.serviceData
                ?.map { it.key.uuid.toString() to it.value }
                ?.toMap() ?: mapOf()
            // txPowerLevel is Integer.MIN_VALUE when the advertisement does not carry a TX power
            // field.
            callback?.onScanResult(
                result.device,
                result.rssi,
                scanRecord!!.txPowerLevel,
                serviceData
            )
        }
    }
}
