/*
 * Checks the socket adapter layer with a hand-made SSLSocket, so no real handshake or provider is
 * involved. DelegatingSocketAdapter asks its factory whether a socket matches and only then
 * creates a delegate, which it keeps for later calls. The tests run it once with the Conscrypt
 * factory on a non-Conscrypt socket, and once with a factory that counts creations.
 */
package tls

import javax.net.ssl.HandshakeCompletedListener
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SocketAdapterTest {

    /** A plain SSLSocket of no provider: never a Conscrypt one, on any machine. */
    private fun jdkSocket(): SSLSocket = object : SSLSocket() {
        // Mutable so that any call to setEnabledProtocols would show up in getEnabledProtocols;
        // every other member gives a fixed answer.
        private var protocols = arrayOf("TLSv1.3")
        override fun getSupportedCipherSuites() = emptyArray<String>()
        override fun getEnabledCipherSuites() = emptyArray<String>()
        override fun setEnabledCipherSuites(suites: Array<String>) {}
        override fun getSupportedProtocols() = protocols
        override fun getEnabledProtocols() = protocols
        override fun setEnabledProtocols(p: Array<String>) { protocols = p }
        override fun getSession(): SSLSession? = null
        override fun addHandshakeCompletedListener(l: HandshakeCompletedListener) {}
        override fun removeHandshakeCompletedListener(l: HandshakeCompletedListener) {}
        override fun startHandshake() {}
        override fun setUseClientMode(mode: Boolean) {}
        override fun getUseClientMode() = true
        override fun setNeedClientAuth(need: Boolean) {}
        override fun getNeedClientAuth() = false
        override fun setWantClientAuth(want: Boolean) {}
        override fun getWantClientAuth() = false
        override fun setEnableSessionCreation(flag: Boolean) {}
        override fun getEnableSessionCreation() = true
    }

    @Test
    fun conscryptAdapterLeavesOtherSocketsAlone() {
        val adapter = DelegatingSocketAdapter(ConscryptSocketAdapter.FACTORY)
        val socket = jdkSocket()
        val before = socket.enabledProtocols.toList()
        assertFalse(adapter.matchesSocket(socket))
        // configureTls on a socket the factory does not match must leave it untouched, so the
        // enabled protocols stay ["TLSv1.3"].
        adapter.configureTls(socket, "example.test", listOf(okhttp3.Protocol.HTTP_2))
        assertNull(adapter.getSelectedProtocol(socket))
        assertEquals(before, socket.enabledProtocols.toList())
        // Passes only if the Conscrypt on the test classpath reports a version of at least 2.1.0;
        // the 99.0.0 check shows the comparison can also come out false.
        assertTrue(ConscryptSocketAdapter.isAtLeastVersion(2, 1, 0))
        assertFalse(ConscryptSocketAdapter.isAtLeastVersion(99, 0, 0))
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
            // Matches only by identity with first, so other can never trigger creation on its own.
            override fun matchesSocket(sslSocket: SSLSocket) = sslSocket === first
            override fun createSocketAdapter(sslSocket: SSLSocket): SocketAdapter { created++; return delegate }
        })
        val other = jdkSocket()
        // Before first is seen no delegate exists, so other gets null and created stays 0.
        assertNull(adapter.getSelectedProtocol(other))
        assertEquals("h2", adapter.getSelectedProtocol(first))
        // The delegate created for first is kept, and because it matches every socket it now
        // answers for other too; created stays 1.
        assertEquals("h2", adapter.getSelectedProtocol(other))
        assertEquals(1, created)
    }
}
