/*
 * Lists the account server types the UI offers. Each entry fixes a protocol string, an optional
 * setup banner, an icon, a name string, an optional summary, a supported flag and an OAuthBrowser
 * value. All values are set in the entry declarations and never change, and isImap is derived from
 * protocolType alone. Entries keep their declaration order, so values() and ordinal follow it.
 */
package so.rework.app.ui.model

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ic_setup_rendavan_banner
import app.rendavan.desktop.desktop.generated.resources.server_aol
import app.rendavan.desktop.desktop.generated.resources.server_google_workspace
import app.rendavan.desktop.desktop.generated.resources.server_exchange
import app.rendavan.desktop.desktop.generated.resources.server_icloud
import app.rendavan.desktop.desktop.generated.resources.server_imap
import app.rendavan.desktop.desktop.generated.resources.server_m365
import app.rendavan.desktop.desktop.generated.resources.server_outlook
import app.rendavan.desktop.desktop.generated.resources.server_yahoo
import app.rendavan.desktop.desktop.generated.resources.setup_aol_banner
import app.rendavan.desktop.desktop.generated.resources.setup_google_workspace_banner
import app.rendavan.desktop.desktop.generated.resources.setup_m365_banner
import app.rendavan.desktop.desktop.generated.resources.setup_outlook_banner
import app.rendavan.desktop.desktop.generated.resources.setup_yahoo_banner
import app.rendavan.desktop.desktop.generated.resources.server_type_aol
import app.rendavan.desktop.desktop.generated.resources.server_type_exchange
import app.rendavan.desktop.desktop.generated.resources.server_type_exchange_summary
import app.rendavan.desktop.desktop.generated.resources.server_type_google
import app.rendavan.desktop.desktop.generated.resources.server_type_google_summary
import app.rendavan.desktop.desktop.generated.resources.server_type_icloud
import app.rendavan.desktop.desktop.generated.resources.server_type_imap
import app.rendavan.desktop.desktop.generated.resources.server_type_imap_summary
import app.rendavan.desktop.desktop.generated.resources.server_type_office365
import app.rendavan.desktop.desktop.generated.resources.server_type_office365_summary
import app.rendavan.desktop.desktop.generated.resources.server_type_rendavan
import app.rendavan.desktop.desktop.generated.resources.server_type_outlook
import app.rendavan.desktop.desktop.generated.resources.server_type_outlook_summary
import app.rendavan.desktop.desktop.generated.resources.server_type_yahoo

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

/**
 * Most entries pass arguments by position, so they must follow this order. bannerIcon and summary
 * are the only nullable properties, and callers reading them must handle null.
 */
enum class ServerType(
    val protocolType: String,
    val bannerIcon: DrawableResource?,
    val icon: DrawableResource,
    val iconName: StringResource,
    val summary: StringResource?,
    val supported: Boolean,
    val browserType: OAuthBrowser
) {
    /**
     * Together with Exchange and Outlook, this entry uses protocol "eas", so isImap is false for
     * it. It has both a banner and a summary and is marked supported.
     */
    Office365(
        "eas",
        Res.drawable.setup_m365_banner,
        Res.drawable.server_m365,
        Res.string.server_type_office365,
        Res.string.server_type_office365_summary,
        true,
        OAuthBrowser.Unsupported,
    ),
    /**
     * Differs from Office365 only in its resources and in having a null bannerIcon.
     */
    Exchange(
        "eas",
        null,
        Res.drawable.server_exchange,
        Res.string.server_type_exchange,
        Res.string.server_type_exchange_summary,
        true,
        OAuthBrowser.Unsupported,
    ),
    /**
     * The one "eas" entry with supported set to false, though it still carries a banner and a
     * summary.
     */
    Outlook(
        "eas",
        Res.drawable.setup_outlook_banner,
        Res.drawable.server_outlook,
        Res.string.server_type_outlook,
        Res.string.server_type_outlook_summary,
        false,
        OAuthBrowser.Unsupported,
    ),
    /**
     * The only entry with protocol "gmail" and the only one with OAuthBrowser.Default. It is not
     * supported, and isImap is false for it.
     */
    Google(
        "gmail",
        Res.drawable.setup_google_workspace_banner,
        Res.drawable.server_google_workspace,
        Res.string.server_type_google,
        Res.string.server_type_google_summary,
        false,
        OAuthBrowser.Default,
    ),
    /**
     * Yahoo and Aol share every non-resource value: "imap", no summary, not supported and
     * OAuthBrowser.Incognito. They are the only imap entries with a banner.
     */
    Yahoo(
        "imap",
        Res.drawable.setup_yahoo_banner,
        Res.drawable.server_yahoo,
        Res.string.server_type_yahoo,
        null,
        supported = false,
        browserType = OAuthBrowser.Incognito
    ),
    /**
     * Same settings as Yahoo apart from its drawables and name string.
     */
    Aol(
        "imap",
        Res.drawable.setup_aol_banner,
        Res.drawable.server_aol,
        Res.string.server_type_aol,
        null,
        supported = false,
        browserType = OAuthBrowser.Incognito
    ),
    /**
     * A supported imap entry with neither a banner nor a summary, using OAuthBrowser.Unsupported.
     */
    ICloud(
        "imap",
        null,
        Res.drawable.server_icloud,
        Res.string.server_type_icloud,
        null,
        supported = true,
        browserType = OAuthBrowser.Unsupported
    ),
    /**
     * The only "imap" entry that has a summary. Like ICloud, it has no banner and is supported.
     */
    IMAP(
        "imap",
        null,
        Res.drawable.server_imap,
        Res.string.server_type_imap,
        Res.string.server_type_imap_summary,
        supported=true,
        browserType=OAuthBrowser.Unsupported
    ),
    /**
     * RendaVan uses a setup banner drawable as its icon, while its bannerIcon is null.
     */
    RendaVan(
        "imap",
        null,
        Res.drawable.ic_setup_rendavan_banner,
        Res.string.server_type_rendavan,
        null,
        supported = true,
        browserType = OAuthBrowser.Incognito
    );

    /**
     * True for Yahoo, Aol, ICloud, IMAP and RendaVan, and false for the "eas" entries and
     * Google. This is an exact string match, so a new IMAP-based entry must use "imap" to count.
     */
    val isImap: Boolean
        get() = this.protocolType == "imap"
}
