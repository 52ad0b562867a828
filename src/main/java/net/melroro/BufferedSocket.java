/*
 * Extends okio's Socket with getters for a buffered sink and a buffered source.
 */
package net.melroro;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Socket;

public interface BufferedSocket extends Socket {
    BufferedSink getSink();

    BufferedSource getSource();
}
