/*
 * Runs OverlayService against a local HTTP server from DirectionsStub, which listens on a free
 * loopback port set as the directions URL before each test. It reads the attached windows through
 * Robolectric's window-manager shadow. The end-to-end cases feed in the intents
 * BoltAccessibilityService starts, then wait for the worker thread's ride to reach
 * EarningsTracker.
 */
package com.galbelia.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.DirectionsStub

@RunWith(RobolectricTestRunner::class)
class OverlayServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    private val stub = DirectionsStub.start()
    private val service = Robolectric.buildService(OverlayService::class.java).create().get()

    @Before
    fun pointAtStub() {
        // RouteLookup prefers this setting over R.string.directions_url, so lookups reach the
        // local server.
        context.getSharedPreferences(RouteLookup.SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(RouteLookup.KEY_URL, "http://127.0.0.1:${stub.address.port}/maps/api/directions/json").commit()
    }

    @After
    fun stopStub() = stub.stop(0)

    private fun overlays() =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

    private fun send(intent: Intent) = service.onStartCommand(intent, 0, 1)

    /** Hands over the accessibility service's intents and waits for the ride to be recorded. */
    private fun deliver(texts: List<String>): EarningsTracker.Ride {
        val bolt = Robolectric.buildService(BoltAccessibilityService::class.java).create().get()
        shadowOf(bolt).setRootInActiveWindow(BoltAccessibilityServiceTest.screen(texts))
        BoltAccessibilityServiceTest.intentsFor(bolt, BoltAccessibilityServiceTest.DRIVER_APP).forEach(::send)
        // Up to 100 rounds of 50 ms: each idle runs any main-thread post from update, then the
        // store is checked for the first ride.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            EarningsTracker.getAllRides(context).firstOrNull()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no ride recorded")
    }

    @Test
    fun showAddsOneOverlayAndHideRemovesIt() {
        send(Intent(context, OverlayService::class.java).setAction("SHOW"))
        send(Intent(context, OverlayService::class.java).setAction("SHOW"))
        // The second SHOW is ignored, leaving one window.
        assertEquals(1, overlays().size)
        val type = (overlays()[0].layoutParams as WindowManager.LayoutParams).type
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, type)
        send(Intent(context, OverlayService::class.java).setAction("HIDE"))
        assertEquals(0, overlays().size)
    }

    @Test
    fun updateShowsRouteFiguresAndRecordsRide() {
        val ride = deliver(BoltAccessibilityServiceTest.OFFER)

        // The server's straight-line distance between the two places is 13.222 km; at 30 km/h that
        // is 1587 s, rounded to 26 min. That gives 25.89/13.222 = 1.96 lei/km and 25.89/26 = 1.00
        // lei/min.
        assertEquals(EarningsTracker.Ride(ride.timestamp, 25.89, 13.222, 26, "Piața Victoriei 1", "Aeroportul Henri Coandă (OTP)"), ride)
        assertEquals("25.89 lei\n13.2 km • 26min\n1.96 lei/km • 1.00 lei/min", (overlays().single() as TextView).text.toString())

        val screen = Robolectric.buildActivity(EarningsActivity::class.java).setup().get()
        val row = screen.findViewById<LinearLayout>(R.id.llRidesList).getChildAt(0)
        assertEquals("13.2 km • 26min", row.findViewById<TextView>(R.id.tvRideKm).text.toString())
    }

    @Test
    fun failedLookupFallsBackToDriverAppKm() {
        // The replaced dropoff matches no place the server knows, so it answers NOT_FOUND and
        // RouteLookup returns null.
        val unknown = BoltAccessibilityServiceTest.OFFER.dropLast(1) + "Strada Necunoscută 3"
        val ride = deliver(unknown)
        assertEquals(8.4, ride.km, 0.0)
        assertEquals(0, ride.minutes)
        assertTrue((overlays().single() as TextView).text.contains("8.4 km • 0min"))

        // With the server down the request fails and the same fallback applies; clearing first
        // makes deliver return the new ride, not the earlier one.
        stub.stop(0)
        EarningsTracker.clearAll(context)
        assertEquals(8.4 to 0, deliver(BoltAccessibilityServiceTest.OFFER).let { it.km to it.minutes })
    }
}
