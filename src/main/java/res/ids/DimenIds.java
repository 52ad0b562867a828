/*
 * Holds dimension ids as public static int fields, all in the 0x7f06 block starting at 2131099648.
 * Each name's suffix is its value in hexadecimal. The fields are not final, so each read loads the
 * current value and any code can reassign it. Declaration order does not follow value: an
 * ascending run comes first, then two interleaved runs, then a low ascending tail. Neither
 * position nor neighbours give a field's value, so read the name or the number.
 */
package res.ids;

public abstract class DimenIds {
    /**
     * Worked value: 0x7f060000 is 2131099648, and 0x2f1 is 753, which sums to 2131100401.
     */
    public static int dimen_7f0602f1 = 2131100401;
    public static int dimen_7f060336 = 2131100470;
    public static int dimen_7f060337 = 2131100471;
    public static int dimen_7f060338 = 2131100472;
    public static int dimen_7f06033e = 2131100478;
    public static int dimen_7f060346 = 2131100486;
    public static int dimen_7f060347 = 2131100487;
    public static int dimen_7f060348 = 2131100488;
    public static int dimen_7f060349 = 2131100489;
    public static int dimen_7f06034a = 2131100490;
    public static int dimen_7f06034b = 2131100491;
    public static int dimen_7f06034c = 2131100492;
    public static int dimen_7f06034d = 2131100493;
    public static int dimen_7f06034e = 2131100494;
    public static int dimen_7f06034f = 2131100495;
    public static int dimen_7f060353 = 2131100499;
    public static int dimen_7f060354 = 2131100500;
    public static int dimen_7f06035a = 2131100506;
    public static int dimen_7f06035b = 2131100507;
    public static int dimen_7f06035d = 2131100509;
    public static int dimen_7f060363 = 2131100515;
    public static int dimen_7f060383 = 2131100547;
    public static int dimen_7f060384 = 2131100548;
    public static int dimen_7f060386 = 2131100550;
    public static int dimen_7f06038a = 2131100554;
    public static int dimen_7f06038b = 2131100555;
    /**
     * From here to dimen_7f060204 the lines alternate between a low run (0x085, 0x08f, 0x094 and
     * so on) and a high run (0x38c, 0x398, and so on). Each run ascends on its own. For example,
     * 0x085 is 133, so 2131099648 + 133 = 2131099781.
     */
    public static int dimen_7f060085 = 2131099781;
    public static int dimen_7f06038c = 2131100556;
    public static int dimen_7f06008f = 2131099791;
    public static int dimen_7f060398 = 2131100568;
    public static int dimen_7f060094 = 2131099796;
    public static int dimen_7f060399 = 2131100569;
    public static int dimen_7f060098 = 2131099800;
    public static int dimen_7f06039a = 2131100570;
    public static int dimen_7f060099 = 2131099801;
    public static int dimen_7f06039b = 2131100571;
    public static int dimen_7f06009e = 2131099806;
    public static int dimen_7f06039c = 2131100572;
    public static int dimen_7f0600ad = 2131099821;
    public static int dimen_7f0603b2 = 2131100594;
    public static int dimen_7f0600ae = 2131099822;
    public static int dimen_7f0603b4 = 2131100596;
    public static int dimen_7f0600b4 = 2131099828;
    public static int dimen_7f0603d1 = 2131100625;
    public static int dimen_7f0601c1 = 2131100097;
    public static int dimen_7f0603d3 = 2131100627;
    public static int dimen_7f0601c2 = 2131100098;
    public static int dimen_7f0603de = 2131100638;
    public static int dimen_7f0601c5 = 2131100101;
    public static int dimen_7f0603f3 = 2131100659;
    public static int dimen_7f0601c6 = 2131100102;
    public static int dimen_7f0603ff = 2131100671;
    public static int dimen_7f0601c7 = 2131100103;
    public static int dimen_7f060405 = 2131100677;
    public static int dimen_7f0601ca = 2131100106;
    public static int dimen_7f06040c = 2131100684;
    public static int dimen_7f0601ce = 2131100110;
    public static int dimen_7f06040d = 2131100685;
    public static int dimen_7f0601d0 = 2131100112;
    public static int dimen_7f06040e = 2131100686;
    public static int dimen_7f0601df = 2131100127;
    public static int dimen_7f06040f = 2131100687;
    public static int dimen_7f060202 = 2131100162;
    public static int dimen_7f060414 = 2131100692;
    public static int dimen_7f060204 = 2131100164;
    /**
     * The remaining fields continue the low run in ascending order, from 0x206 to 0x2eb, and all
     * of them stay below the first field's 0x2f1.
     */
    public static int dimen_7f060206 = 2131100166;
    public static int dimen_7f060207 = 2131100167;
    public static int dimen_7f060264 = 2131100260;
    public static int dimen_7f0602ce = 2131100366;
    public static int dimen_7f0602ea = 2131100394;
    public static int dimen_7f0602eb = 2131100395;
}
