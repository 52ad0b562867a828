/*
 * Holds attribute ids as public static int fields. Each name's suffix is its value written in
 * hexadecimal, and every value falls in the 0x7f03 block, 2130903040 to 2130968575. The fields are
 * not final, so they are not compile-time constants: each read loads the current value, and any
 * code can reassign one. The ids have gaps, such as 0x3f2 followed by 0x3f5, so neighbouring
 * fields do not always differ by one.
 */
package res.ids;

public abstract class AttrIds {
    /**
     * Worked value: 0x7f030000 is 2130903040, and 0x3f2 is 1010, which sums to 2130904050.
     */
    public static int attr_7f0303f2 = 2130904050;
    public static int attr_7f0303f5 = 2130904053;
    public static int attr_7f0303f6 = 2130904054;
    public static int attr_7f0303f8 = 2130904056;
    public static int attr_7f0303fa = 2130904058;
    public static int attr_7f0303fb = 2130904059;
    public static int attr_7f0303fc = 2130904060;
    public static int attr_7f030400 = 2130904064;
    public static int attr_7f030401 = 2130904065;
    public static int attr_7f030402 = 2130904066;
    public static int attr_7f030404 = 2130904068;
    public static int attr_7f030407 = 2130904071;
    public static int attr_7f030424 = 2130904100;
    public static int attr_7f030477 = 2130904183;
    public static int attr_7f0304c6 = 2130904262;
    public static int attr_7f0304e4 = 2130904292;
    public static int attr_7f0304e5 = 2130904293;
    public static int attr_7f0304e6 = 2130904294;
    public static int attr_7f0304e7 = 2130904295;
    public static int attr_7f0304e8 = 2130904296;
    public static int attr_7f0304e9 = 2130904297;
    public static int attr_7f0304ea = 2130904298;
    public static int attr_7f0304eb = 2130904299;
    public static int attr_7f030546 = 2130904390;
    public static int attr_7f030564 = 2130904420;
    public static int attr_7f03056f = 2130904431;
    /**
     * The fields are not sorted by value. attr_7f030047, which is 2130903040 + 71 = 2130903111,
     * follows the far larger attr_7f03056f. From here the low and high values alternate as far as
     * attr_7f03059f, and the low values then continue in ascending order.
     */
    public static int attr_7f030047 = 2130903111;
    public static int attr_7f03059b = 2130904475;
    public static int attr_7f030060 = 2130903136;
    public static int attr_7f03059f = 2130904479;
    public static int attr_7f030086 = 2130903174;
    public static int attr_7f0300bd = 2130903229;
    public static int attr_7f0300db = 2130903259;
    public static int attr_7f030106 = 2130903302;
    public static int attr_7f030107 = 2130903303;
    public static int attr_7f030109 = 2130903305;
    public static int attr_7f03010b = 2130903307;
    public static int attr_7f030119 = 2130903321;
    public static int attr_7f03011b = 2130903323;
    public static int attr_7f030122 = 2130903330;
    public static int attr_7f030129 = 2130903337;
    public static int attr_7f030130 = 2130903344;
    public static int attr_7f030132 = 2130903346;
    public static int attr_7f0301b8 = 2130903480;
    public static int attr_7f0301ba = 2130903482;
    public static int attr_7f0301bb = 2130903483;
    public static int attr_7f0301bc = 2130903484;
    public static int attr_7f03026b = 2130903659;
    public static int attr_7f03026c = 2130903660;
    public static int attr_7f0303a9 = 2130903977;
    public static int attr_7f0303aa = 2130903978;
    public static int attr_7f0303b7 = 2130903991;
    public static int attr_7f0303bf = 2130903999;
    public static int attr_7f0303cd = 2130904013;
}
