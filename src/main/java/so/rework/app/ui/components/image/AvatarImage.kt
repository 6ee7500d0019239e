package so.rework.app.ui.components.image

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.isSpecified
import com.ninefolders.hd3.domain.model.virtual.Account
import com.ninefolders.hd3.domain.model.virtual.Person
import so.rework.app.ui.theme.RendaVanTheme

private val avatarPalette = listOf(0xFF5C6BC0, 0xFF26A69A, 0xFFEF6C00, 0xFF8D6E63, 0xFFAB47BC, 0xFF42A5F5)

/** The colour an address's letter photo gets when nothing else gives one. */
fun avatarColorOf(address: String?): Color =
    Color(avatarPalette[Math.floorMod(address.orEmpty().lowercase().hashCode(), avatarPalette.size)])

/**
 * A person's avatar: [fallback] when the caller gives its own photo, else the person's initial in a
 * circle of [backgroundColor] (ARGB) or of a colour made from the address.
 */
@Composable
fun AvatarImage(
    modifier: Modifier = Modifier,
    person: Person,
    size: Dp = Dp.Unspecified,
    backgroundColor: Int? = null,
    fallback: (@Composable () -> Unit)? = null,
) {
    val sized = if (size.isSpecified) modifier.size(size) else modifier
    if (fallback != null) {
        Box(sized, contentAlignment = Alignment.Center) { fallback() }
        return
    }
    val color = backgroundColor?.let { Color(it or 0xFF000000.toInt()) } ?: avatarColorOf(person.emailAddress)
    DefaultPhoto(sized, color, person.displayName, person.emailAddress, TextUnit.Unspecified)
}

/** The signed-in account's avatar, in the account's colour. */
@Composable
fun AvatarImage(modifier: Modifier, account: Account) =
    AvatarImage(modifier, Person(account.displayName, account.emailAddress), backgroundColor = account.accountColor.takeIf { it != 0 })

/**
 * A letter photo: the first letter of the name (else of the address) on a circle of [color].
 */
@Composable
fun DefaultPhoto(
    modifier: Modifier = Modifier,
    color: Color,
    name: String?,
    email: String?,
    fontSize: TextUnit,
    isGroup: Boolean = false,
) {
    val letter = if (isGroup && name.isNullOrBlank()) "#" else
        (name?.takeIf { it.isNotBlank() } ?: email.orEmpty()).firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "?"
    Box(modifier.fillMaxSize().background(color, CircleShape), contentAlignment = Alignment.Center) {
        Text(
            letter,
            color = Color.White,
            fontSize = fontSize,
            style = RendaVanTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
        )
    }
}
