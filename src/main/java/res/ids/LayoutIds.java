/*
 * Holds layout ids in ascending order within the 0x7f0b block, which starts at 2131427328. Each
 * suffix is its value in hexadecimal. The values cluster in three groups with gaps between them.
 */
package res.ids;

public abstract class LayoutIds {
    /**
     * Worked value: 0x50 is 80, and 2131427328 + 80 gives 2131427408.
     */
    public static int layout_7f0b0050 = 2131427408;
    public static int layout_7f0b0054 = 2131427412;
    public static int layout_7f0b0055 = 2131427413;
    public static int layout_7f0b005c = 2131427420;
    public static int layout_7f0b005d = 2131427421;
    public static int layout_7f0b005e = 2131427422;
    /**
     * This jumps from 0x5e to 0x137, which is 311, giving 2131427639.
     */
    public static int layout_7f0b0137 = 2131427639;
    public static int layout_7f0b0138 = 2131427640;
    public static int layout_7f0b0139 = 2131427641;
    public static int layout_7f0b013b = 2131427643;
    public static int layout_7f0b013c = 2131427644;
    public static int layout_7f0b013d = 2131427645;
    public static int layout_7f0b0147 = 2131427655;
    public static int layout_7f0b0148 = 2131427656;
    public static int layout_7f0b0149 = 2131427657;
    public static int layout_7f0b014b = 2131427659;
    public static int layout_7f0b014d = 2131427661;
    public static int layout_7f0b0150 = 2131427664;
    public static int layout_7f0b0151 = 2131427665;
    public static int layout_7f0b0154 = 2131427668;
    public static int layout_7f0b0156 = 2131427670;
    public static int layout_7f0b0157 = 2131427671;
}
