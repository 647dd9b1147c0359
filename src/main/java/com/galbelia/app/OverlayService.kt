/*
 * Receives start intents from the accessibility service and keeps one overlay TextView in step
 * with them. update parses the extras, runs the blocking route lookup on a new thread, then posts
 * to the main thread to fill in the text and save the ride. The overlay field is shared by show,
 * hide and that posted block, so figures appear only after a SHOW, while the ride is saved either
 * way.
 */
package com.galbelia.app

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView

/**
 * Handles the actions BoltAccessibilityService sends: "SHOW" adds one overlay window over other
 * apps, "HIDE" removes it, "UPDATE" looks up the offer's route, shows its figures and records the ride.
 */
class OverlayService : Service() {

    /**
     * Non-null exactly while the window is attached; show and hide both check it, so a repeated
     * SHOW or HIDE does nothing.
     */
    private var overlay: TextView? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "SHOW"   -> show()
            "HIDE"   -> hide()
            "UPDATE" -> update(intent)
        }
        // The system won't recreate the service just to redeliver an action lost when it was
        // killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        hide()
        super.onDestroy()
    }

    private fun show() {
        if (overlay != null) return
        val view = TextView(this).apply {
            setBackgroundColor(0xE60F1117.toInt())
            setTextColor(0xFFFFFFFF.toInt())
            textSize = 14f
            setPadding(24, 16, 24, 16)
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP or Gravity.START }
        getSystemService(WindowManager::class.java).addView(view, params)
        overlay = view
    }

    private fun hide() {
        overlay?.let { getSystemService(WindowManager::class.java).removeView(it) }
        overlay = null
    }

    private fun update(intent: Intent) {
        // A missing pickup or dropoff, or a fare that doesn't parse, drops the update; a missing
        // or bad bolt_km becomes 0.0 instead.
        val pickup  = intent.getStringExtra("pickup") ?: return
        val dropoff = intent.getStringExtra("dropoff") ?: return
        val fare    = intent.getStringExtra("fare")?.toDoubleOrNull() ?: return
        val boltKm  = intent.getStringExtra("bolt_km")?.toDoubleOrNull() ?: 0.0

        // Runs off the main thread because RouteLookup.find blocks on the network.
        Thread {
            val route = RouteLookup.find(this, AddressResolver.resolve(pickup), AddressResolver.resolve(dropoff))
            // A failed lookup falls back to the driver app's km, with no time.
            val km      = route?.km ?: boltKm
            val minutes = route?.minutes ?: 0
            mainHandler.post {
                // Example: 25.89 lei over 13.222 km and 26 min gives 1.96 lei/km and 1.00 lei/min;
                // zero km or zero minutes shows 0.00 rather than dividing.
                val perKm  = if (km > 0) fare / km else 0.0
                val perMin = if (minutes > 0) fare / minutes else 0.0
                overlay?.text = String.format(
                    "%.2f lei\n%.1f km • %s\n%.2f lei/km • %.2f lei/min",
                    fare, km, EarningsTracker.formatTime(minutes), perKm, perMin
                )
                EarningsTracker.saveRide(this, fare, km, minutes, pickup, dropoff)
            }
        }.start()
    }
}
