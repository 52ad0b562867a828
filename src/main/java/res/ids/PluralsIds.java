/*
 * Holds one id, 2131623936, which is 0x7f0e0000 and matches its name's suffix.
 */
package res.ids;

public abstract class PluralsIds {
    public static int plurals_7f0e0000 = 2131623936;
}
