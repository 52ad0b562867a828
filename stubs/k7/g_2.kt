// Stand-in for the floating-window library's permission result callback (the library is not
// served here).
package k7

interface g_2 {
    fun a(granted: Boolean)
}
