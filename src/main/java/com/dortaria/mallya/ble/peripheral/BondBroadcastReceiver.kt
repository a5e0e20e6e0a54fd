/*
 * Turns Android bond-state broadcasts into callbacks on a BondingObserver. onReceive reads the
 * previous and new bond states from ACTION_BOND_STATE_CHANGED intents and ignores every other
 * action. A BONDING to BONDED transition calls onBonded. BONDING to NONE, or an unreadable state,
 * calls onBondingFailed. Other transitions, such as NONE to BONDING, call neither.
 */
package com.dortaria.mallya.ble.peripheral

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dortaria.mallya.utils.LogUtils
import no.nordicsemi.android.ble.observer.BondingObserver

class BondBroadcastReceiver(
    private val bondingObserver: BondingObserver
) : BroadcastReceiver() {


    override fun onReceive(context: Context?, intent: Intent?) {
        // only bond state changes are handled
        if (intent?.action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
            // A missing extra defaults to ERROR, so it is treated as a failure below.
            val prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)
            val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
            if (prevBondState == BluetoothDevice.BOND_BONDING && bondState == BluetoothDevice.BOND_BONDED) {

                LogUtils.d("MALLYA", "Mallya bonded, start connection")

                // If the intent carries no device, no callback is made.
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                device?.let { bondingObserver.onBonded(it) }
            }
            // This cannot overlap the success branch, because success requires both states to be
            // valid and the new state to be BONDED.
            if ((prevBondState == BluetoothDevice.BOND_BONDING && bondState == BluetoothDevice.BOND_NONE) || prevBondState == BluetoothDevice.ERROR || bondState == BluetoothDevice.ERROR) {
                // bond failed
                LogUtils.d("MALLYA", "Bonding failure")
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                device?.let { bondingObserver.onBondingFailed(it) }
            }

        }
    }

}
