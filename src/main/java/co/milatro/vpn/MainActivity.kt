/*
 * Drives one WireGuard tunnel through GoBackend. The user picks a server code, and the app fetches
 * that server's config over HTTPS using the stored access code, parses it, and brings the tunnel
 * up or down. Network and backend calls run on plain background threads, while every view change
 * goes back through runOnUiThread and the animation helpers. isConnected, selectedServer and
 * tunnel are the shared state, and setConnected and setDisconnected are the only places
 * isConnected changes. On first use the VPN permission dialog interrupts connectInternal, and
 * onActivityResult runs it again once permission is granted.
 */
package co.milatro.vpn

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.view.animation.OvershootInterpolator

import androidx.fragment.app.FragmentActivity

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

import java.io.BufferedReader
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class MainActivity : FragmentActivity() {

    /**
     * Holds the access code under "access_code", which fetchConfig reads and sign-out removes.
     */
    private lateinit var prefs: SharedPreferences
    private lateinit var btnConnect: Button
    private lateinit var btnUk: Button
    private lateinit var btnUs: Button
    private lateinit var btnDe: Button
    private lateinit var tvStatus: TextView
    private lateinit var tvServer: TextView
    private lateinit var btnSignOut: Button
    private lateinit var padlockIcon: ImageView
    private lateinit var pcbBackground: PcbBackgroundView

    /**
     * Decides whether the connect button connects or disconnects, and whether picking a server
     * triggers a reconnect.
     */
    private var isConnected = false
    /**
     * Read by connectInternal at fetch time, so a new selection takes effect on the next connect.
     */
    private var selectedServer = "UK"
    private var backend: GoBackend? = null
    /**
     * Replaced by a fresh object on each connectInternal run; the stop paths pass whichever
     * instance was created last.
     */
    private var tunnel: Tunnel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = getSharedPreferences("milatro", Context.MODE_PRIVATE)

        btnConnect = findViewById(R.id.btn_connect)
        btnUk = findViewById(R.id.btn_uk)
        btnUs = findViewById(R.id.btn_us)
        btnDe = findViewById(R.id.btn_de)
        tvStatus = findViewById(R.id.tv_status)
        tvServer = findViewById(R.id.tv_server)
        btnSignOut = findViewById(R.id.btn_sign_out)
        padlockIcon = findViewById(R.id.padlock_icon)
        pcbBackground = findViewById(R.id.pcb_background)

        // The three buttons share one handler; the name is shown as is and sent in lowercase to
        // the config endpoint.
        btnUk.setOnClickListener { handleServerSelect("UK", btnUk) }
        btnUs.setOnClickListener { handleServerSelect("US", btnUs) }
        btnDe.setOnClickListener { handleServerSelect("DE", btnDe) }
        btnConnect.setOnClickListener {
            if (isConnected) disconnect() else connect()
        }
        // disconnect returns at once, so the activity finishes while the tunnel shutdown thread
        // may still be running.
        btnSignOut.setOnClickListener {
            disconnect()
            prefs.edit().remove("access_code").apply()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        backend = GoBackend(this)
    }

    private fun handleServerSelect(name: String, selectedBtn: Button) {
        // Reselecting the current server does nothing, so no reconnect happens.
        if (selectedServer == name) return
        updateServerButtons(name, selectedBtn)
        selectedServer = name
        tvServer.text = "Server: $name"
        // While connected, a switch brings the tunnel down and reconnects on a worker thread, 500
        // ms after the down call; errors from going down are ignored so the reconnect still runs.
        if (isConnected) {
            animateStatusText("Switching to $name...")
            Thread {
                try { backend?.setState(tunnel!!, Tunnel.State.DOWN, null) } catch (e: Exception) {}
                Thread.sleep(500)
                connectInternal()
            }.start()
        }
    }

    private fun fetchConfig(server: String): String {
        val accessCode = prefs.getString("access_code", "") ?: ""
        // The code is encoded as a single path segment, as at login. The server code is
        // lowercased, e.g. "UK" becomes ".../uk".
        val encodedCode = URLEncoder.encode(accessCode, "UTF-8").replace("+", "%20")
        val url = "https://config.example/get/$encodedCode/${server.lowercase()}"
        // The 8000 ms connect and read timeouts bound both phases, so an unreachable server ends
        // as an error message instead of a stuck thread.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        val code = conn.responseCode
        // Any status other than 200 becomes an exception whose message connectInternal shows in
        // the status line.
        if (code != 200) { conn.disconnect(); throw Exception("Config not found for $server — check your subscription") }
        // Reads the whole body as one string; use closes the reader afterwards.
        return conn.inputStream.bufferedReader().use { it.readText() }
    }

    private fun connect() {
        animateStatusText("Connecting...")
        Thread {
            // Failures of the down call are swallowed so connecting proceeds even when nothing was
            // up, followed by a 300 ms pause.
            try { backend?.setState(tunnel, Tunnel.State.DOWN, null) } catch (e: Exception) {}
            Thread.sleep(300)
            connectInternal()
        }.start()
    }

    /**
     * Runs on a worker thread; any failure in fetching, parsing or setState is caught and shown as
     * "Error: message", leaving isConnected unchanged.
     */
    private fun connectInternal() {
        try {
            runOnUiThread { animateStatusText("Fetching config...") }
            val configText = fetchConfig(selectedServer)
            val config = Config.parse(BufferedReader(StringReader(configText)))
            // The tunnel reports a fixed name and ignores state callbacks, so the UI state comes
            // only from setConnected and setDisconnected.
            tunnel = object : Tunnel {
                override fun getName() = "milatro"
                override fun onStateChange(newState: Tunnel.State) {}
            }
            // prepare returns an intent only while VPN permission is not yet granted; in that case
            // the parsed config is dropped and fetched again after consent.
            val intent = GoBackend.VpnService.prepare(this)
            if (intent != null) {
                runOnUiThread {
                    animateStatusText("Requesting permission...")
                    startActivityForResult(intent, 0)
                }
            } else {
                backend?.setState(tunnel!!, Tunnel.State.UP, config)
                runOnUiThread { setConnected() }
            }
        } catch (e: Exception) {
            runOnUiThread { animateStatusText("Error: ${e.message}") }
        }
    }

    /**
     * The request code is not checked: any OK result starts connectInternal on a new thread, which
     * fetches the config again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            Thread { connectInternal() }.start()
        } else {
            animateStatusText("Permission denied")
        }
    }

    /**
     * Success and failure both end in setDisconnected, so the UI shows disconnected even if the
     * backend call threw.
     */
    private fun disconnect() {
        animateStatusText("Disconnecting...")
        Thread {
            try {
                backend?.setState(tunnel!!, Tunnel.State.DOWN, null)
                runOnUiThread { setDisconnected() }
            } catch (e: Exception) {
                runOnUiThread { setDisconnected() }
            }
        }.start()
    }

    /**
     * Touches views, so it is only called from runOnUiThread blocks.
     */
    private fun setConnected() {
        isConnected = true
        animatePadlockLock()
        pcbBackground.isConnected = true
        animateStatusText("Connected · $selectedServer")
        btnConnect.text = "DISCONNECT"
        btnConnect.backgroundTintList = ColorStateList.valueOf(0xFFFF4444.toInt())
    }

    private fun setDisconnected() {
        isConnected = false
        animatePadlockUnlock()
        pcbBackground.isConnected = false
        animateStatusText("Disconnected")
        btnConnect.text = "CONNECT"
        btnConnect.backgroundTintList = ColorStateList.valueOf(0xFF00FF41.toInt())
    }

    /**
     * Scales up for 150 ms, swaps to the locked icon, overshoots back to normal size over 400 ms,
     * then starts the glow.
     */
    private fun animatePadlockLock() {
        padlockIcon.animate()
            .scaleX(1.2f).scaleY(1.2f)
            .setDuration(150)
            .withEndAction {
                padlockIcon.setImageResource(R.drawable.ic_padlock_locked)
                padlockIcon.animate()
                    .scaleX(1f).scaleY(1f)
                    .setDuration(400)
                    .setInterpolator(OvershootInterpolator(3f))
                    .withEndAction { animatePadlockGlow() }
                    .start()
            }.start()
    }

    /**
     * Squashes the icon for 120 ms, swaps to the open icon, then springs back over 250 ms.
     */
    private fun animatePadlockUnlock() {
        padlockIcon.animate()
            .scaleX(1.1f).scaleY(0.9f)
            .setDuration(120)
            .withEndAction {
                padlockIcon.setImageResource(R.drawable.ic_padlock_open)
                padlockIcon.animate()
                    .scaleX(1f).scaleY(1f)
                    .setDuration(250)
                    .setInterpolator(OvershootInterpolator(2f))
                    .start()
            }.start()
    }

    /**
     * Dims to 0.5 and back twice, 300 ms per step or 1200 ms in all, ending fully opaque.
     */
    private fun animatePadlockGlow() {
        padlockIcon.animate()
            .alpha(0.5f).setDuration(300)
            .withEndAction {
                padlockIcon.animate()
                    .alpha(1f).setDuration(300)
                    .withEndAction {
                        padlockIcon.animate()
                            .alpha(0.5f).setDuration(300)
                            .withEndAction {
                                padlockIcon.animate()
                                    .alpha(1f).setDuration(300)
                                    .start()
                            }.start()
                    }.start()
            }.start()
    }

    /**
     * Fades out over 150 ms, sets the text with a "Status: " prefix only once hidden, then fades
     * back in over 300 ms.
     */
    private fun animateStatusText(newText: String) {
        tvStatus.animate()
            .alpha(0f).setDuration(150)
            .withEndAction {
                tvStatus.text = "Status: $newText"
                tvStatus.animate()
                    .alpha(1f).setDuration(300)
                    .start()
            }.start()
    }

    /**
     * Every button is reset first and then only the chosen one is highlighted, so exactly one
     * appears selected.
     */
    private fun updateServerButtons(name: String, selectedBtn: Button) {
        listOf(btnUk, btnUs, btnDe).forEach {
            it.backgroundTintList = ColorStateList.valueOf(0xFF0D2B0D.toInt())
            it.setTextColor(0xFF00FF41.toInt())
        }
        selectedBtn.backgroundTintList = ColorStateList.valueOf(0xFF00FF41.toInt())
        selectedBtn.setTextColor(0xFF060D06.toInt())
    }
}
