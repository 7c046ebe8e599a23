package co.milatro.vpn

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun typesTaglineThenOpensLogin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val tagline = splash.findViewById<TextView>(R.id.splash_tagline)
        runClockUntil { tagline.text.toString() == "SECURE · CONNECT · EVOLVE" }
        assertEquals("SECURE · CONNECT · EVOLVE", tagline.text.toString())
        runClockUntil { splash.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
    }
}
