/*
 * Stand-in for Android's android.util.Log, which a desktop class path does not have: the members
 * the program calls, writing to the standard error stream.
 */
package android.util

object Log {
    @JvmStatic
    fun e(tag: String, msg: String): Int {
        System.err.println("E/$tag: $msg")
        return 0
    }
}
