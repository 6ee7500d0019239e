package so.rework.app.ui.screens.settings

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.ninefolders.hd3.domain.logging.LoggingLevel
import com.ninefolders.hd3.domain.model.ReadingPane
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import so.rework.app.data.ServiceLocator
import so.rework.app.ui.screens.settings.email.DefaultEmailGeneralComponent
import so.rework.app.ui.screens.settings.email.EmailGeneralView
import so.rework.app.ui.screens.settings.general.DefaultGeneralLabsComponent
import so.rework.app.ui.screens.settings.general.GeneralLabsView
import androidx.compose.runtime.CompositionLocalProvider
import so.rework.app.ui.theme.LocalRendaVanFontFamily
import so.rework.app.ui.theme.RendaVanTheme
import so.rework.app.ui.theme.appFontFamily
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse

@OptIn(ExperimentalTestApi::class)
class SettingsViewsTest {
    @TempDir
    lateinit var dataDir: File

    @BeforeEach
    fun open() = ServiceLocator.open(dataDir, File("stubs/accountserver-data"))

    private fun context() = DefaultComponentContext(LifecycleRegistry())

    @Test
    fun `the mail settings change the preferences they show`() = runComposeUiTest {
        val component = DefaultEmailGeneralComponent(context())
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { EmailGeneralView(component) } } }
        val prefs = ServiceLocator.preferenceRepository
        assertEquals(true, prefs.organizeByThread)
        onAllNodes(isToggleable()).onFirst().performClick()
        waitForIdle()
        assertFalse(prefs.organizeByThread)

        onNodeWithText("Right").performClick()
        onNodeWithText("Bottom").performClick()
        waitForIdle()
        assertEquals(ReadingPane.Bottom, prefs.readingPane)
        // The menu closed after the pick.
        onNodeWithText("Off").assertDoesNotExist()
    }

    @Test
    fun `the general settings change the logging level`() = runComposeUiTest {
        val component = DefaultGeneralLabsComponent(context())
        setContent { CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) { RendaVanTheme { GeneralLabsView(component) } } }
        onNodeWithText(LoggingLevel.Error.name).performClick()
        onNodeWithText(LoggingLevel.Verbose.name).performClick()
        waitForIdle()
        assertEquals(LoggingLevel.Verbose, ServiceLocator.preferenceRepository.loggingLevel)
    }
}
