package net.melroro;

import java.io.IOException;
import java.net.Socket;
import java.util.List;

import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Route;

/**
 * Mixes okhttp Connection and Route events with ManagedConnection and ConnectAttempt events, so
 * implementers must handle both.
 */
public interface NetworkEventListener {

    void addAttempt(ConnectAttempt attempt);

    void connectEnd(Route route, Protocol protocol);

    void connectFailed(Route route, Protocol protocol, IOException exception);

    /**
     * Raw List, so element types are unchecked.
     */
    void dnsEnd(String host, List addresses);

    void acquireConnection(ManagedConnection connection);

    void proxySelectStart(HttpUrl url);

    void proxySelectEnd(HttpUrl url, List proxies);

    void connectionConnectEnd(Connection connection, Route route);

    void managedConnectionAcquired(ManagedConnection connection);

    boolean isCanceled();

    void managedConnectionClosed(ManagedConnection connection);

    void connectionAcquired(Connection connection);

    void managedConnectionReleased(ManagedConnection connection);

    void removeAttempt(ConnectAttempt attempt);

    boolean doExtensiveHealthChecks();

    void dnsStart(String host);

    void secureConnectEnd(Handshake handshake);

    void noNewExchanges(ManagedConnection connection);

    void secureConnectStart();

    /**
     * Returns java.net.Socket, not the okio Socket used by BufferedSocket.
     */
    Socket releaseConnection();

    ManagedConnection candidateConnection();

    void connectStart(Route route);

    void connectionReleased(Connection connection);

    void routeSucceeded(Route route);
}
