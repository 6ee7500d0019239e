/*
 * Holds the decoration settings for a text field whose value is a TextFieldValue, and draws them
 * around the inner text field composable when invoked. It mirrors the String variant: construction
 * fixes every setting, and invoke chooses between a caller-supplied decoration and
 * OxTextFieldDefaults.DecorationBox with a ContainerBox built from the same state. The one
 * difference is that only the text of the value reaches the default decoration.
 */
package so.rework.app.ui.components.edittext

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation

/**
 * [TextFieldValue]形式の入力用デコレーションクラス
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
internal class OxTextFieldValueDecoration(
    private val decorationBox: (@Composable (innerTextField: @Composable () -> Unit) -> Unit)?,
    private val value: TextFieldValue,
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
     * Called from composition with the inner field. invoke passes the field through untouched and
     * leaves the chosen decoration to place it.
     */
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        // A non-null decorationBox wins outright. It receives only innerTextField, so in that case
        // this class applies none of label, icons, padding, colors or the value itself.
        if (decorationBox != null) {
            decorationBox.invoke(innerTextField)
        } else {
            // value.text drops the selection and composition ranges, so moving the cursor without
            // editing changes nothing the default decoration receives. For example, a value with
            // text "abc" and the selection at 1 passes exactly the same arguments as one with the
            // selection at 3.
            OxTextFieldDefaults.DecorationBox(
                value = value.text,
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
