/*
 * Runs the Realm repositories, and the view models built on them, against the bundled database
 * started fresh for each test. It covers slot numbering of paired pens, the flags the splash
 * screen routes on, and date-range and deleted filtering of injections. It also covers how a new
 * mounting gives the pen's drug to injections, how injections are ordered, equality of two reads,
 * and the backup kept by the first edit of an injection. The helpers build injections whose day
 * number serves as duid, date and default value, so each test states only what differs.
 */
package com.dortaria.mallya.repository.realm

import android.os.Looper
import com.dortaria.mallya.database.DatabaseManager
import com.dortaria.mallya.entity.Injection
import com.dortaria.mallya.utils.EasylogSlot
import com.dortaria.mallya.viewmodel.injection.EditInjectionViewModel
import com.dortaria.mallya.viewmodel.splash.SplashActivityViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RealmRepositoriesTest {

    private val context = RuntimeEnvironment.getApplication()
    private val easylogs = EasylogRepository()
    private val injections = InjectionRepository()

    @Before
    fun openBundledDatabase() {
        DatabaseManager(context, context.assets).start()
    }

    /**
     * The day is passed as the duid and also sets the date. Note that the repository takes the
     * registration id before the unique id, the reverse of this helper's parameters.
     */
    private fun addInjection(day: Int, drugPk: String? = "LANTUS", uniqueId: String = "CREATED",
                             registrationId: String = "CREATED", mountingId: Int = 0, rank: Long = 0): Injection =
        injections.addInjection(day.toLong(), registrationId, uniqueId, mountingId, date(day), rank, 4, drugPk,
            true, false, true, false)!!

    /**
     * Day n is n whole days after the epoch, so day 3 is 259,200,000 ms; the dates are ordered as
     * the day numbers are.
     */
    private fun date(day: Int) = Date(day * 86_400_000L)

    /**
     * Every pen shares the address, registration and pen model; only the unique id differs.
     */
    private fun pair(uniqueId: String) = easylogs.addEasylog(uniqueId, "AA:BB:CC:DD:EE:FF", "REG", "EASYLOGV3_SOLOSTAR")

    @Test
    fun addEasylogTakesTheLowestFreeNumberWhichIsItsSlot() {
        // A, B and C take numbers 0, 1 and 2. Removing B frees 1, which D then takes instead of 3.
        pair("A"); pair("B"); pair("C")
        easylogs.removeEasylog("B")
        pair("D")

        assertEquals(listOf("A" to 0, "D" to 1, "C" to 2), easylogs.getAllEasylog().map { it.uniqueId to it.number })
        // Slot A matches number 0 and slot B matches number 1.
        assertEquals("A", easylogs.getEasylogOnSlot(EasylogSlot.A)!!.uniqueId)
        assertEquals("D", easylogs.getEasylogOnSlot(EasylogSlot.B)!!.uniqueId)
    }

    @Test
    fun applicationUpdatesChangeWhatTheSplashScreenRoutesOn() {
        // Built once and read again after the updates, so its answers come from the repositories
        // at call time and not from values cached at construction.
        val splash = SplashActivityViewModel(ApplicationRepository(), easylogs)
        assertTrue(splash.countryCodeIsNull())
        assertFalse(splash.isTermsOfUseAreAccepted())
        assertFalse(splash.isQuickstartSkip())

        ApplicationRepository().updateCountryCode("NLD")
        ApplicationRepository().setTermsOfUseAccepted()
        ApplicationRepository().setIsQuickStartAtLaunch(false)
        assertFalse(splash.countryCodeIsNull())
        assertTrue(splash.isTermsOfUseAreAccepted())
        assertTrue(splash.isQuickstartSkip())

        // A paired pen with no drug sends the user to the drug choice, until a drug is stored
        pair("PEN1")
        assertEquals("PEN1", splash.getNotAssociatedDevice()!!.uniqueId)
        easylogs.updateEasylogDrug("PEN1", "LANTUS")
        assertNull(splash.getNotAssociatedDevice())
        assertTrue(easylogs.getEasylog("PEN1")!!.drugUpdatedDate != null)
    }

    @Test
    fun notDeletedInjectionsAreFilteredByAnInclusiveDateRange() {
        val (first, second, third) = listOf(1, 2, 3).map { addInjection(it) }
        // Only the reread copy is marked deleted and written back; `second` itself is left as it
        // was.
        injections.getInjection(second.injectionPk)!!.apply { setDeleted() }.let { injections.updateInjection(it) }

        assertEquals(setOf(first.injectionPk, third.injectionPk),
            injections.getNotDeletedInjections().map { it.injectionPk }.toSet())
        // The deleted second injection is missing from the range 0 to 2, which leaves only the
        // first.
        assertEquals(listOf(first.injectionPk), injections.getNotDeletedInjections(date(0), date(2)).map { it.injectionPk })
        // The third injection's date is exactly date(3), so the range includes its lower bound.
        assertEquals(listOf(third.injectionPk), injections.getNotDeletedInjections(date(3), date(9)).map { it.injectionPk })
    }

    @Test
    fun aNewMountingGivesThePenDrugToTheInjectionsWithoutDrugFromTheGivenDate() {
        pair("PEN1")
        // The latest known mounting is 2, so injections with mounting 3 count as having an unknown
        // mounting.
        easylogs.updateLatestMountingId("PEN1", 2)
        val old = addInjection(1, null, "PEN1", "REG", mountingId = 2)
        val early = addInjection(2, null, "PEN1", "REG", mountingId = 3)
        val late = addInjection(3, null, "PEN1", "REG", mountingId = 3)

        // Only the two injections of mounting 3 are returned, earliest first.
        assertEquals(listOf(early.injectionPk, late.injectionPk),
            injections.getInjectionsWithUnknownMountingId("PEN1").map { it.injectionPk })
        easylogs.updateEasylogDrug("PEN1", "LANTUS")
        // Only the injection dated date(3) or later is given the pen's drug. The old and early
        // ones keep no drug and are still listed below.
        injections.updateNewInjectionsDrug("PEN1", date(3))

        assertEquals(listOf(old.injectionPk, early.injectionPk),
            injections.getInjectionsWithoutDrug("PEN1", date(0)).map { it.injectionPk })
        assertEquals("LANTUS", injections.getInjection(late.injectionPk)!!.drug!!.drugPk)
    }

    @Test
    fun injectionsOfANewMountingComeByDateThenBySecondRank() {
        pair("PEN1")
        // The late injection has the lower rank but the later date. Since it still comes second,
        // the date decides before the rank.
        val late = addInjection(3, null, "PEN1", "REG", mountingId = 1, rank = 0)
        val early = addInjection(2, null, "PEN1", "REG", mountingId = 1, rank = 1)

        assertEquals(listOf(early.injectionPk, late.injectionPk),
            injections.getInjectionsWithUnknownMountingId("PEN1").map { it.injectionPk })
    }

    @Test
    fun twoReadsOfAnInjectionWithoutDrugAreEqualAndHashAlike() {
        pair("PEN1")
        val pk = addInjection(1, null, "PEN1", "REG").injectionPk
        // Two separate reads of the same row, so equality must come from their contents and not
        // from identity, even with a null drug.
        val (first, second) = List(2) { injections.getInjection(pk)!! }

        assertEquals(first, second)
        assertEquals(first.hashCode(), second.hashCode())
    }

    @Test
    fun theFirstEditMakesTheBackupThatLaterEditsKeep() {
        ApplicationRepository().updateCountryCode("NLD")
        val pk = addInjection(1).injectionPk
        // Each call builds a fresh view model and adds one increment. The looper is drained so the
        // change is applied before `save()`.
        fun edit() = EditInjectionViewModel(DrugRepository(), injections, InjectionBackupRepository(), ApplicationRepository()).run {
            initDrugAndInjection(pk)
            incrementDose()
            shadowOf(Looper.getMainLooper()).idle()
            save()
        }

        assertFalse(InjectionBackupRepository().injectionBackupExist(pk))
        edit()
        assertTrue(InjectionBackupRepository().injectionBackupExist(pk))
        // Taken after the first edit, so it holds the value the backup received then.
        val backedUpDose = injections.getInjection(pk)!!.injectionBackup!!.getIncrementsSet()
        edit()

        val stored = injections.getInjection(pk)!!
        // The dose starts at 4 increments and each edit adds one: 4 to 5, then 5 to 6.
        assertEquals(6L, stored.incrementsSet)
        // The second edit leaves the backup from the first edit unchanged, still with the original
        // date.
        assertEquals(backedUpDose, stored.injectionBackup!!.getIncrementsSet())
        assertEquals(date(1), stored.injectionBackup!!.getDate())
    }
}
