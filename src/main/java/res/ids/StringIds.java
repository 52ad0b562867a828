/*
 * Holds string ids in the 0x7f10 block, which starts at 2131755008. Each suffix is its value in
 * hexadecimal. The fields are not final, so any code can reassign them. The first two fields come
 * before lower values, so the list is not fully sorted.
 */
package res.ids;

public abstract class StringIds {
    /**
     * Worked value: 0x10f is 271, and 2131755008 + 271 gives 2131755279.
     */
    public static int string_7f10010f = 2131755279;
    public static int string_7f1001c4 = 2131755460;
    /**
     * From here the values ascend from 0x48, which gives 2131755080, to 0x103.
     */
    public static int string_7f100048 = 2131755080;
    public static int string_7f100052 = 2131755090;
    public static int string_7f100053 = 2131755091;
    public static int string_7f100054 = 2131755092;
    public static int string_7f100055 = 2131755093;
    public static int string_7f10006c = 2131755116;
    public static int string_7f100077 = 2131755127;
    public static int string_7f10007f = 2131755135;
    public static int string_7f1000aa = 2131755178;
    public static int string_7f1000d0 = 2131755216;
    public static int string_7f1000d9 = 2131755225;
    public static int string_7f1000da = 2131755226;
    public static int string_7f1000db = 2131755227;
    public static int string_7f1000dc = 2131755228;
    public static int string_7f1000dd = 2131755229;
    public static int string_7f1000de = 2131755230;
    public static int string_7f1000e9 = 2131755241;
    public static int string_7f1000ea = 2131755242;
    public static int string_7f1000ef = 2131755247;
    public static int string_7f1000f0 = 2131755248;
    public static int string_7f1000f8 = 2131755256;
    public static int string_7f1000ff = 2131755263;
    public static int string_7f100100 = 2131755264;
    public static int string_7f100101 = 2131755265;
    public static int string_7f100102 = 2131755266;
    public static int string_7f100103 = 2131755267;
}
