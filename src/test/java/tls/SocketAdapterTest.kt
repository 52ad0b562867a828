package tls

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Plain JVM: the JDK's own TLS provider, so no socket here is a Conscrypt one. */
class SocketAdapterTest {

    // Named, since Robolectric, run earlier in the same JVM, may have made Conscrypt the default.
    private fun jdkSocket() = SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, null, null) }
        .socketFactory.createSocket() as SSLSocket

    @Test
    fun conscryptAdapterLeavesOtherSocketsAlone() {
        val adapter = DelegatingSocketAdapter(ConscryptPlatform.FACTORY)
        val socket = jdkSocket()
        val before = socket.sslParameters.applicationProtocols.toList()
        assertFalse(adapter.matchesSocket(socket))
        adapter.configureTls(socket, "example.test", listOf(okhttp3.Protocol.HTTP_2))
        assertNull(adapter.getSelectedProtocol(socket))
        assertEquals(before, socket.sslParameters.applicationProtocols.toList())
        assertTrue(ConscryptPlatform.isAtLeastVersion(2, 1, 0))
        assertFalse(ConscryptPlatform.isAtLeastVersion(99, 0, 0))
    }

    @Test
    fun delegatingAdapterCreatesOneDelegateOnFirstMatch() {
        var created = 0
        val first = jdkSocket()
        val delegate = object : SocketAdapter {
            override fun matchesSocket(sslSocket: SSLSocket) = true
            override fun getSelectedProtocol(sslSocket: SSLSocket) = "h2"
            override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<*>) {}
            override fun isSupported() = true
        }
        val adapter = DelegatingSocketAdapter(object : DelegatingSocketAdapter.SocketAdapterFactory {
            override fun matchesSocket(sslSocket: SSLSocket) = sslSocket === first
            override fun createSocketAdapter(sslSocket: SSLSocket): SocketAdapter { created++; return delegate }
        })
        val other = jdkSocket()
        assertNull(adapter.getSelectedProtocol(other))
        assertEquals("h2", adapter.getSelectedProtocol(first))
        assertEquals("h2", adapter.getSelectedProtocol(other))
        assertEquals(1, created)
    }
}
