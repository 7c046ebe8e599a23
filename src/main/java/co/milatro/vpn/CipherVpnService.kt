/*
 * Runs an Android VPN service that builds a tunnel interface routing all IPv4 traffic when it
 * receives a start intent. A disconnect intent, or destruction of the service, closes that
 * interface and stops the service. The outcome is published through a flag shared across the whole
 * process.
 */
package co.milatro.vpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor

class CipherVpnService : VpnService() {
    private var vpnInterface: ParcelFileDescriptor? = null
    private var isRunning = false

    companion object {
        /**
         * Kept in the companion, so it is shared process-wide and readable without a service
         * instance; it is set true only after establish succeeds, and cleared on failure or
         * disconnect.
         */
        var isConnected = false
        const val ACTION_CONNECT = "co.milatro.vpn.CONNECT"
        const val ACTION_DISCONNECT = "co.milatro.vpn.DISCONNECT"
        const val EXTRA_SERVER = "server"
        const val EXTRA_USERNAME = "username"
        const val EXTRA_PASSWORD = "password"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, including a null intent from a sticky restart, counts as a connect; in
        // that case the server falls back to the default and both credentials become empty
        // strings.
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                disconnect()
                return START_NOT_STICKY
            }
            else -> {
                val server = intent?.getStringExtra(EXTRA_SERVER) ?: "relay1.example"
                val username = intent?.getStringExtra(EXTRA_USERNAME) ?: ""
                val password = intent?.getStringExtra(EXTRA_PASSWORD) ?: ""
                connect(server, username, password)
                return START_STICKY
            }
        }
    }

    private fun connect(server: String, username: String, password: String) {
        try {
            val builder = Builder()
            builder.setMtu(1400)
            builder.addAddress("10.10.10.2", 24)
            builder.addDnsServer("8.8.8.8")
            builder.addDnsServer("8.8.4.4")
            // A zero-length prefix matches every IPv4 destination, so all such traffic enters the
            // tunnel.
            builder.addRoute("0.0.0.0", 0)
            builder.setSession("MilaTro VPN")
            // Closing the previous interface first means a repeated connect intent does not leave
            // an earlier descriptor open.
            vpnInterface?.close()
            // establish returns null when VPN consent is missing; the throw routes that case into
            // the catch, which clears the flag and stops the service.
            vpnInterface = builder.establish() ?: throw IllegalStateException("VPN permission not granted")
            isRunning = true
            isConnected = true
        } catch (e: Exception) {
            isConnected = false
            stopSelf()
        }
    }

    private fun disconnect() {
        isRunning = false
        isConnected = false
        vpnInterface?.close()
        // Nulling the field makes a later call, such as the one from onDestroy, skip the close.
        vpnInterface = null
        stopSelf()
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }
}
