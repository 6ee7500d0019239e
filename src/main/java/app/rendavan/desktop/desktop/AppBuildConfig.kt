package app.rendavan.desktop.desktop

/**
 * Build constants: callers inline the const values, so changing one means recompiling them.
 */
object AppBuildConfig {
    /** A development build (the menu's "Test window" item), read at start from -Drendavan.devBuild=true. */
    val devBuild: Boolean = System.getProperty("rendavan.devBuild") == "true"
    const val version: String = "1.2.7.5"
    const val ciBuild: Boolean = true
    const val useWebViewDebug: Boolean = true
    const val packageName: String = "app.rendavan.desktop"
    const val windowsApplicationId: String = "Officemail_gy5v4nmh1jaa6"
    const val versionCode: String = "102075"
}
