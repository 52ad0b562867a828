/*
 * Holds four consecutive ids, 2130837535 to 2130837538, each named by its hexadecimal value.
 */
package res.ids;

public abstract class AnimatorIds {
    public static int animator_7f02001f = 2130837535;
    public static int animator_7f020020 = 2130837536;
    public static int animator_7f020021 = 2130837537;
    public static int animator_7f020022 = 2130837538;
}
