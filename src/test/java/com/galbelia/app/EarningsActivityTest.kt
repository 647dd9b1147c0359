/*
 * Opens EarningsActivity over SharedPreferences data and checks what it draws: totals and
 * averages, ride rows newest first, the empty placeholder, the Today/Week/All tabs, and the two
 * confirm-then-delete flows. Rides come in either through EarningsTracker.saveRide or as raw JSON
 * written under "earnings_prefs"/"rides". That JSON pins down the stored fields ts, fare, km,
 * minutes, pickup and dropoff.
 */
package com.galbelia.app

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class EarningsActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(EarningsActivity::class.java).setup().get()

    private fun EarningsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun EarningsActivity.routes(): List<String> {
        val list = findViewById<LinearLayout>(R.id.llRidesList)
        // Ride rows carry tvRideRoute; the placeholder row is a bare TextView, hence the fallback
        // cast.
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tvRideRoute)?.text?.toString()
                ?: (list.getChildAt(it) as TextView).text.toString()
        }
    }

    private fun confirmLatestDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs whatever the positive button posted, so the list and totals
        // are redrawn before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun saveTwoRides() {
        EarningsTracker.saveRide(context, 30.0, 10.0, 20, "A", "B")
        // Keeps the two timestamps apart, so the newest-first order is fixed and a delete by
        // timestamp hits one ride.
        Thread.sleep(5)
        EarningsTracker.saveRide(context, 15.0, 5.0, 40, "C", "D")
    }

    @Test
    fun screenShowsTotalsAndRowsNewestFirst() {
        saveTwoRides()
        val activity = open()

        // From 30+15 lei, 10+5 km and 20+40 min: 60 min shows as "1h 0min", 45/15 = 3.00 lei/km
        // and 45/60 = 0.75 lei/min.
        assertEquals("45.00 lei", activity.text(R.id.tvTotalFare))
        assertEquals("2", activity.text(R.id.tvTotalRides))
        assertEquals("15.0 km", activity.text(R.id.tvTotalKm))
        assertEquals("1h 0min", activity.text(R.id.tvTotalTime))
        assertEquals("3.00", activity.text(R.id.tvAvgKm))
        assertEquals("0.75", activity.text(R.id.tvAvgMin))
        assertEquals(listOf("C → D", "A → B"), activity.routes())
        // Index 1 is the older A → B ride, at 30/10 = 3.00 lei/km.
        val row = activity.findViewById<LinearLayout>(R.id.llRidesList).getChildAt(1)
        assertEquals("3.00 lei/km", row.findViewById<TextView>(R.id.tvRideRatio).text.toString())
        assertEquals("10.0 km • 20min", row.findViewById<TextView>(R.id.tvRideKm).text.toString())
    }

    @Test
    fun emptyStoreShowsPlaceholderAndDashes() {
        val activity = open()
        assertEquals(listOf("Nu există curse înregistrate"), activity.routes())
        // With no rides the averages show dashes rather than dividing by zero.
        assertEquals("—", activity.text(R.id.tvAvgKm))
        assertEquals("—", activity.text(R.id.tvAvgMin))
        assertEquals("0", activity.text(R.id.tvTotalRides))
    }

    @Test
    fun tabsFilterRidesAndRecolour() {
        val now = System.currentTimeMillis()
        // Start of the current week at 00:00 (seconds and milliseconds left as now), which the
        // Week tab must include.
        val weekStart = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
        }.timeInMillis
        // Eight days back lies outside this week, so only All lists it.
        val old = now - 8L * 24 * 3600 * 1000
        val json = listOf(now to "today", weekStart to "week", old to "old").joinToString(",", "[", "]") { (ts, name) ->
            """{"ts":$ts,"fare":10.0,"km":2.0,"minutes":5,"pickup":"$name","dropoff":"x"}"""
        }
        context.getSharedPreferences("earnings_prefs", Context.MODE_PRIVATE).edit().putString("rides", json).commit()
        // When today is the week's first day, the week ride also falls today and the Today tab
        // lists it too.
        val weekStartIsToday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.getInstance().firstDayOfWeek

        val activity = open()
        val green = 0xFF34D186.toInt()
        fun tint(id: Int) = activity.findViewById<Button>(id).backgroundTintList!!.defaultColor
        // Today is the selected tab on opening.
        assertEquals(green, tint(R.id.btnToday))
        assertEquals(if (weekStartIsToday) listOf("today → x", "week → x") else listOf("today → x"), activity.routes())

        activity.findViewById<Button>(R.id.btnWeek).performClick()
        assertEquals(listOf("today → x", "week → x"), activity.routes())
        assertEquals(green, tint(R.id.btnWeek))
        // Selecting one tab resets the others to this unselected tint.
        assertEquals(0xFF1F2535.toInt(), tint(R.id.btnToday))

        activity.findViewById<Button>(R.id.btnAll).performClick()
        assertEquals(listOf("today → x", "week → x", "old → x"), activity.routes())
        assertEquals(green, tint(R.id.btnAll))
        assertEquals(0xFFFFFFFF.toInt(), activity.findViewById<Button>(R.id.btnWeek).currentTextColor)
    }

    @Test
    fun clearAllEmptiesStoreAfterConfirm() {
        saveTwoRides()
        val activity = open()
        activity.findViewById<Button>(R.id.btnClear).performClick()
        confirmLatestDialog()

        assertTrue(EarningsTracker.getAllRides(context).isEmpty())
        assertEquals(listOf("Nu există curse înregistrate"), activity.routes())
        assertEquals("0.00 lei", activity.text(R.id.tvTotalFare))
    }

    @Test
    fun longPressDeletesThatRideAndTotalsFollow() {
        saveTwoRides()
        val activity = open()
        // Row 0 is the newest ride, C → D; long-pressing it and confirming leaves only A → B and a
        // 30.00 lei total.
        activity.findViewById<LinearLayout>(R.id.llRidesList).getChildAt(0).performLongClick()
        confirmLatestDialog()

        assertEquals(listOf("A → B"), activity.routes())
        assertEquals("30.00 lei", activity.text(R.id.tvTotalFare))
        assertEquals(listOf("A"), EarningsTracker.getAllRides(context).map { it.pickup })
    }
}
