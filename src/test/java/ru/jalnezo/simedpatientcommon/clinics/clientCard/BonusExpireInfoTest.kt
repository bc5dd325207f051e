/*
 * Renders BonusExpireInfo with four ExpirePoints and checks its line: entries from past days are
 * left out, all entries on the nearest coming day are summed, and that day is printed as
 * dd.MM.yyyy.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.entities.ExpirePoints
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** The client card's line of expiring bonuses: the nearest day still to come, its points summed. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BonusExpireInfoTest {
    @Test
    fun theNearestComingDayIsShownWithAllItsPoints() {
        // Days are relative to today, so the test does not depend on when it runs.
        val day = { days: Long -> LocalDate.now().plusDays(days) }
        // Yesterday's 10 is past; day +5 has 20 at midnight and 30 at 18:00, summing to 50; day
        // +10 with 40 is later, so the line reads 50 for day +5.
        val points = listOf(
            ExpirePoints(10, "${day(-1)}T00:00:00"),
            ExpirePoints(40, "${day(10)}T00:00:00"),
            ExpirePoints(20, "${day(5)}T00:00:00"),
            ExpirePoints(30, "${day(5)}T18:00:00"),
        )
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { BonusExpireInfo(points) }
        val expected = "50 бонусов сгорят ${day(5).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}."
        val texts = TestSupport.texts(activity)
        assertTrue("$expected in $texts", texts.any { it.startsWith(expected) })
    }
}
