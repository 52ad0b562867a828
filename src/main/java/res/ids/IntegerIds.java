/*
 * Holds three ids whose suffixes are their values in hexadecimal.
 */
package res.ids;

public abstract class IntegerIds {
    public static int integer_7f090002 = 2131296258;
    public static int integer_7f090028 = 2131296296;
    public static int integer_7f090035 = 2131296309;
}
