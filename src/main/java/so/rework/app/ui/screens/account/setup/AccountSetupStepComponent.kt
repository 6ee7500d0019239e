package so.rework.app.ui.screens.account.setup

import com.ninefolders.hd3.domain.model.LogResult

/**
 * What every account setup step gives the setup scaffold: its way back and its help actions.
 */
interface AccountSetupStepComponent {
    val onBack: () -> Unit
    val onMoreInformation: () -> Unit
    val onReportProblem: suspend () -> LogResult
}
