/*
 * Checks that SplashActivity types its tagline and then hands over to LoginActivity, with the
 * clock driven by runClockUntil. It also checks that pressing back during the splash keeps any
 * activity from starting.
 */
package co.milatro.vpn

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun typesTaglineThenOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val tagline = splash.findViewById<TextView>(R.id.splash_tagline)
        // The tagline appears over time, so the clock runs until the full text shows.
        runClockUntil { tagline.text.toString() == "SECURE · CONNECT · EVOLVE" }
        assertEquals("SECURE · CONNECT · EVOLVE", tagline.text.toString())
        // Finishing marks the later hand-off to login.
        runClockUntil { splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun backDuringSplashOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // After back and teardown, 10 s of idle clock outlasts any pending delay, so a null next
        // activity shows the start was cancelled.
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }
}
