package com.dortaria.mallya.view

import com.dortaria.mallya.ble.util.AndroidCryptoKeystore
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.host.SimulatedPen
import com.dortaria.mallya.repository.realm.ApplicationRepository
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.view.navigation.NavigationActivity
import java.util.Date

/**
 * Set-up done and [pen] paired in slot A with its drug, stored as pairing and the drug choice store
 * them (Easylog row, key in the keystore, pen registered with the same key and regId); then the
 * README's start, which reconnects the pen by itself. Returns once Home shows the pen connected.
 */
fun AppRun.startWithPairedPen(pen: SimulatedPen, drugPk: String = "HUMALOG_100", lastMountingId: Int = 1): AppRun {
    ApplicationRepository().apply {
        updateCountryCode("FRA")
        setTermsOfUseAccepted()
        setIsQuickStartAtLaunch(false)
    }
    val key = ByteArray(16) { (it * 7 + 3).toByte() }
    EasylogRepository().apply {
        addEasylog(pen.id, pen.address, "7", "EASYLOGV3_KWIKPEN")
        updateEasylogDrug(pen.id, drugPk)
        updateLatestMountingId(pen.id, lastMountingId)
    }
    AndroidCryptoKeystore().setKey(key, pen.id, application)
    waitForTheNextSecond()
    pen.registered(key, 7).near()
    bluetoothOn().start().waitFor(NavigationActivity::class.java)
    // The app's first request once the connection is done is the pen's clock (PROTOCOL.md 2.A.12).
    var waited = 0
    while (pen.clock == null && waited++ < 30) idle(1)
    check(pen.connected && pen.clock != null) { "the pen did not reconnect" }
    return idle(2)
}

/**
 * The pen dates its events in whole seconds of the wall clock, and the app gives the drug only to injections after
 * the drug's date: the pen's next injections come in a later second than the drug chosen just before.
 */
fun waitForTheNextSecond() = Thread.sleep(1000 - Date().time % 1000)
