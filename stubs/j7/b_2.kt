// Stand-in for the floating-window library's side pattern (the library is not served here).
package j7

enum class b_2 {
    /** A drag ends with the float at the nearer of the left and right screen sides. */
    RESULT_HORIZONTAL
}
