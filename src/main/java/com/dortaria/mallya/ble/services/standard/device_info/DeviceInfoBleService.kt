/*
 * Reads seven device information characteristics from a peripheral one at a time and publishes
 * them together as a DeviceInformation. readDeviceInfo seeds a map with an empty value for each
 * characteristic UUID, queues those UUIDs and starts the first read. Each decrypted result is
 * stored and dequeued, which triggers the next read. Once the queue is empty, the result goes
 * through a publisher that every instance shares, to receivers created by register.
 */
package com.dortaria.mallya.ble.services.standard.device_info

import com.dortaria.mallya.ble.base.BleService
import com.dortaria.mallya.ble.base.stream.ServicePublisher
import com.dortaria.mallya.ble.extensions.decrypted
import com.dortaria.mallya.ble.peripheral.EasylogPeripheral

class DeviceInfoBleService: BleService() {
    /**
     * Holds the latest decoded value for each UUID. readDeviceInfo sets the keys and nothing
     * removes them, so the size stays at the number of distinct UUIDs. Both lateinit fields throw
     * if they are accessed before readDeviceInfo runs.
     */
    private lateinit var deviceInfoMap: MutableMap<String, String>
    private lateinit var readQueue: MutableList<String>

    companion object {
        const val deviceInfoBroadcast = "com.dortaria.bleService.broadcast.deviceInfo"
        const val deviceInfoExtra = "com.dortaria.bleService.data.deviceInfo"

        val factory: () -> DeviceInfoBleService = { DeviceInfoBleService() }
        // Because the publisher lives in the companion object, every receiver from register hears
        // results from every instance of this service.
        private val publisher = ServicePublisher()
        internal val intentFilterIdentifier = Companion::class.java.name

        fun register(callback: (String, DeviceInformation) -> Unit): DeviceInfoServiceReceiver {
            val receiver = DeviceInfoServiceReceiver()
            receiver.onDeviceInfoReadCallback = callback
            publisher.subscribe(receiver)
            return receiver
        }
    }

    fun readDeviceInfo() {
        deviceInfoMap = hashMapOf(
            EasylogPeripheral.serialNumberCrtUUID to "",
            EasylogPeripheral.modelNumberCrtUUID to "",
            EasylogPeripheral.hardwareRevisionCrtUUID to "",
            EasylogPeripheral.firmwareRevisionCrtUUID to "",
            EasylogPeripheral.softwareRevisionCrtUUID to "",
            EasylogPeripheral.manufacturerNameCrtUUID to "",
            EasylogPeripheral.hardwareSerialNumberCrtUUID to ""
        )

        // The queue follows the hash map's iteration order, so characteristics are not necessarily
        // read in the order listed above.
        readQueue = deviceInfoMap.keys.toMutableList()
        read(readQueue.first())
    }

    override fun onCharacteristicRead(characteristicUUID: String, data: ByteArray) {
        // Results for UUIDs outside the seven are ignored. If decryption yields null, the UUID
        // stays queued and no further read is issued.
        if (deviceInfoMap.keys.contains(characteristicUUID))
            data.decrypted(cryptoProvider)?.let {
                readDeviceInfoElement(characteristicUUID, data = it)
            }
    }

    private fun readDeviceInfoElement(characteristicUUID: String, data: ByteArray) {
        val decoded = String(data, Charsets.UTF_8)
        deviceInfoMap[characteristicUUID] = decoded

        // If the UUID was already removed, the queue stays unchanged but readNext still runs, so a
        // repeated result can trigger another read or another publish.
        readQueue.remove(characteristicUUID)
        readNext()
    }

    // Reads the next queued characteristic, or publishes the collected information once the queue is empty.
    private fun readNext() {
        when(readQueue.count()) {
            // Publishing needs seven distinct keys; if two UUID constants were equal, the map
            // would hold six and nothing would be published. Every value starts as an empty
            // string, so the !! lookups below cannot fail.
            0 -> if (deviceInfoMap.count() == 7) {
                val serialNumber = deviceInfoMap[EasylogPeripheral.serialNumberCrtUUID]!!
                val modelNumber = deviceInfoMap[EasylogPeripheral.modelNumberCrtUUID]!!
                val hardwareRevision = deviceInfoMap[EasylogPeripheral.hardwareRevisionCrtUUID]!!
                val firmwareRevision = deviceInfoMap[EasylogPeripheral.firmwareRevisionCrtUUID]!!
                val softwareRevision = deviceInfoMap[EasylogPeripheral.softwareRevisionCrtUUID]!!
                val manufacturerName = deviceInfoMap[EasylogPeripheral.manufacturerNameCrtUUID]!!
                val hardwareSerialNumber = deviceInfoMap[EasylogPeripheral.hardwareSerialNumberCrtUUID]!!

                val deviceInfo = DeviceInformation(
                    serialNumber = serialNumber,
                    modelNumber = modelNumber,
                    hardwareRevision = hardwareRevision ,
                    firmwareRevision = firmwareRevision,
                    softwareRevision = softwareRevision ,
                    manufacturerName = manufacturerName ,
                    hardwareSerialNumber = hardwareSerialNumber
                )

                val data = preparePublisherData(deviceInfoBroadcast)
                data[deviceInfoExtra] = deviceInfo
                publisher.publish(data)
            }
            else -> read(readQueue.first())
        }
    }
}
