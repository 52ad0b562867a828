/*
 * Holds ids in fields named style_, all in the 0x7f11 block, which starts at 2131820544. Each
 * suffix is its value in hexadecimal. The fields are not final, so each read loads the current
 * value. The order is not sorted: a run from 0x44a comes first, then values from 0x19f upward,
 * with 0x43e placed after 0x442. Look values up by name rather than by position.
 */
package res.ids;

public abstract class ThemeIds {
    /**
     * Worked value: 0x44a is 1098, and 2131820544 + 1098 gives 2131821642.
     */
    public static int style_7f11044a = 2131821642;
    public static int style_7f11044c = 2131821644;
    public static int style_7f11044f = 2131821647;
    public static int style_7f110450 = 2131821648;
    public static int style_7f110451 = 2131821649;
    public static int style_7f110469 = 2131821673;
    public static int style_7f110474 = 2131821684;
    public static int style_7f110475 = 2131821685;
    public static int style_7f110476 = 2131821686;
    public static int style_7f11048c = 2131821708;
    public static int style_7f110494 = 2131821716;
    public static int style_7f110498 = 2131821720;
    /**
     * The order drops back here to 0x19f, which is 415, giving 2131820959. The values then ascend
     * until near the end.
     */
    public static int style_7f11019f = 2131820959;
    public static int style_7f1101cf = 2131821007;
    public static int style_7f110234 = 2131821108;
    public static int style_7f11032b = 2131821355;
    public static int style_7f11036c = 2131821420;
    public static int style_7f11036e = 2131821422;
    public static int style_7f11036f = 2131821423;
    public static int style_7f110370 = 2131821424;
    public static int style_7f110371 = 2131821425;
    public static int style_7f110374 = 2131821428;
    public static int style_7f110375 = 2131821429;
    public static int style_7f110376 = 2131821430;
    public static int style_7f110387 = 2131821447;
    public static int style_7f1103b3 = 2131821491;
    public static int style_7f1103fa = 2131821562;
    public static int style_7f1103fc = 2131821564;
    public static int style_7f1103ff = 2131821567;
    public static int style_7f110427 = 2131821607;
    public static int style_7f110428 = 2131821608;
    public static int style_7f110430 = 2131821616;
    public static int style_7f11043c = 2131821628;
    public static int style_7f110442 = 2131821634;
    /**
     * This value, 0x43e or 2131821630, is lower than the field before it, 0x442.
     */
    public static int style_7f11043e = 2131821630;
    public static int style_7f110443 = 2131821635;
    public static int style_7f110448 = 2131821640;
    public static int style_7f110449 = 2131821641;
}
