/*
 * Answers a JxBrowser confirm request by showing the page's message in an in-app dialog titled
 * with the AI dashboard string, suspending until the user responds.
 */
package so.rework.app.ui.screens.dashboard

import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.ai_dashboard
import com.teamdev.jxbrowser.browser.callback.ConfirmCallback
import so.rework.app.ui.model.DialogInfo
import so.rework.app.ui.model.DialogUserAction
import so.rework.app.ui.model.StringValue

internal suspend fun DashboardWebViewComponent.confirmWithDialog(
  params: ConfirmCallback.Params,
  tell: ConfirmCallback.Action
) {
  val res = userActionDialogComponent.showUserActionDialogAndWait(
    DialogInfo(
      title = StringValue(
        id = Res.string.ai_dashboard,
      ),
      text = StringValue(
        text = params.message(),
      )
    )
  )
  // Only Ok confirms; any other DialogUserAction result cancels the page's request.
  val ok = res == DialogUserAction.Ok
  if (ok) {
    tell.ok()
  } else {
    tell.cancel()
  }

}
