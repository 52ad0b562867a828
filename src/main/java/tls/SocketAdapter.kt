/*
 * Defines per-provider TLS hooks: implementors decide which sockets they handle, configure them
 * and report the negotiated protocol. Factory-level trust-manager lookup and matching default to
 * null and false.
 */
package tls

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Access to platform-specific mechanisms for SSL socket configuration.
 */
interface SocketAdapter {
    
    fun trustManager(sslSocketFactory: SSLSocketFactory): X509TrustManager? = null

    fun matchesSocketFactory(sslSocketFactory: SSLSocketFactory): Boolean = false

    fun matchesSocket(sslSocket: SSLSocket): Boolean

    fun getSelectedProtocol(sslSocket: SSLSocket): String?

    fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<*>)


    fun isSupported(): Boolean
}
