/*
 * Mail settings for the general email screen, plus the Compose dropdowns that edit them.
 * DefaultEmailGeneralComponent loads each setting from PreferenceRepository into a StateFlow, and
 * every update writes the preference before setting the flow. The thread-filter summary is the one
 * derived value: a coroutine in the component's lifecycle scope turns the filter's flags into
 * localized folder names. It therefore starts empty and fills in shortly after construction and
 * after each filter change. The menus list every enum entry and forward the pick to the component.
 */
package so.rework.app.ui.screens.settings.email

import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.runtime.Composable
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.mail_list
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_archive
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_junk
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_sent
import app.rendavan.desktop.desktop.generated.resources.mailbox_name_display_trash
import app.rendavan.desktop.desktop.generated.resources.next_email
import app.rendavan.desktop.desktop.generated.resources.previous_email
import app.rendavan.desktop.desktop.generated.resources.reading_pane_bottom
import app.rendavan.desktop.desktop.generated.resources.reading_pane_no_split
import app.rendavan.desktop.desktop.generated.resources.reading_pane_right
import app.rendavan.desktop.desktop.generated.resources.unassigned
import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.lifecycle.coroutines.coroutineScope
import com.ninefolders.hd3.domain.model.ReadingPane
import com.ninefolders.hd3.domain.model.SelectionBehavior
import com.ninefolders.hd3.domain.model.ThreadFilter
import com.ninefolders.hd3.domain.repository.PreferenceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.screens.settings.SettingsMenuBox
import so.rework.app.ui.screens.settings.SettingsMenuItem

/**
 * threadFilter is an Int tested through ThreadFilter.isSent and its siblings; threadFilterSummary
 * holds the matching folder names joined into one string.
 */
interface EmailGeneralComponent {
    val downloadPath: StateFlow<String>
    val isOrganizeByThread: StateFlow<Boolean>
    val threadFilter: StateFlow<Int>
    val threadFilterSummary: StateFlow<String>
    val readingPanePosition: StateFlow<ReadingPane>
    val selectionBehavior: StateFlow<SelectionBehavior>

    /** A null path goes back to the system's downloads folder. */
    fun updateUserDownloadsPath(path: String?)
    fun updateOrganizeByThread(organize: Boolean)
    fun updateThreadFilter(filter: Int)
    fun updateReadingPane(readingPane: ReadingPane)
    fun updateSelectionBehavior(behavior: SelectionBehavior)
}

/**
 * The mail settings, read from and written to the preferences.
 */
