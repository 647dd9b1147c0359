/*
 * Exercises EarningsTracker directly on the app's SharedPreferences. It covers saving,
 * newest-first listing, the today and week filters, summing, deleting by timestamp and clearing.
 * It also checks how stored JSON with missing fields is read and how minutes are formatted.
 */
package com.galbelia.app

import android.content.Context
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EarningsTrackerTest {

    private val context = RuntimeEnvironment.getApplication()
    private fun store(json: String) =
        context.getSharedPreferences("earnings_prefs", Context.MODE_PRIVATE).edit().putString("rides", json).commit()

    @Test
    fun savesListsDeletesAndClears() {
        EarningsTracker.saveRide(context, 20.0, 4.0, 12, "P1", "D1")
        // Distinct timestamps keep the order and the delete by timestamp unambiguous.
        Thread.sleep(5)
        EarningsTracker.saveRide(context, 30.0, 6.0, 18, "P2", "D2")

        val rides = EarningsTracker.getAllRides(context)
        assertEquals(listOf("P2", "P1"), rides.map { it.pickup })
        // Both rides were saved just now, so the today and week lists equal the full one.
        assertEquals(rides, EarningsTracker.getTodayRides(context))
        assertEquals(rides, EarningsTracker.getThisWeekRides(context))
        // Summary adds 20+30 lei, 4+6 km and 12+18 minutes.
        assertEquals(EarningsTracker.Summary(50.0, 10.0, 30), EarningsTracker.summary(rides))

        EarningsTracker.deleteRide(context, rides[0].timestamp)
        assertEquals(listOf("P1"), EarningsTracker.getAllRides(context).map { it.pickup })

        EarningsTracker.clearAll(context)
        assertTrue(EarningsTracker.getAllRides(context).isEmpty())
    }

    @Test
    fun storedRidesReadOptionalAddressesButNeedFigures() {
        store("""[{"ts":5,"fare":1.5,"km":1.0,"minutes":2}]""")
        // Absent addresses read as empty strings, while an absent fare throws JSONException out of
        // getAllRides instead of skipping the ride.
        assertEquals("", EarningsTracker.getAllRides(context).single().dropoff)
        store("""[{"ts":5,"km":1.0,"minutes":2}]""")
        try {
            EarningsTracker.getAllRides(context)
            throw AssertionError("a ride with no fare was read")
        } catch (expected: JSONException) {
        }
    }

    @Test
    fun formatTimeSplitsHours() {
        assertEquals("2h 15min", EarningsTracker.formatTime(135))
        // Whole hours keep a "0min" part; under 60 minutes no hour part appears.
        assertEquals("1h 0min", EarningsTracker.formatTime(60))
        assertEquals("45min", EarningsTracker.formatTime(45))
    }
}
