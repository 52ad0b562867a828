/*
 * Declares connection-lifecycle callbacks: DNS, proxy selection, TCP connect, TLS handshake,
 * attempts, and acquiring and releasing connections. It also declares queries whose answers the
 * caller acts on. The start and end names come in pairs (dnsStart and dnsEnd, secureConnectStart
 * and secureConnectEnd, proxySelectStart and proxySelectEnd). An interface cannot enforce any
 * order of calls, so the pairing rests on callers.
 */
package net.melroro;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.List;

import okhttp3.Connection;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Route;
import okhttp3.internal.connection.ConnectPlan;
import okhttp3.internal.connection.RealConnection;

/**
 * Mixes okhttp Connection and Route events with RealConnection and ConnectPlan events, so
 * implementers must handle both.
 */
public interface NetworkEventListener {

    void addAttempt(ConnectPlan attempt);

    void connectEnd(Route route, Protocol protocol);

    void connectFailed(Route route, Protocol protocol, IOException exception);

    void dnsEnd(String host, List<InetAddress> addresses);

    void acquireConnection(RealConnection connection);

    void proxySelectStart(HttpUrl url);

    void proxySelectEnd(HttpUrl url, List<Proxy> proxies);

    void connectionConnectEnd(Connection connection, Route route);

    void managedConnectionAcquired(RealConnection connection);

    /**
     * This is one of four methods that return a value instead of reporting an event. The others
     * are doExtensiveHealthChecks, releaseConnection and candidateConnection.
     */
    boolean isCanceled();

    void managedConnectionClosed(RealConnection connection);

    void connectionAcquired(Connection connection);

    void managedConnectionReleased(RealConnection connection);

    void removeAttempt(ConnectPlan attempt);

    boolean doExtensiveHealthChecks();

    void dnsStart(String host);

    void secureConnectEnd(Handshake handshake);

    void noNewExchanges(RealConnection connection);

    void secureConnectStart();

    /**
     * This returns java.net.Socket, as imported, not okio's Socket.
     */
    Socket releaseConnection();

    RealConnection candidateConnection();

    void connectStart(Route route);

    void connectionReleased(Connection connection);

    void routeSucceeded(Route route);
}
