/*
 * Draws a text input with a label over an underline. The label shrinks and rises once the field is
 * focused or holds text, and the label and underline colors follow error and focus state. Focus is
 * tracked locally from the inner BasicTextField and, with the caller-owned value, drives two float
 * animations for the label's size and vertical offset. The caller holds the text and must update
 * it from onValueChange, because the field only shows the value passed in.
 */
package app.ui.switches

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ui.theme.AppTheme

/**
 * A text field with a floating label that animates when focused or filled,
 * with a divider line at the bottom and an optional error message below.
 */
@Composable
fun PassTextField(
    modifier: Modifier = Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isError: Boolean = false,
    errorMessage: String? = null,
    enabled: Boolean = true,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default
) {
    // Local focus flag, written only by the onFocusChanged modifier on the inner field; it is not
    // hoisted, so callers cannot force the label to float.
    var isFocused by remember { mutableStateOf(false) }
    // The label floats while focused or whenever text is present, so an unfocused field with
    // content keeps its label raised instead of overlapping the text.
    val isFloating = isFocused || value.isNotEmpty()
    // Read during composition because the semantics block below runs later and needs the context
    // to format a string resource.
    val context = LocalContext.current

    // Animates between 16, the same size as the input text, and 12 when floating; the value is
    // used as sp for both fontSize and the autoSize upper bound.
    val labelSize by animateFloatAsState(
        targetValue = if (isFloating) 12f else 16f,
        label = "labelSize"
    )
    // Example: on gaining focus the offset animates from 0 to -20, so the label text, which starts
    // 8dp down inside its own padding, ends at -12dp, within the Box's 12dp top padding.
    val labelOffset by animateFloatAsState(
        targetValue = if (isFloating) -20f else 0f,
        label = "labelOffset"
    )

    Column(
        modifier = modifier.fillMaxWidth()
    ) {
        // Label and input overlap inside this Box; the label takes no part in the field's layout,
        // so its movement never shifts the text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
        ) {
            // Floating label
            Text(
                text = label,
                modifier = Modifier
                    .padding(vertical = 8.dp)
                    .offset(y = labelOffset.dp)
                    .clearAndSetSemantics { }, // Hide from accessibility since it's a label
                color = when {
                    // Error color takes priority over focus color, and the divider below repeats
                    // the same order so both stay in step.
                    isError -> AppTheme.colors.error
                    isFocused -> AppTheme.colors.primary
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                },
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 8.sp,
                    maxFontSize = labelSize.sp
                ),
                fontSize = labelSize.sp,
                fontWeight = FontWeight.Normal,
                maxLines = 1
            )

            // Supplies the visible text and underline; its decorationBox stacks the editable text
            // above a spacer and divider.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .onFocusChanged { isFocused = it.isFocused }
                    .semantics {
                        // Gives the field a spoken name built from the label, because the label
                        // Text above has its semantics cleared and would otherwise not be
                        // announced.
                        contentDescription =
                            context.getString(R.string.text_field_description_format, label)
                    },
                enabled = enabled,
                textStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp
                ),
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                singleLine = singleLine,
                cursorBrush = SolidColor(AppTheme.colors.primary),
                decorationBox = { innerTextField ->
                    Column(
                        modifier = Modifier.padding(vertical = 4.dp)
                    ) {
                        // BasicTextField expects innerTextField to be called once inside the
                        // decoration box; here it places the editable text above the underline.
                        innerTextField()
                        Spacer(modifier = Modifier.height(10.dp))
                        // Underline whose color follows the same error-then-focus priority as the
                        // label.
                        HorizontalDivider(
                            thickness = 1.dp,
                            color = when {
                                isError -> AppTheme.colors.error
                                isFocused -> AppTheme.colors.primary
                                else -> MaterialTheme.colorScheme.onSurfaceVariant
                            }
                        )
                    }
                }
            )
        }

        // With isError true but a null message, only the label and underline colors change and
        // nothing is added below.
        if (isError && errorMessage != null) {
            Text(
                text = errorMessage,
                modifier = Modifier
                    .semantics {
                        // A polite live region lets screen readers announce the message when it
                        // appears or changes, without cutting off current speech.
                        liveRegion = LiveRegionMode.Polite
                        contentDescription = errorMessage
                    }
                    .padding(top = 4.dp),
                fontWeight = FontWeight.Normal,
                style = MaterialTheme.typography.bodySmall.copy(
                    color = MaterialTheme.colorScheme.error
                )
            )
        }
    }
}
