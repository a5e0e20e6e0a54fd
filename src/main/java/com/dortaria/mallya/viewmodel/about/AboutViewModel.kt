/*
 * Keeps a list of title/content rows describing one device: device-information fields from the
 * repository plus a temperature row driven by BLE events. Receivers are subscribed at
 * construction. A connect event for the loaded device triggers a status read, whose result comes
 * back through the status callback, and a disconnect resets the temperature to unknown. Every row
 * goes through addOrUpdate, keyed by title, so repeated events rewrite a row instead of adding
 * one. Until loadEasylog sets the device, all events are ignored.
 */
package com.dortaria.mallya.viewmodel.about

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.dortaria.mallya.R
import com.dortaria.mallya.ble.services.status.EasylogStatus
import com.dortaria.mallya.ble.services.status.StatusServiceReceiver
import com.dortaria.mallya.entity.Easylog
import com.dortaria.mallya.eventmanager.IBle
import com.dortaria.mallya.eventmanager.services.receivers.EasylogEventsReceiver
import com.dortaria.mallya.exception.dortaria.EntityNotFoundException
import com.dortaria.mallya.repository.IEasylogRepository
import com.dortaria.mallya.viewmodel.base.IViewModelBluetooth

class AboutViewModel(private val easylogRepository: IEasylogRepository, application: Application, val ble: IBle) : AndroidViewModel(application), IViewModelBluetooth {

    private var broadcastReceiverEasylog: EasylogEventsReceiver? = null
    private var broadcastReceiverStatus: StatusServiceReceiver? = null
    /**
     * Null until loadEasylog succeeds; each event handler compares its device id against this
     * uniqueId, so a null easylog matches nothing.
     */
    private var easylog: Easylog? = null

        /**
         * Each map holds a "title" and a "content" key; the list is mutated in place and then
         * republished.
         */
        private val mEasylogInformations = MutableLiveData<ArrayList<HashMap<String,String>>>()
    val easylogInformations : LiveData<ArrayList<HashMap<String,String>>>
        get() =  mEasylogInformations

    init{
        // Starting with an empty list lets addOrUpdate dereference value with !! before any device
        // is loaded.
        mEasylogInformations.value = ArrayList()
        register()
    }

    override fun register(){
        // Unsubscribing first keeps repeated register calls from leaving earlier receivers
        // subscribed.
        unregister()
        broadcastReceiverEasylog = ble.easylogEventsService().registerEventsReceiver()
        broadcastReceiverStatus = ble.statusService().register { deviceId,status -> this.onEasylogStatusRead(deviceId, status) }
        broadcastReceiverEasylog?.onDeviceDoneConnect = { deviceAddress -> this.onEasylogConnect(deviceAddress)}
        broadcastReceiverEasylog?.onDeviceDisconnect = { deviceAddress -> this.onEasylogDisconnect(deviceAddress) }
    }

    override fun unregister(){
        broadcastReceiverEasylog?.unsubscribe()
        broadcastReceiverStatus?.unsubscribe()
    }

    override fun onCleared() {
        unregister()
    }

    internal fun onEasylogConnect(deviceId : String){
        if(easylog?.uniqueId == deviceId){
            // The answer arrives through the status callback set in register and lands in
            // onEasylogStatusRead.
            ble.statusService().readStatus(deviceId)
        }
    }

    internal fun onEasylogDisconnect(deviceId: String){
        if(easylog?.uniqueId == deviceId) {
            val temperature = getApplication<Application>().getString(R.string.about_temperature)
            val temperatureUnknown = getApplication<Application>().getString(R.string.about_temperatureuUnknown)
            addOrUpdate(temperature, temperatureUnknown)
        }
    }

    internal fun onEasylogStatusRead(deviceId : String, status: EasylogStatus){
        if(easylog?.uniqueId == deviceId){
            if(status.temperature != null) {
                // Example: a temperature of 25 becomes 25.0 Celsius and 77.0 Fahrenheit, and both
                // are passed as strings into the about_temperatureValue format.
                val celciusTemperature = status.temperature!!.toDouble()
                val fahrenheitTemperature = temperatureInFahrenheit(celciusTemperature)
                val temperature = getApplication<Application>().getString(R.string.about_temperature)
                val temperatureFormat = getApplication<Application>().getString(R.string.about_temperatureValue, celciusTemperature.toString(), fahrenheitTemperature.toString())
                addOrUpdate(temperature, temperatureFormat)
            } else {
                val temperature = getApplication<Application>().getString(R.string.about_temperature)
                val temperatureUnknown = getApplication<Application>().getString(R.string.about_temperatureuUnknown)
                addOrUpdate(temperature, temperatureUnknown)
            }
        }
    }

    /**
     * Scans all rows and overwrites the content of each one whose title matches; a new row is
     * appended only if none matches, so a title normally appears once.
     */
    private fun addOrUpdate(key : String, value : String){
        var haveChanged = false;
        for(map in mEasylogInformations.value!!){
            if(map["title"] == key){
                map["content"] = value
                haveChanged = true
            }
        }
        if(!haveChanged) {
            val tmp = HashMap<String, String>()
            tmp["title"] = key
            tmp["content"] = value
            mEasylogInformations.value!!.add(tmp)
        }
        // The same list instance is posted so observers learn of the in-place change; postValue
        // delivers on the main thread, so this may run from receiver callbacks.
        mEasylogInformations.postValue(mEasylogInformations.value)
    }

    fun loadEasylog(easylogId : String?){
        // A null id leaves the list untouched; an id the repository does not know throws
        // EntityNotFoundException, and a missing deviceInformation throws at the !!.
        if(easylogId != null){
            easylog = easylogRepository.getEasylog(easylogId) ?: throw EntityNotFoundException("Easylog not found")
            addOrUpdate(getApplication<Application>().getString(R.string.about_manufacturer), easylog!!.deviceInformation!!.manufacturerName)
            addOrUpdate(getApplication<Application>().getString(R.string.about_model), easylog!!.deviceInformation!!.modelNumber)
            addOrUpdate(getApplication<Application>().getString(R.string.about_serial), easylog!!.deviceInformation!!.serialNumber)
            addOrUpdate(getApplication<Application>().getString(R.string.about_hardwareRev), easylog!!.deviceInformation!!.hardwareRevision)
            addOrUpdate(getApplication<Application>().getString(R.string.about_firmwareRev), easylog!!.deviceInformation!!.firmwareRevision)
            addOrUpdate(getApplication<Application>().getString(R.string.about_softwareRev), easylog!!.deviceInformation!!.softwareRevision)
            addOrUpdate(getApplication<Application>().getString(R.string.about_hardwareSerialNumber), easylog!!.deviceInformation!!.hardwareSerialNumber)
            val temperature = getApplication<Application>().getString(R.string.about_temperature)
            val temperatureUnknown = getApplication<Application>().getString(R.string.about_temperatureuUnknown)
            // The temperature row is added here so it follows the device fields even before any
            // status is read.
            addOrUpdate(temperature, temperatureUnknown)

            // The connection may already exist before this call, so its current state is checked
            // instead of waiting for a connect event.
            if(ble.isConnected(easylogId)){
                onEasylogConnect(easylogId)
            }else{
                onEasylogDisconnect(easylogId)
            }
        }
    }

    /**
     * Celsius-to-Fahrenheit conversion: 25 gives 77, 0 gives 32, and -40 gives -40.
     */
    private fun temperatureInFahrenheit(temperature : Double) : Double{
        return (temperature * 9.0 / 5.0) + 32.0
    }
}
