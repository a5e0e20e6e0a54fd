/*
 * Receives injection events from the BLE injection service, saves new ones to the repository and
 * hands batches of their keys to subscribers. Construction registers onInjectionReceived with the
 * BLE service. Saved injections collect per device in receivedInjections until an event flagged as
 * last, when sendInjectionKeys publishes their primary keys through injectionEventsPublisher and
 * the buffer is dropped. Callers get those payloads by subscribing through
 * registerBroadcastReceiver. Events for devices whose stored easylog has a drug are also passed on
 * to injectionsSyncManager.
 */
package com.dortaria.mallya.eventmanager.services.impl

import com.dortaria.mallya.ble.base.stream.ServicePublisher
import com.dortaria.mallya.ble.base.stream.Subscriber
import com.dortaria.mallya.ble.services.injections.InjectionEvent
import com.dortaria.mallya.ble.services.injections.InjectionEventsBleService
import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.eventmanager.services.interfaces.InjectionEventsService
import com.dortaria.mallya.eventmanager.services.receivers.InjectionEventsReceiver
import com.dortaria.mallya.eventmanager.sync.InjectionsSyncManager
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.repository.realm.InjectionRepository
import com.dortaria.mallya.utils.LogUtils

class InjectionManager(
    private val injectionsSyncManager: InjectionsSyncManager
) : InjectionEventsService {
    private val easylogRepository = EasylogRepository()
    private val injectionRepository = InjectionRepository()
    private val receiver: Subscriber
    /**
     * Buffer of injections saved in the current batch, keyed by device id; it is created by the
     * first present event and removed by the last-flagged one.
     */
    private val receivedInjections = hashMapOf<String, MutableList<Injection>>()
    private val injectionEventsPublisher = ServicePublisher()

    init {
        // Registration runs in the constructor, so events can reach onInjectionReceived as soon as
        // the object exists.
        receiver = InjectionEventsBleService.register(::onInjectionReceived)
    }

    /**
     * Keys and a fixed value for the map that sendInjectionKeys publishes.
     */
    companion object {
        const val broadcastIdentifier = "com.dortaria.injectionManager.broadcast.key"
        const val intentFilterIdentifier = "com.dortaria.injectionManager.action"
        const val deviceIdExtra = "com.dortaria.injectionManager.deviceId"
        const val injectionsReceiptBroadcast =
            "com.dortaria.injectionManager.broadcast.injection"
        const val injectionsReceiptExtra = "com.dortaria.injectionManager.data.injection"
        const val injectionsSyncFlagExtra = "com.dortaria.injectionManager.flag.synchronized"
    }

    /**
     * Every map published by sendInjectionKeys reaches each receiver subscribed here; the returned
     * receiver is the subscriber itself.
     */
    override fun registerBroadcastReceiver(callback: (String, List<String>, Boolean) -> Unit): InjectionEventsReceiver {
        val receiver = InjectionEventsReceiver()
        receiver.onInjectionReceipt = callback
        injectionEventsPublisher.subscribe(receiver)

        return receiver
    }

    internal fun onInjectionReceived(deviceId: String, injectionEvent: InjectionEvent) {
        // A device with no stored easylog, or an easylog without a drug, is ignored completely,
        // including the sync manager call at the end.
        if (easylogRepository.getEasylog(deviceId)?.drug == null) return
        // Events without the present flag skip saving and publishing but still reach the sync
        // manager.
        if (injectionEvent.eventFlags.injectionEventPresent) {
            if (receivedInjections[deviceId] == null) receivedInjections[deviceId] =
                arrayListOf()
            LogUtils.d(
                "MALLYA",
                "Received injection with DUID: ${injectionEvent.duid} ; first: ${injectionEvent.eventFlags.firstInjectionEvent}"
            )
            // An injection already stored for this duid and registration id is not saved again,
            // yet its event can still close the batch.
            easylogRepository.getEasylog(deviceId)?.let { easylog ->
                if (injectionRepository.getInjection(
                        injectionEvent.duid!!,
                        easylog.registrationId
                    ) == null
                ) {
                    // A missing increment set is stored as 0.
                    val rescueIncrementSet =
                        injectionEvent.incrementSet?.toLong() ?: 0
                    // The drug is linked only when the mounting id equals the easylog's last
                    // mounting id and the event is later than drugUpdatedDate; an event stamped
                    // before that date gets a null drug.
                    val drugPk =
                        if (injectionEvent.mountingId != null &&
                            injectionEvent.mountingId == easylog.lastMountingId &&
                            injectionEvent.timestamp!!.after(easylog.drugUpdatedDate)
                        )
                            easylog.drug!!.drugPk
                        else
                            null

                    // duid, mountingId, timestamp, secondRank and injectionFlags must be non-null
                    // here, because each is read with !! and throws otherwise.
                    val injection = injectionRepository.addInjection(
                        injectionEvent.duid!!,
                        easylog.registrationId,
                        easylog.uniqueId,
                        injectionEvent.mountingId!!,
                        injectionEvent.timestamp!!,
                        injectionEvent.secondRank!!.toLong(),
                        rescueIncrementSet,
                        drugPk,
                        injectionEvent.injectionFlags!!.complete,
                        injectionEvent.injectionFlags!!.priming,
                        injectionEvent.injectionFlags!!.incrementSet,
                        injectionEvent.injectionFlags!!.algoParamsAboveConfidentialLevel
                    )
                    // Only injections that the repository returns are buffered.
                    if (injection != null) receivedInjections[deviceId]?.add(injection)
                }
            }
            // The last flag closes the batch; if every event in it was a duplicate, an empty key
            // array is still published, and the sync flag comes from this event's duid.
            if (injectionEvent.eventFlags.lastInjectionEvent) {
                receivedInjections[deviceId]?.let { receivedInjections ->
                    sendInjectionKeys(
                        receivedInjections.map { injection -> injection.injectionPk },
                        deviceId,
                        injectionsSyncManager.isSyncInjection(
                            deviceId,
                            injectionEvent.duid!!
                        )
                    )
                }
                // Dropping the buffer makes the next batch for this device start empty.
                this.receivedInjections.remove(deviceId)
            }
        }
        // The duid may be null here, and the last flag tells the sync manager whether the batch
        // ended.
        injectionsSyncManager.onInjectionReceived(
            deviceId,
            injectionEvent.duid,
            injectionEvent.eventFlags.lastInjectionEvent
        )
    }

    private fun sendInjectionKeys(
        keys: List<String>,
        deviceId: String,
        isSynchronized: Boolean
    ) {
        // The payload has four entries: the broadcast identifier, the device id, the keys as an
        // array and the sync flag.
        val injectionValues = mutableMapOf<String, Any>()
        injectionValues[broadcastIdentifier] =
            injectionsReceiptBroadcast

        injectionValues[deviceIdExtra] = deviceId

        val keyArray: Array<String> = keys.toTypedArray()
        injectionValues[injectionsReceiptExtra] =
            keyArray

        injectionValues[injectionsSyncFlagExtra] = isSynchronized

        injectionEventsPublisher.publish(injectionValues)
    }
}
