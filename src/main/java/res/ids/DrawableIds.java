/*
 * Holds thirteen drawable ids in ascending order within the 0x7f07 block. Each suffix is its value
 * in hexadecimal: 0x7f070000 is 2131165184, and 0x122 is 290, giving 2131165474. Gaps between
 * entries, such as 0x13c to 0x263, mean the values are not contiguous.
 */
package res.ids;

public abstract class DrawableIds {
    public static int drawable_7f070122 = 2131165474;
    public static int drawable_7f07012a = 2131165482;
    public static int drawable_7f07013c = 2131165500;
    public static int drawable_7f070263 = 2131165795;
    public static int drawable_7f070265 = 2131165797;
    public static int drawable_7f07026d = 2131165805;
    public static int drawable_7f07026e = 2131165806;
    public static int drawable_7f07026f = 2131165807;
    public static int drawable_7f070278 = 2131165816;
    public static int drawable_7f070279 = 2131165817;
    public static int drawable_7f07027b = 2131165819;
    public static int drawable_7f070281 = 2131165825;
    public static int drawable_7f070291 = 2131165841;
}
