package app.rendavan.desktop.desktop

/**
 * Compile-time constants: callers inline these values, so changing one means recompiling them.
 */
object AppBuildConfig {
    const val devBuild: Boolean = false
    const val version: String = "1.2.7.5"
    const val ciBuild: Boolean = true
    const val useWebViewDebug: Boolean = true
    const val packageName: String = "app.rendavan.desktop"
    const val windowsApplicationId: String = "Officemail_gy5v4nmh1jaa6"
    const val versionCode: String = "102075"
}
