/*
 * Starts CipherVpnService through Robolectric with a connect intent that carries server and
 * credentials. It then calls onStartCommand directly on the same instance, first with a disconnect
 * intent and then with a null intent, and checks the return code and the shared isConnected flag
 * after each call. The steps must stay in this order, since each one asserts on the state the step
 * before left.
 */
package co.milatro.vpn

import android.app.Service
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class CipherVpnServiceTest {
    @Test
    fun connectDisconnectAndRestartActions() {
        CipherVpnService.isConnected = false
        // A null prepare result means consent is given, which ShadowVpnServiceBuilder.establish
        // needs before it hands out an interface.
        ShadowVpnService.setPrepareResult(null)
        val connect = Intent(CipherVpnService.ACTION_CONNECT)
            .putExtra(CipherVpnService.EXTRA_SERVER, "relay2.example")
            .putExtra(CipherVpnService.EXTRA_USERNAME, "user")
            .putExtra(CipherVpnService.EXTRA_PASSWORD, "secret")
        val service = Robolectric.buildService(CipherVpnService::class.java, connect).create().startCommand(0, 1).get()
        assertTrue(CipherVpnService.isConnected)

        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent(CipherVpnService.ACTION_DISCONNECT), 0, 2))
        assertFalse(CipherVpnService.isConnected)
        assertTrue(shadowOf(service).isStoppedBySelf)

        // The system restarts a sticky service with a null intent.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 3))
        assertTrue(CipherVpnService.isConnected)
    }
}
