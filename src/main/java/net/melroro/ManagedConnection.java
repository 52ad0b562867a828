package net.melroro;

/**
 * A pooled connection, as NetworkEventListener acquires, releases and closes it.
 */
public interface ManagedConnection {
}
