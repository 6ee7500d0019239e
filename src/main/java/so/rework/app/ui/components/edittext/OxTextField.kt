/*
 * Provides the app's text inputs: themed material colours, plain and outlined fields, a titled
 * read-only picker and a search box. OxTextField, in its String and TextFieldValue forms, drives a
 * BasicTextField. It passes the caller's options, the colours and a shared interaction source to
 * the matching Ox decoration function, whose result wraps the inner text field. The colours come
 * from TextFieldDefaults.toOxTextFieldColors, and OxTextFieldColors picks indicator and container
 * colours for a state by a fixed precedence. OxOutlinedTextField, OxTextFieldWithMenu and
 * OxSearchTextField build on material's outlined field pieces instead of the Ox decoration.
 */
package so.rework.app.ui.components.edittext

import androidx.compose.foundation.clickable
import so.rework.app.ui.components.buttons.OxIconButton
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Close
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import so.rework.app.ui.theme.RendaVanTheme

/**
 * The colours the Ox decorations pick from for a state, read from material TextFieldColors.
 */
@Immutable
class OxTextFieldColors(private val colors: TextFieldColors) {
    /**
     * Precedence is disabled, then error, then focus. A disabled field in error gets
     * disabledIndicatorColor, and an enabled, focused field in error gets errorIndicatorColor.
     */
    fun indicatorColor(enabled: Boolean, isError: Boolean, focused: Boolean): Color = when {
        !enabled -> colors.disabledIndicatorColor
        isError -> colors.errorIndicatorColor
        focused -> colors.focusedIndicatorColor
        else -> colors.unfocusedIndicatorColor
    }

    /**
     * Same precedence as indicatorColor. With the Ox colours, the focused and unfocused containers
     * are both transparent.
     */
    fun containerColor(enabled: Boolean, isError: Boolean, focused: Boolean): Color = when {
        !enabled -> colors.disabledContainerColor
        isError -> colors.errorContainerColor
        focused -> colors.focusedContainerColor
        else -> colors.unfocusedContainerColor
    }
}

/**
 * Wraps the given colours without changing them.
 */
fun TextFieldColors.toOxTextFieldColors(): OxTextFieldColors = OxTextFieldColors(this)

/**
 * The Ox field colours: transparent container, theme text, and the given indicator colours.
 */
@Composable
fun TextFieldDefaults.toOxTextFieldColors(
    disabledTextColor: Color = RendaVanTheme.colorScheme.secondaryText,
    disabledContainerColor: Color = Color.Transparent,
    focusedIndicatorColor: Color = RendaVanTheme.colorScheme.primaryHighlight,
    unfocusedIndicatorColor: Color = RendaVanTheme.colorScheme.mainContainerOutline,
    disabledIndicatorColor: Color = RendaVanTheme.colorScheme.mainContainerOutline,
): TextFieldColors = colors(
    focusedTextColor = RendaVanTheme.colorScheme.primaryText,
    unfocusedTextColor = RendaVanTheme.colorScheme.primaryText,
    disabledTextColor = disabledTextColor,
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
    disabledContainerColor = disabledContainerColor,
    cursorColor = RendaVanTheme.colorScheme.primaryHighlight,
    focusedIndicatorColor = focusedIndicatorColor,
    unfocusedIndicatorColor = unfocusedIndicatorColor,
    disabledIndicatorColor = disabledIndicatorColor,
    focusedPlaceholderColor = RendaVanTheme.colorScheme.placeholderColor,
    unfocusedPlaceholderColor = RendaVanTheme.colorScheme.placeholderColor,
)

/**
 * Text field over a String; decorationBox, when given, replaces the Ox decoration.
 */
@Composable
fun OxTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = RendaVanTheme.typography.bodyMedium,
    placeholder: @Composable (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    shape: Shape = RoundedCornerShape(8.dp),
    colors: TextFieldColors = TextFieldDefaults.toOxTextFieldColors(),
    decorationBox: (@Composable (innerTextField: @Composable () -> Unit) -> Unit)? = null,
    contentPadding: PaddingValues = TextFieldDefaults.contentPaddingWithoutLabel(),
) {
    // Shared between BasicTextField and the decoration so both see the same focus and press
    // events; remembered so it survives recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // Text colour depends only on enabled, so any enabled field uses focusedTextColor, focused or
    // not. The caller's decorationBox goes to OxTextFieldStringDecoration along with value,
    // enabled, singleLine, placeholder, shape, colours and padding. The composable it returns is
    // invoked with innerTextField.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle = textStyle.copy(color = if (enabled) colors.focusedTextColor else colors.disabledTextColor),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(colors.cursorColor),
        decorationBox = { innerTextField -> OxTextFieldStringDecoration(
            decorationBox, value, enabled, singleLine, VisualTransformation.None, interactionSource, false,
            null, placeholder, null, null, null, null, null, shape, colors, contentPadding,
        ).invoke(innerTextField) },
    )
}

/**
 * Text field over a TextFieldValue, which keeps the selection; otherwise as the String field.
 */
@Composable
fun OxTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = RendaVanTheme.typography.bodyMedium,
    placeholder: @Composable (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    shape: Shape = RoundedCornerShape(8.dp),
    colors: TextFieldColors = TextFieldDefaults.toOxTextFieldColors(),
    decorationBox: (@Composable (innerTextField: @Composable () -> Unit) -> Unit)? = null,
    contentPadding: PaddingValues = TextFieldDefaults.contentPaddingWithoutLabel(),
) {
    // A separate remembered source, shared in the same way by this overload's field and
    // decoration.
    val interactionSource = remember { MutableInteractionSource() }
    // Same set-up as the String overload, except that value stays a TextFieldValue, so selection
    // and composition survive edits. OxTextFieldValueDecoration builds the decoration.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle = textStyle.copy(color = if (enabled) colors.focusedTextColor else colors.disabledTextColor),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(colors.cursorColor),
        decorationBox = { innerTextField -> OxTextFieldValueDecoration(
            decorationBox, value, enabled, singleLine, VisualTransformation.None, interactionSource, false,
            null, placeholder, null, null, null, null, null, shape, colors, contentPadding,
        ).invoke(innerTextField) },
    )
}

