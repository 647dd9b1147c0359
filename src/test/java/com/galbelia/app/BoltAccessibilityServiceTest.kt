/*
 * Drives BoltAccessibilityService end to end under Robolectric: a built node tree of offer texts,
 * one window-state event, then the queue of started intents. OverlayServiceTest reuses the
 * companion helpers and forwards these same intents to OverlayService. OFFER and the expected
 * extras therefore tie both tests to one screen layout.
 */
package com.galbelia.app

import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Feeds the service a driver-app screen of texts, as the system would, and reads what it starts. */
@RunWith(RobolectricTestRunner::class)
class BoltAccessibilityServiceTest {

    companion object {
        const val DRIVER_APP = "ee.mtakso.driver"
        /**
         * From this screen, UPDATE is expected to carry "25,89 lei" as fare 25.89, 8.4 from the
         * distance line, and the last two lines as pickup and dropoff.
         */
        val OFFER = listOf(
            "Acceptă", "25,89 lei", "Ion • 4.9 ★", "12 min • 8.4 km",
            "Piața Victoriei 1", "Aeroportul Henri Coandă (OTP)"
        )

        fun screen(texts: List<String>): AccessibilityNodeInfo {
            // Children sit flat under one root; no nesting is modelled.
            val root = AccessibilityNodeInfo.obtain().apply { packageName = DRIVER_APP }
            texts.forEach { t ->
                shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { packageName = DRIVER_APP; text = t })
            }
            return root
        }

        fun windowEvent(pkg: String) = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg
        }

        /** Runs the service on the screen and returns the intents it started, in order. */
        fun intentsFor(service: BoltAccessibilityService, pkg: String): List<Intent> {
            service.onAccessibilityEvent(windowEvent(pkg))
            val app = shadowOf(RuntimeEnvironment.getApplication())
            // nextStartedService hands back and removes the oldest started intent, so the sequence
            // drains the queue and stops at null; a later call sees only new starts.
            return generateSequence { app.nextStartedService }.toList()
        }
    }

    private fun service(texts: List<String>) =
        Robolectric.buildService(BoltAccessibilityService::class.java).create().get().also {
            shadowOf(it).setRootInActiveWindow(screen(texts))
        }

    @Test
    fun showsReadsOfferOnceAndHides() {
        val service = service(OFFER)

        val first = intentsFor(service, DRIVER_APP)
        assertEquals(listOf("SHOW", "UPDATE"), first.map { it.action })
        assertEquals(OverlayService::class.java.name, first[1].component!!.className)
        val update = first[1]
        assertEquals("25.89", update.getStringExtra("fare"))
        assertEquals("Piața Victoriei 1", update.getStringExtra("pickup"))
        assertEquals("Aeroportul Henri Coandă (OTP)", update.getStringExtra("dropoff"))
        assertEquals("8.4", update.getStringExtra("bolt_km"))

        // The same offer seen again starts nothing, and a window from another package brings only
        // HIDE.
        assertEquals(emptyList<String>(), intentsFor(service, DRIVER_APP).map { it.action })
        assertEquals(listOf("HIDE"), intentsFor(service, "com.android.launcher").map { it.action })
    }

    @Test
    fun skipsOfferWithStops() {
        // A stops line inserted before the dropoff still gives SHOW but no UPDATE.
        val service = service(OFFER.take(5) + "1 oprire" + OFFER.last())
        assertEquals(listOf("SHOW"), intentsFor(service, DRIVER_APP).map { it.action })
    }

    @Test
    fun secondDistanceLineIsTakenBesideCurrentDropoff() {
        // The current trip's block comes first; its 1.0 km line and its address must be passed
        // over in favour of the offer's.
        val service = service(listOf("Current dropoff", "3 min • 1.0 km", "Strada Veche 2") + OFFER)
        val update = intentsFor(service, DRIVER_APP).single { it.action == "UPDATE" }
        assertEquals("Piața Victoriei 1", update.getStringExtra("pickup"))
        assertEquals("8.4", update.getStringExtra("bolt_km"))
    }

    @Test
    fun streetsHoldingShortSkipWordsStayAddresses() {
        // Full street lines are expected as pickup and dropoff whatever words they contain.
        val service = service(OFFER.take(4) + "Strada Petru Rareș 5" + "Strada Satelitului 3")
        val update = intentsFor(service, DRIVER_APP).single { it.action == "UPDATE" }
        assertEquals("Strada Petru Rareș 5", update.getStringExtra("pickup"))
        assertEquals("Strada Satelitului 3", update.getStringExtra("dropoff"))
    }
}
