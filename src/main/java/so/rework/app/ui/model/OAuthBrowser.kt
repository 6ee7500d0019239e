package so.rework.app.ui.model

/**
 * Which browser an OAuth sign-in opens in; Unsupported services sign in without a browser.
 */
enum class OAuthBrowser {
    Unsupported,
    Default,
    Incognito,
}
