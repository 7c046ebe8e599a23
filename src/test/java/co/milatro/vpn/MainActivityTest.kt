/*
 * Exercises MainActivity's connect, server switch, disconnect and sign-out flows through its
 * buttons, status text, padlock and background. open stores an access code and builds the
 * activity, and the app then fetches that code's config for the chosen server: NOPLAN has none,
 * BROKEN gets an unparseable one, and UKONLY has only UK. connect taps the button, waits for the
 * consent request and answers it. The assert helpers run the clock until the expected text or
 * drawable appears, because the work finishes on other threads.
 */
package co.milatro.vpn

import android.animation.AnimationHandler
import android.app.Activity
import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.util.concurrent.TimeUnit

/** The main screen's jobs begin behind the licence check: each test stores an access code first. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("milatro", Context.MODE_PRIVATE)
    /**
     * Set by open, which every test calls before it touches main or the helpers.
     */
    private lateinit var screen: ActivityController<MainActivity>
    private val main get() = screen.get()

    private fun open(code: String) {
        prefs.edit().putString("access_code", code).commit()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = main.findViewById<Button>(id).performClick()
    private fun tint(id: Int) = main.findViewById<Button>(id).backgroundTintList?.defaultColor
    private val background get() = main.findViewById<PcbBackgroundView>(R.id.pcb_background)

    private fun assertStatus(expected: String) {
        // Waits first and then asserts, so a timeout fails with the last status seen.
        runClockUntil { text(R.id.tv_status) == expected }
        assertEquals(expected, text(R.id.tv_status))
    }

    private fun assertPadlock(drawable: Int) {
        // createdFromResId is the resource id that Robolectric recorded for the drawable, so it
        // can be compared with R.drawable ids.
        val padlock = { shadowOf(main.findViewById<ImageView>(R.id.padlock_icon).drawable).createdFromResId }
        runClockUntil { padlock() == drawable }
        assertEquals(drawable, padlock())
    }

    /** Taps CONNECT and answers the VPN consent screen. */
    private fun connect(resultCode: Int = Activity.RESULT_OK) {
        click(R.id.btn_connect)
        assertStatus("Status: Requesting permission...")
        // Only an accepted consent makes prepare return null, which establish needs before it
        // gives an interface.
        if (resultCode == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null)
        // Hands the consent intent that the activity started back to it as a result, as the system
        // does when the consent screen closes.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, resultCode, null)
    }

    @Test
    fun connectAsksConsentThenBringsTunnelUp() {
        open("DEMO1234")
        connect()
        assertStatus("Status: Connected · UK")
        assertEquals("DISCONNECT", text(R.id.btn_connect))
        assertPadlock(R.drawable.ic_padlock_locked)
        assertTrue(background.isConnected)
    }

    @Test
    fun refusedConsentIsPermissionDenied() {
        open("DEMO1234")
        connect(Activity.RESULT_CANCELED)
        assertStatus("Status: Permission denied")
        assertEquals("CONNECT", text(R.id.btn_connect))
    }

    @Test
    fun missingOrBrokenConfigIsAnError() {
        open("NOPLAN")
        click(R.id.btn_connect)
        // NOPLAN has no UK config, so the fetch fails before any parse.
        assertStatus("Status: Error: Config not found for UK — check your subscription")

        // The path is relative to the working directory, the project root, and configs are read
        // from stubs/configs/CODE/SERVER.conf.
        val broken = File("stubs/configs/BROKEN/uk.conf")
        broken.parentFile.mkdirs()
        broken.writeText("not a config\n")
        try {
            open("BROKEN")
            click(R.id.btn_connect)
            // The first line lies outside any section, so Config.parse stops there, and its
            // message follows "Error: ".
            assertStatus("Status: Error: Line 1 is outside [Interface] and [Peer]")
        } finally {
            broken.parentFile.deleteRecursively()
        }
    }

    @Test
    fun choosingAServerReconnectsWithItsConfig() {
        open("UKONLY")
        click(R.id.btn_us)
        assertEquals("Server: US", text(R.id.tv_server))
        // The chosen server's button takes 0xFF00FF41 and the other takes 0xFF0D2B0D; toInt turns
        // these Long literals into the Int that defaultColor gives.
        assertEquals(0xFF00FF41.toInt(), tint(R.id.btn_us))
        assertEquals(0xFF0D2B0D.toInt(), tint(R.id.btn_uk))
        click(R.id.btn_uk)
        connect()
        assertStatus("Status: Connected · UK")

        click(R.id.btn_uk)
        // Tapping the server already in use leaves the status unchanged after a second of clock,
        // which shows that no reconnect starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals("Status: Connected · UK", text(R.id.tv_status))

        // UKONLY has no US config, so the error shows that the new server's config was fetched.
        click(R.id.btn_us)
        assertStatus("Status: Switching to US...")
        assertStatus("Status: Error: Config not found for US — check your subscription")
    }

    @Test
    fun closingWhileConnectedStopsThePulse() {
        open("DEMO1234")
        background.isConnected = true
        screen.pause().stop().destroy()
        // Zero animators left means that the pulse started by isConnected ended with the activity.
        assertEquals(0, AnimationHandler.getAnimationCount())
    }

    @Test
    fun disconnectTakesTheTunnelDown() {
        open("DEMO1234")
        connect()
        assertStatus("Status: Connected · UK")
        click(R.id.btn_connect)
        assertStatus("Status: Disconnected")
        assertEquals("CONNECT", text(R.id.btn_connect))
        assertPadlock(R.drawable.ic_padlock_open)
        assertFalse(background.isConnected)
    }

    @Test
    fun signOutForgetsTheCode() {
        open("DEMO1234")
        click(R.id.btn_sign_out)
        assertFalse(prefs.contains("access_code"))
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }
}
