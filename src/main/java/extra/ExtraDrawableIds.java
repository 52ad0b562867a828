/*
 * Holds one drawable id: 0x7f070336 is 2131166006, which matches its name.
 */
package extra;

public abstract class ExtraDrawableIds {
    public static int drawable_7f070336 = 2131166006;
}
