/*
 * Robolectric tests that start DatabaseManager over the app's assets and read the result back
 * through the Realm repositories. The first checks what a fresh start leaves: application
 * defaults, three pen models, drugs for each listed market, and the drug changes made by the later
 * migration steps. The second writes a country code and a pen, starts again, and checks that both
 * remain and that the pen still links to its pen model.
 */
package com.dortaria.mallya.database

import com.dortaria.mallya.repository.realm.ApplicationRepository
import com.dortaria.mallya.repository.realm.DrugRepository
import com.dortaria.mallya.repository.realm.EasylogRepository
import com.dortaria.mallya.repository.realm.PenModelRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseManagerTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Each call builds a new manager over the same context and assets, the way a new app start
     * would.
     */
    private fun start() = DatabaseManager(context, context.assets).start()

    @Test
    fun aFreshStartCopiesTheBundledDatabaseAndMigratesItToVersion8() {
        start()

        // The !! fails the test if the start left no application record.
        val application = ApplicationRepository().getApplication()!!
        assertNull(application.countryCode)
        assertTrue(application.isQuickStartAtLaunch)
        val penModels = PenModelRepository().getPenModels()
        assertEquals(3, penModels.size)
        // The markets the migration steps create, each with drugs for the bundled pen models
        for (market in listOf("ITA", "ZAF", "SWE", "NLD", "NAM")) {
            // The market code is the assertion message, so a failure names the market that has no
            // drugs.
            assertTrue(market, DrugRepository().getDrugs(penModels, market).isNotEmpty())
        }
        // Steps 7 and 8: Soliqua replaces Suliqua in ROM and ITA; NLD gains aspart and lispro, LISPRO_100 is gone
        for (market in listOf("ROM", "ITA")) {
            assertNotNull(DrugRepository().getDrugById("SOLIQUA_100_33", market))
            assertNull(DrugRepository().getDrugById("SULIQUA_100_33", market))
        }
        assertNotNull(DrugRepository().getDrugById("INSULINE_ASPART", "NLD"))
        assertNotNull(DrugRepository().getDrugById("INSULINE_LISPRO", "NLD"))
        assertNull(DrugRepository().getDrugById("LISPRO_100", "NLD"))
    }

    @Test
    fun dataWrittenAfterTheStartIsStillThereAfterTheNextStart() {
        start()
        ApplicationRepository().updateCountryCode("NLD")
        // PEN1 becomes the key read back below, 42 the registration id, and the last argument the
        // pen model key.
        EasylogRepository().addEasylog("PEN1", "AA:BB:CC:DD:EE:FF", "42", "EASYLOGV3_SOLOSTAR")

        // The second start must keep everything written after the first.
        start()

        assertEquals("NLD", ApplicationRepository().getApplication()!!.countryCode)
        val easylog = EasylogRepository().getEasylog("PEN1")!!
        assertEquals("42", easylog.registrationId)
        // The pen model key given as a string comes back as the linked pen model's primary key.
        assertEquals("EASYLOGV3_SOLOSTAR", easylog.penModel!!.penModelPk)
        // The pen has device information although addEasylog was given none, matching the entity's
        // default.
        assertNotNull(easylog.deviceInformation)
        // A drug the migrations add for NLD is still present after the second start.
        assertNotNull(DrugRepository().getDrugById("INSULINE_LISPRO", "NLD"))
    }
}
