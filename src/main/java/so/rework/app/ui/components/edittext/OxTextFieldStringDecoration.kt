/*
 * Holds every setting for the decoration around a text field whose value is a plain String, and
 * draws that decoration when invoked with the inner text field composable. All settings are fixed
 * at construction. The composable invoke either hands the inner field to a caller-supplied
 * decoration, or forwards the stored settings to OxTextFieldDefaults.DecorationBox. In the second
 * case it also builds a container from the same enabled, error, interaction, colour and shape
 * values. Because invoke is an operator, an instance can be called like a composable function that
 * takes the inner field.
 */
package so.rework.app.ui.components.edittext

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.input.VisualTransformation

/**
 * [String]形式の入力用デコレーションクラス
 *
 * @property decorationBox デコレーションレイアウト
 * @property value テキスト
 * @property enabled 有効化するか
 * @property singleLine 単一行表示にするか
 * @property visualTransformation 視覚的変換
 * @property interactionSource 対話状態
 * @property isError エラー状態にするか
 * @property label ラベル：下記のように条件によってフォントサイズも変えてくれる
 * - テキスト未入力のときは[TextField]の中央に表示する。
 * - テキスト入力時は上に移動する。
 * @property placeholder プレースホルダー
 * @property leadingIcon 左端ガワ
 * @property trailingIcon 右端ガワ
 * @property prefix 値の前
 * @property suffix 値の後ろ
 * @property supportingText [TextField]下部のテキスト
 * - [TextField]のエラーと同じ" "
 * @property shape 形
 * @property colors 色情報合わせ品
 * @property contentPadding コンテンツのパディング
 */
internal class OxTextFieldStringDecoration(
    private val decorationBox: (@Composable (innerTextField: @Composable () -> Unit) -> Unit)?,
    private val value: String,
    private val enabled: Boolean,
    private val singleLine: Boolean,
    private val visualTransformation: VisualTransformation,
    private val interactionSource: MutableInteractionSource,
    private val isError: Boolean,
    private val label: @Composable (() -> Unit)?,
    private val placeholder: @Composable (() -> Unit)?,
    private val leadingIcon: @Composable (() -> Unit)?,
    private val trailingIcon: @Composable (() -> Unit)?,
    private val prefix: @Composable (() -> Unit)?,
    private val suffix: @Composable (() -> Unit)?,
    private val supportingText: @Composable (() -> Unit)?,
    private val shape: Shape,
    private val colors: TextFieldColors,
    private val contentPadding: PaddingValues
) {

    /**
     * Must be called from a composable context. innerTextField is passed on unchanged and is never
     * invoked here, so whichever decoration runs decides where the editable text is placed.
     */
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        // decorationBox is a private val, so this null check smart-casts it to non-null. When
        // present it replaces the default layout entirely, and every other stored setting is
        // ignored.
        if (decorationBox != null) {
            decorationBox.invoke(innerTextField)
        } else {
            // The container lambda reuses the same shape and colors given to DecorationBox, so the
            // background and outline follow the same enabled, isError and interactionSource state
            // as the rest of the decoration.
            OxTextFieldDefaults.DecorationBox(
                value = value,
                innerTextField = innerTextField,
                enabled = enabled,
                singleLine = singleLine,
                visualTransformation = visualTransformation,
                interactionSource = interactionSource,
                isError = isError,
                label = label,
                placeholder = placeholder,
                leadingIcon = leadingIcon,
                trailingIcon = trailingIcon,
                prefix = prefix,
                suffix = suffix,
                supportingText = supportingText,
                shape = shape,
                colors = colors,
                contentPadding = contentPadding,
                container = {
                    OxTextFieldDefaults.ContainerBox(
                        enabled = enabled,
                        isError = isError,
                        interactionSource = interactionSource,
                        colors = colors,
                        shape = shape
                    )
                }
            )
        }
    }
}
