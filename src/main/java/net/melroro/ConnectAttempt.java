package net.melroro;

/**
 * One attempt to connect a route, as NetworkEventListener adds and removes it.
 */
public interface ConnectAttempt {
}