/**
 * Always a single line with an 8 dp rounded outline; it takes no keyboard options or actions.
 */
@Composable
fun OxOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = RendaVanTheme.typography.bodyMedium,
    placeholder: @Composable (() -> Unit)? = null,
) {
    // Compact padding, so the text fits the 36-40 dp rows the callers give the field.
    val interactionSource = remember { MutableInteractionSource() }
    // Only border and cursor colours are set; the text colours read below for the enabled and
    // disabled states are material's defaults.
    val colors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = RendaVanTheme.colorScheme.primaryHighlight,
        unfocusedBorderColor = RendaVanTheme.colorScheme.mainContainerOutline,
        cursorColor = RendaVanTheme.colorScheme.primaryHighlight,
    )
    // The decoration is material's outlined DecorationBox with its container drawn explicitly. The
    // false passed to Container is isError, so the outline never takes the error colour.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        textStyle = textStyle.copy(color = if (enabled) colors.focusedTextColor else colors.disabledTextColor),
        singleLine = true,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(colors.cursorColor),
        decorationBox = { innerTextField ->
            OutlinedTextFieldDefaults.DecorationBox(
                value = value, innerTextField = innerTextField, enabled = enabled, singleLine = true,
                visualTransformation = VisualTransformation.None, interactionSource = interactionSource,
                placeholder = placeholder, colors = colors, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                container = { OutlinedTextFieldDefaults.Container(enabled, false, interactionSource, Modifier, colors, RoundedCornerShape(8.dp)) },
            )
        },
    )
}

/** What a click on an OxTextFieldWithMenu does: run onClick, or open its menu. */
enum class ActionType { Click, DropdownMenu }

/**
 * A titled read-only value. With ActionType.Click a click runs onClick; with DropdownMenu it opens
 * menuContent, which gets the open state so its items can close it.
 */
@Composable
fun OxTextFieldWithMenu(
    title: String,
    value: String,
    onClick: () -> Unit,
    actionType: ActionType,
    modifier: Modifier = Modifier,
    menuContent: (@Composable (expanded: MutableState<Boolean>) -> Unit)? = null,
) = Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
    // The open flag lives here and is handed to menuContent as a MutableState, so the menu's items
    // close it by setting value to false.
    val expanded = remember { mutableStateOf(false) }
    // The title sits 4 dp above the field, in the secondary text colour.
    Text(title, style = RendaVanTheme.typography.settingItem, color = RendaVanTheme.colorScheme.secondaryText)
    Box {
        // readOnly and enabled = false keep the field from taking focus or text. The disabled
        // colours are overridden with the normal text and outline colours so the field does not
        // look greyed.
        OutlinedTextField(
            value = value,
            onValueChange = {},
            readOnly = true,
            enabled = false,
            singleLine = true,
            textStyle = RendaVanTheme.typography.bodyMedium,
            trailingIcon = {
                Icon(if (actionType == ActionType.DropdownMenu) Icons.Default.ArrowDropDown else Icons.Default.ChevronRight, null)
            },
            shape = RoundedCornerShape(8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                disabledTextColor = RendaVanTheme.colorScheme.primaryText,
                disabledBorderColor = RendaVanTheme.colorScheme.mainContainerOutline,
                disabledTrailingIconColor = RendaVanTheme.colorScheme.secondaryText,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .pointerHoverIcon(PointerIcon.Hand)
                .clickable {
                    // A DropdownMenu field with no menuContent falls back to onClick rather than
                    // setting a flag nothing reads.
                    if (actionType == ActionType.DropdownMenu && menuContent != null) expanded.value = true else onClick()
                },
        )
        // Composed inside the same Box as the field, so a DropdownMenu in menuContent anchors to
        // the field.
        if (actionType == ActionType.DropdownMenu) menuContent?.invoke(expanded)
    }
}

/**
 * A pane's search field in the title row: a search icon, the query, and a cross that clears it.
 * With onSearch, the keyboard's search action runs it.
 */
@Composable
fun OxSearchTextField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    onSearch: (() -> Unit)? = null,
) = OutlinedTextField(
    value = query,
    onValueChange = onQueryChange,
    modifier = modifier.height(48.dp),
    singleLine = true,
    shape = RoundedCornerShape(8.dp),
    textStyle = RendaVanTheme.typography.bodyMedium,
    placeholder = { Text(placeholder, style = RendaVanTheme.typography.bodyMedium) },
    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
    trailingIcon = {
        if (query.isNotEmpty()) {
            // The cross appears only for a non-empty query and clears it through onQueryChange, so
            // the caller's state stays the source of the text. The search IME action is set only
            // when onSearch is given; otherwise KeyboardOptions.Default applies and the action
            // lambda has nothing to call.
            OxIconButton(onClick = { onQueryChange("") }) { Icon(Icons.Default.Close, contentDescription = "clear") }
        }
    },
    keyboardOptions = if (onSearch != null) KeyboardOptions(imeAction = ImeAction.Search) else KeyboardOptions.Default,
    keyboardActions = KeyboardActions(onSearch = { onSearch?.invoke() }),
    colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White),
)
