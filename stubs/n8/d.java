// Stand-in for the update library's failure (the library can't be had here): what the update
// manager hands to the failure callback when a check fails (no connection, an HTTP error, an
// answer it can't read, or the server's own error code and message).
package n8;

public final class d extends Exception {
    public d(String message, Throwable cause) {
        super(message, cause);
    }

    /** Reports the failure: one line on System.err (Android's log, W/System.err). */
    public void a() {
        System.err.println("update check failed: " + getMessage());
    }
}
