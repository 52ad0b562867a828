package io;

import java.io.Closeable;
import kotlin.ExceptionsKt;

public abstract class IoCloser {

    public static final void closeQuietly(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        if (cause == null) {
            try {
                closeable.close();
            } catch (Throwable th) {
                // With no primary failure, the close error is rethrown unchecked.
                throw sneakyThrow(th);
            }
        } else {
            try {
                closeable.close();
            } catch (Throwable th) {
                // The primary failure stays the one thrown; the close error is attached to it.
                ExceptionsKt.addSuppressed(cause, th);
            }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // This never returns normally; the return type only lets callers write "throw".
        throw (T) thrown;
    }

}
