/*
 * Checks LoginActivity's access-code form for four cases: empty input, a refused code, an
 * unreachable server and a stored code. A JVM-wide ResponseCache records each request the app
 * makes; it is set before every test and cleared after, so a test can assert which URL was
 * requested or that none was. submit builds the activity, types a code and taps activate, and
 * errorAfterReply waits for the button to come back before it reads the error.
 */
package co.milatro.vpn

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.ResponseCache
import java.net.ServerSocket
import java.net.URI
import java.net.URLConnection
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Copy-on-write, because the hook runs on the thread that opens the connection while the test
     * reads the list on its own thread.
     */
    private val requested = CopyOnWriteArrayList<URI>()
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("milatro", Context.MODE_PRIVATE)

    @Before
    fun recordRequests() {
        // HttpURLConnection asks the response cache first, which shows each URL the app requests.
        ResponseCache.setDefault(object : ResponseCache() {
            override fun get(uri: URI, method: String, headers: Map<String, List<String>>): CacheResponse? {
                requested += uri
                // Returning no cached answer lets the request still go to the network.
                return null
            }
            override fun put(uri: URI, connection: URLConnection): CacheRequest? = null
        })
    }

    /**
     * Cleared after each test, since the default cache is shared by the whole JVM.
     */
    @After
    fun stopRecording() = ResponseCache.setDefault(null)

    private fun submit(code: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_access_code).setText(code)
        login.findViewById<Button>(R.id.btn_activate).performClick()
        return login
    }

    private fun LoginActivity.errorAfterReply(): String {
        val error = findViewById<TextView>(R.id.tv_error)
        // Activate stays disabled while a check is pending, so its return marks the reply; if it
        // does not return within 30 s, the text is read as it stands.
        runClockUntil { findViewById<Button>(R.id.btn_activate).isEnabled }
        return error.text.toString()
    }

    @Test
    fun emptyFieldSendsNothing() {
        // Blanks count as empty, so the error shows and nothing is sent.
        val login = submit("   ")
        assertEquals("Please enter your access code", login.findViewById<TextView>(R.id.tv_error).text.toString())
        assertTrue(login.findViewById<Button>(R.id.btn_activate).isEnabled)
        assertTrue(requested.isEmpty())
    }

    @Test
    fun codeIsTrimmedUppercasedAndRefused() {
        val login = submit(" ab12 ")
        assertFalse(login.findViewById<Button>(R.id.btn_activate).isEnabled)
        assertEquals("Invalid access code — please try again", login.errorAfterReply())
        // " ab12 " reaches the server as AB12 in the path, followed by the uk server.
        assertEquals(listOf(URI("https://activation.example/get/AB12/uk")), requested)
        // A refused code is not saved, or the next launch would skip the form.
        assertFalse(prefs.contains("access_code"))
        assertFalse(login.isFinishing)
    }

    @Test
    fun unreachableServerIsAConnectionError() {
        // Port 0 picks a free port, and closing it at once leaves nothing listening, so a connect
        // there is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val proxyPort = System.getProperty("https.proxyPort")
        System.setProperty("https.proxyPort", closedPort.toString())
        try {
            assertEquals("Connection error — check your internet", submit("AB12").errorAfterReply())
        } finally {
            System.setProperty("https.proxyPort", proxyPort)
        }
    }

    @Test
    fun storedCodeOpensMainAtOnce() {
        prefs.edit().putString("access_code", "DEMO1234").commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With a stored code, setup itself starts MainActivity and finishes the login screen.
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(login.isFinishing)
    }
}
