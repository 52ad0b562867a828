/*
 * Holds view id values as public static int fields in the 0x7f08 block, which starts at
 * 2131230720. Each suffix is its value in hexadecimal. The fields are not final, so each read
 * loads the current value. The list is not sorted as a whole: it opens with a run from 0x46d,
 * jumps back to 0xdc, and ends with a run from 0x449. Do not rely on position when looking up or
 * inserting a value.
 */
package res.ids;

public abstract class IdIds {
    /**
     * Worked value: 0x46d is 1133, and 2131230720 + 1133 gives 2131231853.
     */
    public static int id_7f08046d = 2131231853;
    public static int id_7f080470 = 2131231856;
    public static int id_7f080472 = 2131231858;
    public static int id_7f080473 = 2131231859;
    public static int id_7f080477 = 2131231863;
    public static int id_7f080479 = 2131231865;
    public static int id_7f08047d = 2131231869;
    public static int id_7f080480 = 2131231872;
    public static int id_7f080481 = 2131231873;
    public static int id_7f080482 = 2131231874;
    public static int id_7f080483 = 2131231875;
    public static int id_7f080484 = 2131231876;
    public static int id_7f080485 = 2131231877;
    public static int id_7f0804d5 = 2131231957;
    public static int id_7f080617 = 2131232279;
    public static int id_7f080623 = 2131232291;
    public static int id_7f080624 = 2131232292;
    public static int id_7f08065d = 2131232349;
    public static int id_7f08065e = 2131232350;
    public static int id_7f080660 = 2131232352;
    public static int id_7f080661 = 2131232353;
    public static int id_7f080662 = 2131232354;
    public static int id_7f080663 = 2131232355;
    public static int id_7f080664 = 2131232356;
    public static int id_7f080665 = 2131232357;
    public static int id_7f080695 = 2131232405;
    /**
     * The order drops back here. 0xdc is 220, giving 2131230940, which sits between 0x695 and
     * 0x69e in the list even though its value is far lower.
     */
    public static int id_7f0800dc = 2131230940;
    public static int id_7f08069e = 2131232414;
    public static int id_7f0800e7 = 2131230951;
    public static int id_7f0800ea = 2131230954;
    public static int id_7f0800f3 = 2131230963;
    public static int id_7f080110 = 2131230992;
    public static int id_7f080111 = 2131230993;
    public static int id_7f080145 = 2131231045;
    public static int id_7f080161 = 2131231073;
    /**
     * A second ascending run starts here at 0x449, which is 2131231817. It ends at 0x46c, one
     * below the list's first value, 0x46d.
     */
    public static int id_7f080449 = 2131231817;
    public static int id_7f08044a = 2131231818;
    public static int id_7f08044b = 2131231819;
    public static int id_7f08044e = 2131231822;
    public static int id_7f080450 = 2131231824;
    public static int id_7f080451 = 2131231825;
    public static int id_7f080453 = 2131231827;
    public static int id_7f08045a = 2131231834;
    public static int id_7f080461 = 2131231841;
    public static int id_7f080463 = 2131231843;
    public static int id_7f080464 = 2131231844;
    public static int id_7f080465 = 2131231845;
    public static int id_7f080466 = 2131231846;
    public static int id_7f080468 = 2131231848;
    public static int id_7f080469 = 2131231849;
    public static int id_7f08046a = 2131231850;
    public static int id_7f08046b = 2131231851;
    public static int id_7f08046c = 2131231852;
}
