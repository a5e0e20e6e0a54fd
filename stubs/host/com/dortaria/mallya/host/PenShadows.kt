// The radio between the phone and the simulated Easylog pen (SimulatedPen.kt), as Robolectric shadows
// (host stand-in, test scope; registered in src/test/resources/robolectric.properties). Robolectric's
// own Bluetooth shadows only record bonding and answer reads with the characteristic's last value;
// for a device or GATT connection that belongs to a simulated pen these hand the bonding, reads,
// writes and descriptor writes to the pen and deliver the answers later on the main looper, as the
// Bluetooth stack does. Everything else goes to Robolectric's shadows unchanged.
package com.dortaria.mallya.host

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

@Implements(BluetoothDevice::class)
class ShadowPenDevice : ShadowBluetoothDevice() {
    internal var pen: SimulatedPen? = null

    @Implementation
    override fun createBond(): Boolean {
        val pen = pen ?: return super.createBond()
        pen.bond()
        return true
    }

    @Implementation
    override fun removeBond(): Boolean {
        if (pen == null) return super.removeBond()
        setBondState(BluetoothDevice.BOND_NONE)
        return true
    }
}

@Implements(BluetoothGatt::class)
class ShadowPenGatt : ShadowBluetoothGatt() {
    internal var pen: SimulatedPen? = null

    @RealObject
    private lateinit var gatt: BluetoothGatt

    private val handler = Handler(Looper.getMainLooper())

    @Implementation
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val pen = pen ?: return super.readCharacteristic(characteristic)
        handler.post {
            val value = pen.onRead(characteristic) ?: byteArrayOf()
            characteristic.value = value
            gattCallback.onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS)
        }
        return true
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        if (pen == null) return super.writeCharacteristic(characteristic)
        return writeCharacteristic(characteristic, characteristic.value, characteristic.writeType) == 0
    }

    @Implementation(minSdk = 33)
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        val pen = pen ?: return super.writeCharacteristic(characteristic, value, writeType)
        handler.post {
            characteristic.value = value
            gattCallback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS)
            pen.onWrite(characteristic, value)
        }
        return 0
    }

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor): Boolean {
        if (pen == null) return super.writeDescriptor(descriptor)
        return writeDescriptor(descriptor, descriptor.value) == 0
    }

    @Implementation(minSdk = 33)
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor, value: ByteArray): Int {
        val pen = pen ?: return super.writeDescriptor(descriptor, value)
        handler.post {
            descriptor.value = value
            gattCallback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS)
            pen.onSubscribe(descriptor.characteristic, value)
        }
        return 0
    }

    @Implementation
    override fun disconnect() {
        pen?.onDisconnect(gatt)
        super.disconnect()
    }
}
