// Stand-in for the floating-window library's show pattern (the library is not served here).
package j7

enum class a_2 {
    /** The float shows in the app and over other apps, except while a filtered Activity is in front. */
    ALL_TIME
}
