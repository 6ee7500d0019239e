/*
 * Maps each UI progress kind to the string resource shown while it runs, with Hide carrying null.
 */
package so.rework.app.ui.model

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.clearing
import app.rendavan.desktop.desktop.generated.resources.creating
import app.rendavan.desktop.desktop.generated.resources.responding_meeting
import app.rendavan.desktop.desktop.generated.resources.updating

import org.jetbrains.compose.resources.StringResource

/**
 * Several entries share one string, so the string alone cannot tell which operation is running;
 * compare the enum value instead.
 */
enum class ShowUiProgress(val string: StringResource?) {
    /**
     * The only entry with a null string, so callers must check for null before looking it up.
     */
    Hide(null),
    EditFolder(Res.string.updating),
    EmptyFolder(Res.string.clearing),
    CreateExternalAlias(Res.string.creating),
    CreateInternalAlias(Res.string.creating),
    UpdateExternalAlias(Res.string.updating),
    UpdateInternalAlias(Res.string.updating),
    TentativeMeet(Res.string.responding_meeting),
    DeclineMeet(Res.string.responding_meeting),
    AcceptMeet(Res.string.responding_meeting),
    AcceptNewTimeProposal(Res.string.responding_meeting),
}
