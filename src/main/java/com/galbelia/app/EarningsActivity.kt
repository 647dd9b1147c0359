/*
 * Shows ride earnings for one of three periods picked with tab buttons: totals, per-km and
 * per-minute averages, and a list of rides. A tab click sets currentTab, recolors the tabs through
 * updateTabs, then rebuilds the screen through loadData. loadData reads rides from
 * EarningsTracker, totals them with summary and inflates one row per ride. Clearing all rides, or
 * long-pressing a row to delete it, first asks for confirmation, then writes through
 * EarningsTracker and calls loadData again so the screen matches storage.
 */
package com.galbelia.app

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EarningsActivity : AppCompatActivity() {

    /**
     * Picks the list loadData shows: "today" and "week" get filtered lists, and any other value,
     * "all" included, gets every ride. updateTabs runs only after a tab click, so until then the
     * buttons keep the tint the layout gives them.
     */
    private var currentTab = "today"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_earnings)

        val btnToday = findViewById<Button>(R.id.btnToday)
        val btnWeek  = findViewById<Button>(R.id.btnWeek)
        val btnAll   = findViewById<Button>(R.id.btnAll)
        val btnClear = findViewById<Button>(R.id.btnClear)

        // Each handler sets currentTab before calling updateTabs and loadData, because both read
        // it.
        btnToday.setOnClickListener {
            currentTab = "today"
            updateTabs()
            loadData()
        }
        btnWeek.setOnClickListener {
            currentTab = "week"
            updateTabs()
            loadData()
        }
        btnAll.setOnClickListener {
            currentTab = "all"
            updateTabs()
            loadData()
        }
        // Storage changes only if the positive button is pressed; the negative button just closes
        // the dialog.
        btnClear.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Șterge datele")
                .setMessage("Ești sigur că vrei să ștergi toate cursele înregistrate?")
                .setPositiveButton("Șterge") { _, _ ->
                    EarningsTracker.clearAll(this)
                    // Reload so the totals and the list show the emptied store.
                    loadData()
                }
                .setNegativeButton("Anulează", null)
                .show()
        }

        // First fill, for the default "today" tab.
        loadData()
    }

    /**
     * Looks the buttons up again on each call and highlights only the one whose tab equals
     * currentTab; for a value outside the three strings none is highlighted.
     */
    private fun updateTabs() {
        val btnToday = findViewById<Button>(R.id.btnToday)
        val btnWeek  = findViewById<Button>(R.id.btnWeek)
        val btnAll   = findViewById<Button>(R.id.btnAll)

        val green  = 0xFF34D186.toInt()
        val gray   = 0xFF1F2535.toInt()
        val black  = 0xFF0F1117.toInt()
        val white  = 0xFFFFFFFF.toInt()

        btnToday.apply {
            backgroundTintList = android.content.res.ColorStateList.valueOf(if (currentTab == "today") green else gray)
            setTextColor(if (currentTab == "today") black else white)
        }
        btnWeek.apply {
            backgroundTintList = android.content.res.ColorStateList.valueOf(if (currentTab == "week") green else gray)
            setTextColor(if (currentTab == "week") black else white)
        }
        btnAll.apply {
            backgroundTintList = android.content.res.ColorStateList.valueOf(if (currentTab == "all") green else gray)
            setTextColor(if (currentTab == "all") black else white)
        }
    }

    private fun loadData() {
        val rides = when (currentTab) {
            "today" -> EarningsTracker.getTodayRides(this)
            "week"  -> EarningsTracker.getThisWeekRides(this)
            else    -> EarningsTracker.getAllRides(this)
        }

        val summary = EarningsTracker.summary(rides)
        val fare    = summary.totalFare
        val km      = summary.totalKm
        val minutes = summary.totalMinutes
        // Both averages guard against dividing by zero: 50 lei over 10 km gives 5.0, while a zero
        // total gives 0.0. With no rides the two fields show "—" instead of 0.00.
        val avgKm   = if (km > 0) fare / km else 0.0
        val avgMin  = if (minutes > 0) fare / minutes else 0.0

        // String.format uses the default locale, so the decimal separator may be a comma.
        findViewById<TextView>(R.id.tvTotalFare).text  = String.format("%.2f lei", fare)
        findViewById<TextView>(R.id.tvTotalRides).text = rides.size.toString()
        findViewById<TextView>(R.id.tvTotalKm).text    = String.format("%.1f km", km)
        findViewById<TextView>(R.id.tvTotalTime).text  = EarningsTracker.formatTime(minutes)
        findViewById<TextView>(R.id.tvAvgKm).text      = if (rides.isNotEmpty()) String.format("%.2f", avgKm) else "—"
        findViewById<TextView>(R.id.tvAvgMin).text     = if (rides.isNotEmpty()) String.format("%.2f", avgMin) else "—"

        val llRides = findViewById<LinearLayout>(R.id.llRidesList)
        // Cleared before each rebuild so reloads don't stack duplicate rows.
        llRides.removeAllViews()

        if (rides.isEmpty()) {
            val tvEmpty = TextView(this).apply {
                text = "Nu există curse înregistrate"
                setTextColor(0xFF8A95A8.toInt())
                textSize = 14f
                setPadding(0, 16, 0, 16)
            }
            llRides.addView(tvEmpty)
            // Nothing to inflate, so the per-ride loop is skipped.
            return
        }

        // One formatter serves every row; it uses the default locale and time zone.
        val sdf = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())

        // Rows come out newest first, because getAllRides sorts by timestamp descending and the
        // filters keep that order.
        rides.forEach { ride ->
            val item = LayoutInflater.from(this).inflate(R.layout.item_ride, llRides, false)

            item.findViewById<TextView>(R.id.tvRideTime).text  = sdf.format(Date(ride.timestamp))
            item.findViewById<TextView>(R.id.tvRideFare).text  = String.format("%.2f lei", ride.fare)
            item.findViewById<TextView>(R.id.tvRideKm).text    = String.format("%.1f km • %s", ride.km, EarningsTracker.formatTime(ride.minutes))
            item.findViewById<TextView>(R.id.tvRideRoute).text = "${ride.pickup} → ${ride.dropoff}"

            // Per-ride lei per km, 0.0 when km is 0, which puts such rides in the lowest band. For
            // example, 18 lei over 4 km gives 4.50 and the first color, 12 lei over 4 km gives
            // 3.00 and the second, and 10 lei over 5 km gives 2.00 and the third.
            val rideRatio = if (ride.km > 0) ride.fare / ride.km else 0.0
            item.findViewById<TextView>(R.id.tvRideRatio).apply {
                text = String.format("%.2f lei/km", rideRatio)
                setTextColor(when {
                    rideRatio >= 4.5 -> 0xFF34D186.toInt()
                    rideRatio >= 3.0 -> 0xFFF0A500.toInt()
                    else             -> 0xFFE84040.toInt()
                })
            }

            // Long press to delete
            item.setOnLongClickListener {
                // Deletion is keyed by timestamp, so any stored ride with the same timestamp goes
                // too; loadData then redraws the whole screen.
                AlertDialog.Builder(this)
                    .setTitle("Șterge cursa")
                    .setMessage("Vrei să ștergi această cursă din istoric?")
                    .setPositiveButton("Șterge") { _, _ ->
                        EarningsTracker.deleteRide(this, ride.timestamp)
                        loadData()
                    }
                    .setNegativeButton("Anulează", null)
                    .show()
                // Returning true marks the long click as consumed, so no normal click follows it.
                true
            }

            // The row was inflated without attaching it to llRides, so it is added here.
            llRides.addView(item)
        }
    }
}