class DefaultEmailGeneralComponent(
    componentContext: ComponentContext,
    private val preferenceRepository: PreferenceRepository = ServiceLocator.preferenceRepository,
) : EmailGeneralComponent, ComponentContext by componentContext {
    /**
     * Lifecycle-bound scope, used only by updateSummary because getString is a suspend function.
     */
    private val scope = coroutineScope()
    private val _downloadPath = MutableStateFlow(currentDownloadPath())
    override val downloadPath: StateFlow<String> = _downloadPath.asStateFlow()
    private val _isOrganizeByThread = MutableStateFlow(preferenceRepository.organizeByThread)
    override val isOrganizeByThread: StateFlow<Boolean> = _isOrganizeByThread.asStateFlow()
    private val _threadFilter = MutableStateFlow(preferenceRepository.threadFilter)
    override val threadFilter: StateFlow<Int> = _threadFilter.asStateFlow()
    /**
     * Empty until the first updateSummary coroutine finishes.
     */
    private val _threadFilterSummary = MutableStateFlow("")
    override val threadFilterSummary: StateFlow<String> = _threadFilterSummary.asStateFlow()
    private val _readingPanePosition = MutableStateFlow(preferenceRepository.readingPane)
    override val readingPanePosition: StateFlow<ReadingPane> = _readingPanePosition.asStateFlow()
    private val _selectionBehavior = MutableStateFlow(preferenceRepository.selectionBehavior)
    override val selectionBehavior: StateFlow<SelectionBehavior> = _selectionBehavior.asStateFlow()

    /**
     * Runs after the properties above, so scope and _threadFilterSummary already exist when the
     * first summary is launched.
     */
    init {
        updateSummary(_threadFilter.value)
    }

    /**
     * A null preference falls back to the context's external download directory, so the flow never
     * holds null.
     */
    private fun currentDownloadPath(): String =
        preferenceRepository.downloadsPath ?: ServiceLocator.context.getExternalDownloadDir().path

    /** The folders whose messages join conversations, by name. */
    private fun updateSummary(filter: Int) {
        // Names come in a fixed order: sent, trash, archive, junk. For example, a filter that
        // passes isSent and isJunk yields the sent and junk names joined by a comma and a space.
        scope.launch {
            val names = listOfNotNull(
                Res.string.mailbox_name_display_sent.takeIf { ThreadFilter.isSent(filter) },
                Res.string.mailbox_name_display_trash.takeIf { ThreadFilter.isTrash(filter) },
                Res.string.mailbox_name_display_archive.takeIf { ThreadFilter.isArchive(filter) },
                Res.string.mailbox_name_display_junk.takeIf { ThreadFilter.isJunk(filter) },
            ).map { getString(it) }
            // ifEmpty puts the unassigned string in place of an empty list, so the summary is
            // never blank once computed.
            _threadFilterSummary.value = names.ifEmpty { listOf(getString(Res.string.unassigned)) }.joinToString(", ")
        }
    }

    /**
     * Re-reads the path after storing it, so passing null shows the fallback directory rather than
     * null.
     */
    override fun updateUserDownloadsPath(path: String?) {
        preferenceRepository.downloadsPath = path
        _downloadPath.value = currentDownloadPath()
    }

    override fun updateOrganizeByThread(organize: Boolean) {
        preferenceRepository.organizeByThread = organize
        _isOrganizeByThread.value = organize
    }

    override fun updateThreadFilter(filter: Int) {
        preferenceRepository.threadFilter = filter
        _threadFilter.value = filter
        // Each change launches its own summary coroutine, which writes the summary when it is
        // done.
        updateSummary(filter)
    }

    override fun updateReadingPane(readingPane: ReadingPane) {
        preferenceRepository.readingPane = readingPane
        _readingPanePosition.value = readingPane
        // Also raises a mail-changed notice, passing -1 where the account screen passes an account
        // id.
        ServiceLocator.appChangeNotifier.notifyMailChanged(-1)
    }

    /**
     * Only stored and published; unlike the reading pane, no mail-changed notice is raised.
     */
    override fun updateSelectionBehavior(behavior: SelectionBehavior) {
        preferenceRepository.selectionBehavior = behavior
        _selectionBehavior.value = behavior
    }
}

/**
 * The when covers every ReadingPane entry, so adding an entry needs a label here. Unlike the
 * selection label below, this one is internal.
 */
@Composable
internal fun ReadingPane.label(): String = stringResource(
    when (this) {
        ReadingPane.NoSplit -> Res.string.reading_pane_no_split
        ReadingPane.Right -> Res.string.reading_pane_right
        ReadingPane.Bottom -> Res.string.reading_pane_bottom
    }
)

/**
 * An exhaustive when over SelectionBehavior; it is private and used only by the selection menu
 * below.
 */
@Composable
private fun SelectionBehavior.label(): String = stringResource(
    when (this) {
        SelectionBehavior.OpenNext -> Res.string.next_email
        SelectionBehavior.OpenPrevious -> Res.string.previous_email
        SelectionBehavior.ReturnToList -> Res.string.mail_list
    }
)

/**
 * Lists every ReadingPane, checks the current one and hands the pick to updateReadingPane.
 */
@Composable
internal fun ExposedDropdownMenuBoxScope.mailListReadingPaneMenu(
    readingPane: ReadingPane,
    expanded: Boolean,
    component: EmailGeneralComponent,
    onExpandedChange: (Boolean) -> Unit,
) {
    SettingsMenuBox(readingPane.label(), expanded, onExpandedChange) {
        ReadingPane.entries.forEach { pane ->
            SettingsMenuItem(pane.label(), pane == readingPane, onExpandedChange) { component.updateReadingPane(pane) }
        }
    }
}

/**
 * What the list selects after the open mail leaves it; it applies only to a split reading pane, so
 * the field is disabled without one.
 */
@Composable
internal fun ExposedDropdownMenuBoxScope.mailListSelectionBehaviorMenu(
    readingPane: ReadingPane,
    selectionBehavior: SelectionBehavior,
    expanded: Boolean,
    component: EmailGeneralComponent,
    onExpandedChange: (Boolean) -> Unit,
) {
    SettingsMenuBox(selectionBehavior.label(), expanded, onExpandedChange, enabled = readingPane != ReadingPane.NoSplit) {
        // The same pattern as the reading pane menu, over every SelectionBehavior entry.
        SelectionBehavior.entries.forEach { behavior ->
            SettingsMenuItem(behavior.label(), behavior == selectionBehavior, onExpandedChange) { component.updateSelectionBehavior(behavior) }
        }
    }
}
