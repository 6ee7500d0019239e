/*
 * Checks that the generated Res accessors load strings, images and fonts, and that RendaVanTheme
 * gives its colors, typography and window sizes to content. The resource tests call the compose
 * resources API directly inside runBlocking. The theme test renders a Text inside the theme and
 * reads values back from the semantics tree and from a captured variable.
 */
package so.rework.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import app.rendavan.desktop.desktop.generated.resources.PretendardGOV_Bold
import app.rendavan.desktop.desktop.generated.resources.Res
import app.rendavan.desktop.desktop.generated.resources.allDrawableResources
import app.rendavan.desktop.desktop.generated.resources.allStringResources
import app.rendavan.desktop.desktop.generated.resources.app_title
import app.rendavan.desktop.desktop.generated.resources.conversation_moved
import app.rendavan.desktop.desktop.generated.resources.toolbar_delete
import kotlinx.coroutines.runBlocking
import so.rework.app.ui.theme.colors.ExtendedLightColors
import org.jetbrains.compose.resources.getDrawableResourceBytes
import org.jetbrains.compose.resources.getFontResourceBytes
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class ResourcesAndThemeTest {
    @Test
    fun stringsResolveFromTheCvrWithTheirArguments() = runBlocking {
        assertEquals("RendaVan", getString(Res.string.app_title))
        // The format arguments fill the string's placeholders in order: 3, then 'Inbox'.
        assertEquals("3 moved to Inbox", getString(Res.string.conversation_moved, 3, "Inbox"))
        // Every collected string reads back from its own slice of the .cvr.
        Res.allStringResources.values.forEach { assertTrue(getString(it).isNotEmpty(), it.key) }
    }

    @Test
    fun drawablesAndFontsResolve() = runBlocking {
        val env = getSystemResourceEnvironment()
        val png = getDrawableResourceBytes(env, Res.drawable.toolbar_delete)
        // The first four bytes must be the PNG signature. The 'and 0xff' turns each signed byte
        // into 0 to 255, so that 0x89 compares equal.
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), png.take(4).map { it.toInt() and 0xff })
        // The drawable count is pinned, so adding or removing an image makes this test fail.
        assertEquals(92, Res.allDrawableResources.size)
        // A font of over 10,000 bytes shows that real font data was read.
        assertTrue(getFontResourceBytes(env, Res.font.PretendardGOV_Bold).size > 10_000)
    }

    @Test
    fun themeProvidesColorsTypographyAndSizes() = runComposeUiTest {
        // This is set during composition, so the test can check MaterialTheme's primary color
        // after setContent.
        var primary = androidx.compose.ui.graphics.Color.Unspecified
        setContent {
            androidx.compose.runtime.CompositionLocalProvider(LocalRendaVanFontFamily provides appFontFamily) {
                RendaVanTheme {
                    primary = MaterialTheme.colorScheme.primary
                    Text(
                        "${RendaVanTheme.windowSize.mainWindowMinSize.width}",
                        style = RendaVanTheme.typography.titleMedium,
                        color = RendaVanTheme.colorScheme.primaryText,
                    )
                }
            }
        }
        // The main window's minimum width renders as the text '1000'.
        onNodeWithText("1000").assertExists()
        // The theme must map its primaryHighlight color into MaterialTheme's primary slot.
        assertEquals(ExtendedLightColors.primaryHighlight, primary)
    }
}
