package com.dortaria.mallya.eventmanager

import com.dortaria.mallya.ble.util.AndroidCryptoKeystore
import com.dortaria.mallya.host.AppRun
import com.dortaria.mallya.host.SimulatedPen
import com.dortaria.mallya.repository.realm.ApplicationRepository
import com.dortaria.mallya.repository.realm.DrugRepository
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.repository.realm.InjectionRepository
import com.dortaria.mallya.repository.realm.PenModelRepository
import com.dortaria.mallya.view.navigation.NavigationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReconnectionTest {

    private val run = AppRun().bluetoothOn()
    private val pen = SimulatedPen(run.application)

    @Test
    fun afterARestartTheStoredPenReconnectsAndItsInjectionsSync() {
        // Stored as the pairing and the drug choice left them before the app was closed.
        ApplicationRepository().apply {
            updateCountryCode("FRA")
            setTermsOfUseAccepted()
            setIsQuickStartAtLaunch(false)
        }
        val penModel = PenModelRepository().getPenModels(listOf(pen.meta)).first()
        val key = ByteArray(16) { (it * 7).toByte() }
        EasylogRepository().apply {
            addEasylog(pen.id, pen.address, "7", penModel.penModelPk)
            updateEasylogDrug(pen.id, DrugRepository().getDrugs(listOf(penModel), "FRA").first().drugPk!!)
            updateLatestMountingId(pen.id, 1)
        }
        AndroidCryptoKeystore().setKey(key, pen.id, run.application)
        pen.registered(key, 7).inject(4).inject(12).near()

        run.start().waitFor(NavigationActivity::class.java)
        run.idle(30)

        assertTrue(pen.connected)
        val injections = InjectionRepository().getNotDeletedInjections().sortedBy { it.duid }
        assertEquals(listOf(0L, 1L), injections.map { it.duid })
        assertEquals(listOf(4L, 12L), injections.map { it.incrementsSet })
        assertTrue(injections.all { it.easylogRegistrationId == "7" && it.easylogUniqueId == pen.id })
    }
}
