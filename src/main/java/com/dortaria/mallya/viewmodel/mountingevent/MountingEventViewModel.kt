/*
 * Tracks one device, identified by the uniqueId passed to load, while a mounting event is
 * confirmed. On resume it subscribes to BLE event, trace and status receivers, and on pause it
 * drops them. Those callbacks ignore other devices and keep findMeAvailable current from IAS
 * writeability. load must run first, because it sets easylogUniqueId and newInjectionsStartDate,
 * which the status reads, the remaining-screen check and confirmExclusiveUsage rely on. The
 * annotated methods fire only while this object is added as an observer of a lifecycle.
 */
package com.dortaria.mallya.viewmodel.mountingevent

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent

import com.dortaria.mallya.ble.services.standard.immediate_alert.AlertLevel
import com.dortaria.mallya.ble.services.status.EasylogStatus
import com.dortaria.mallya.ble.services.status.StatusServiceReceiver
import com.dortaria.mallya.ble.services.traces.TraceEvent
import com.dortaria.mallya.ble.services.traces.TraceEventsReceiver
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.eventmanager.IBle
import com.dortaria.mallya.eventmanager.services.receivers.EasylogEventsReceiver
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.repository.IInjectionRepository

import java.util.Date

class MountingEventViewModel(
        application: Application, private val easylogRepository: IEasylogRepository,
        private val injectionRepository: IInjectionRepository,
        private val ble: IBle
) : AndroidViewModel(application), LifecycleObserver {

    private val mEasylog = MutableLiveData<Easylog>()
    val easylog : LiveData<Easylog> = mEasylog

    /**
     * Set by load. Every receiver callback below compares the incoming id with it.
     */
    private var easylogUniqueId : String = ""

    private var findMeAvailable = false
    private var newInjectionsStartDate: Date? = null

    private var easylogEventsReceiver: EasylogEventsReceiver? = null
    private var traceEventsReceiver: TraceEventsReceiver? = null
    private var easylogStatusReceiver: StatusServiceReceiver? = null

    fun load(uniqueId: String) {
        easylogUniqueId = uniqueId
        easylogRepository.getEasylog(uniqueId)?.let { mEasylog.postValue(it) }
        // Element 0 gives the start date. An empty list leaves it null, which makes
        // shouldDisplayRemainingScreen false and skips the drug update in confirmExclusiveUsage.
        val unknownMountingIdInjections = injectionRepository.getInjectionsWithUnknownMountingId(uniqueId)
        newInjectionsStartDate = if(unknownMountingIdInjections.isNotEmpty()) unknownMountingIdInjections[0].date else null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private fun registerObservers() {
        // Unsubscribes any earlier receivers first so repeated resumes do not stack duplicate
        // subscriptions.
        unregisterObservers()
        easylogEventsReceiver = ble.easylogEventsService().registerEventsReceiver()
        traceEventsReceiver = ble.traceEventsService().register(this::onTraceReceived)
        easylogStatusReceiver = ble.statusService().register(this::onStatusReceived)
        easylogEventsReceiver?.onDeviceDoneConnect = this::onEasylogConnected
        easylogEventsReceiver?.onDeviceDisconnect = this::onEasylogDisconnected
        // Asks for the tracked device's status at once instead of waiting for the next event.
        ble.statusService().readStatus(easylogUniqueId)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    private fun unregisterObservers() {
        easylogEventsReceiver?.unsubscribe()
        traceEventsReceiver?.unsubscribe()
        easylogStatusReceiver?.unsubscribe()
    }



    @Suppress("Unused_parameter")
    internal fun onTraceReceived(uniqueId: String, traceEvent: TraceEvent){
        // Only the two IAS trace codes change the flag: IasWriteable sets it true and
        // IasNotWriteable sets it false. Other codes and other devices are ignored.
        if (this.easylogUniqueId == uniqueId &&
            (traceEvent.code == TraceEvent.Code.IasWriteable || traceEvent.code == TraceEvent.Code.IasNotWriteable)) {
                findMeAvailable = traceEvent.code == TraceEvent.Code.IasWriteable
        }
    }
    @Suppress("Unused_parameter")
    internal fun onStatusReceived(uniqueId: String, status: EasylogStatus){
        if (this.easylogUniqueId == uniqueId) {
            findMeAvailable = status.permissions.iasWriteable
        }
    }
    @Suppress("Unused_parameter")
    internal fun onEasylogConnected(uniqueId: String){
        if (this.easylogUniqueId == uniqueId){
            ble.statusService().readStatus(this.easylogUniqueId)
        }
    }
    @Suppress("Unused_parameter")
    internal fun onEasylogDisconnected(uniqueId: String){
        if (this.easylogUniqueId == uniqueId) {
            findMeAvailable = false
        }
    }

    /**
     * Find-me is offered only when more than one device is stored. With exactly one it returns
     * false.
     */
    fun shouldEnableFindMe(): Boolean {
        return easylogRepository.getAllEasylog().count() > 1
    }

    fun isFindMeAvailable(): Boolean = findMeAvailable

    /**
     * False when load found no injection with an unknown mounting id. Otherwise it is true if this
     * device has any injection without a drug from that start date on.
     */
    fun shouldDisplayRemainingScreen(): Boolean {
        return newInjectionsStartDate?.let {
            injectionRepository.getInjectionsWithoutDrug(easylogUniqueId, it).isNotEmpty()
        } ?: false
    }

    fun callDeviceAlert() {
        val service = ble.immediateAlertService()
        // The device must have been posted by load, as the !! throws otherwise.
        service.write(mEasylog.value!!.uniqueId, AlertLevel.HighAlert)
    }

    /**
     * The drug update needs both a loaded device and a start date. It uses the later of
     * newInjectionsStartDate and the device's drugUpdatedDate. For example, a start at hour 10 and
     * drugUpdatedDate at hour 8 gives hour 10, and the reverse gives hour 10 from drugUpdatedDate.
     */
    fun confirmExclusiveUsage() {
        if (easylog.value != null && newInjectionsStartDate != null) {
            val updateDate =
                if (newInjectionsStartDate!!.after(easylog.value!!.drugUpdatedDate))
                    newInjectionsStartDate!!
                else
                    easylog.value!!.drugUpdatedDate!!

            injectionRepository.updateNewInjectionsDrug(easylogUniqueId, updateDate)
        }

        // Runs whether or not the drug update happened.
        confirmMoutingEvent()
    }

    private fun confirmMoutingEvent() {
        // The last injection with an unknown mounting id supplies the device's latest mountingId.
        // last() throws NoSuchElementException when there are none.
        val injectionRaw = injectionRepository.getInjectionsWithUnknownMountingId(easylogUniqueId).last()
        easylogRepository.updateLatestMountingId(easylogUniqueId, injectionRaw.mountingId)
    }

}
