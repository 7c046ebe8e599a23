package co.milatro.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File
import java.net.InetAddress

/**
 * Part of the host's stand-in: on the JVM, VpnService.Builder's String overloads call libcore's
 * InetAddress.parseNumericAddress, which is missing. These parse the address and call the
 * InetAddress overloads, as Android does. establish gives an interface, here /dev/null, only once
 * the user has allowed the app's VPN, as Android does. Registered for every run in
 * robolectric.properties.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun establish(): ParcelFileDescriptor? =
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) null
        else ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
}
