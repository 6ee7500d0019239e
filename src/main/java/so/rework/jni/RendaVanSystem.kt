package so.rework.jni

import java.net.NetworkInterface

/**
 * Questions the program asks the operating system.
 */
class RendaVanSystem private constructor() {
    /** True when a network interface other than loopback is up. */
    fun isNetworkReachable(): Boolean = runCatching {
        NetworkInterface.getNetworkInterfaces().asSequence().any { it.isUp && !it.isLoopback && !it.isVirtual }
    }.getOrDefault(false)

    companion object {
        val instance: RendaVanSystem? = RendaVanSystem()
    }
}
