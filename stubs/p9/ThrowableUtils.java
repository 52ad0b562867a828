// Stand-in for the outside helper that attaches a suppressed exception (not served here).
package p9;

public final class ThrowableUtils {
    private ThrowableUtils() {}

    public static void addSuppressed(Throwable target, Throwable suppressed) {
        if (target != suppressed) target.addSuppressed(suppressed);
    }
}
