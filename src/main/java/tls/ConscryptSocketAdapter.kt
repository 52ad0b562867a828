/*
 * Adapts Conscrypt SSL sockets for TLS setup. It recognizes Conscrypt sockets, turns on session
 * tickets and ALPN from the given protocol list, and reads back the negotiated application
 * protocol. The companion's FACTORY lets a DelegatingSocketAdapter create this adapter lazily, but
 * only while conscryptAvailable is true. That flag is computed once, when the companion is
 * initialized, by probing the classpath and requiring Conscrypt 2.1.0 or later.
 */
package tls

import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Protocol
import okhttp3.internal.platform.Platform
import org.conscrypt.Conscrypt
import tls.DelegatingSocketAdapter.SocketAdapterFactory

class ConscryptSocketAdapter : SocketAdapter {

    override fun matchesSocket(sslSocket: SSLSocket): Boolean {
        return Conscrypt.isConscrypt(sslSocket)
    }

    /**
     * Sockets from other providers yield null and are never passed to Conscrypt.
     */
    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        return if (matchesSocket(sslSocket)) {
            Conscrypt.getApplicationProtocol(sslSocket)
        } else {
            null
        }
    }

    /**
     * Both factory-level hooks fall back to the interface defaults: no trust manager and no
     * factory match.
     */
    override fun trustManager(sslSocketFactory: SSLSocketFactory): X509TrustManager? = super.trustManager(sslSocketFactory)

    override fun matchesSocketFactory(sslSocketFactory: SSLSocketFactory): Boolean = super.matchesSocketFactory(sslSocketFactory)

    override fun configureTls(sslSocket: SSLSocket, hostname: String?, protocols: List<*>) {
        if (matchesSocket(sslSocket)) {
            // Sockets from other providers are left untouched; the protocol list is turned into
            // ALPN names by OkHttp's Platform helper.
            Conscrypt.setUseSessionTickets(sslSocket, true)
            // Enable ALPN.
            Conscrypt.setApplicationProtocols(
                sslSocket,
                Platform.alpnProtocolNames(protocols as List<Protocol>).toTypedArray()
            )
        }
    }

    companion object {
        val FACTORY: SocketAdapterFactory = object : SocketAdapterFactory {
            override fun matchesSocket(sslSocket: SSLSocket): Boolean {
                return conscryptAvailable && Conscrypt.isConscrypt(sslSocket)
            }

            override fun createSocketAdapter(sslSocket: SSLSocket): SocketAdapter {
                return ConscryptSocketAdapter()
            }
        }

        /**
         * Returns whether Conscrypt is available on both the platform and the classpath, and the version
         * is sufficient for interoperability.
         */
        val conscryptAvailable: Boolean

        init {
            // The Version class is looked up without being initialized. If it or the Conscrypt
            // classes are missing, the thrown error maps to false instead of failing companion
            // initialization.
            conscryptAvailable = try {
                Class.forName("org.conscrypt.Conscrypt\$Version",
                    false,
                    javaClass.classLoader)

                Conscrypt.isAvailable() && isAtLeastVersion(2, 1, 0)
            } catch (e: NoClassDefFoundError) {
                false
            } catch (e: ClassNotFoundException) {
                false
            }
        }

        /**
         * Compares major, then minor, then patch. Against a required 2.1.0, version 2.5.3 gives 1
         * < 5, so true; 1.9.9 gives 2 < 1, so false; 2.1.0 gives 0 <= 0, so true. A null version
         * gives false.
         */
        fun isAtLeastVersion(
            major: Int,
            minor: Int,
            patch: Int
        ): Boolean {
            return Conscrypt.version()
                ?.let { version ->
                    if (major != version.major()) {
                        return major < version.major()
                    } else if (minor != version.minor()) {
                        return minor < version.minor()
                    } else {
                        return patch <= version.patch()
                    }
                } ?: return false
        }
    }

    override fun isSupported(): Boolean {
        return conscryptAvailable
    }
}
