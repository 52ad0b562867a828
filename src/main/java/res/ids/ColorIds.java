/*
 * Holds six color ids in ascending order. Each suffix is its value in hexadecimal, for example
 * 0x7f050073 = 2131034227.
 */
package res.ids;

public abstract class ColorIds {
    public static int color_7f050073 = 2131034227;
    public static int color_7f050301 = 2131034881;
    public static int color_7f05031a = 2131034906;
    public static int color_7f050335 = 2131034933;
    public static int color_7f050336 = 2131034934;
    public static int color_7f050339 = 2131034937;
}
