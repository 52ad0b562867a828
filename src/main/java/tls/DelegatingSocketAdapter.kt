/*
 * Wraps a SocketAdapterFactory so the real adapter is created only when the first socket the
 * factory accepts arrives. Until then, protocol queries return null and configureTls does nothing.
 * After that, the cached adapter serves all later calls.
 */
package tls

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class DelegatingSocketAdapter(private val socketAdapterFactory: SocketAdapterFactory) : SocketAdapter {

    private var delegate: SocketAdapter? = null

    override fun matchesSocket(sslSocket: SSLSocket): Boolean = socketAdapterFactory.matchesSocket(sslSocket)

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? =
        getDelegate(sslSocket)?.getSelectedProtocol(sslSocket)

    override fun trustManager(sslSocketFactory: SSLSocketFactory): X509TrustManager? = super.trustManager(sslSocketFactory)

    override fun matchesSocketFactory(sslSocketFactory: SSLSocketFactory): Boolean = super.matchesSocketFactory(sslSocketFactory)

    override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<*>) {
        getDelegate(sslSocket)?.configureTls(sslSocket, hostname, protocols)
    }

    /**
     * Synchronized so that concurrent first calls create at most one delegate. Once set, the
     * delegate is returned for every socket without asking the factory again.
     */
    @Synchronized
    private fun getDelegate(socket: SSLSocket): SocketAdapter? {
        if (delegate == null && socketAdapterFactory.matchesSocket(socket)) {
            delegate = socketAdapterFactory.createSocketAdapter(socket)
        }
        return delegate
    }

    override fun isSupported(): Boolean = true


    interface SocketAdapterFactory {

        fun matchesSocket(sslSocket: SSLSocket): Boolean

        fun createSocketAdapter(sslSocket: SSLSocket): SocketAdapter
    }
}
