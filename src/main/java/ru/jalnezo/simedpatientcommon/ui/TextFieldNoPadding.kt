/*
 * Builds a Material-styled text field on top of BasicTextField, with zero start and end content
 * padding and an optional trailing element placed at the right edge. One interaction source is
 * shared by BasicTextField and the Material decoration box, so the label and the indicator react
 * to the same focus state that is also read here. When a trailing element is given, the Material
 * indicator is made transparent and an underline is drawn behind the whole box instead, so the
 * line also runs under the trailing element. A non-null focused argument overrides the field's own
 * focus for that line's color and thickness.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R

/**
 * TextField без паддинга и с возможностью поместить справа кнопку
 *
 * @see BasicTextField
 */
@Composable
fun TextFieldNoPadding(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    readOnly: Boolean = false,
    enabled: Boolean = true,
    focused: Boolean? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
    label: @Composable (() -> Unit)? = null,
    colors: TextFieldColors = TextFieldDefaults.colors(
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        focusedIndicatorColor = colorResource(id = R.color.colorPrimary),
    ),
    textStyle: TextStyle = TextStyle.Default
) {
    // Remembered so the same source survives recomposition, because focus is tracked through it by
    // both BasicTextField and DecorationBox.
    val interactionSource = remember { MutableInteractionSource() }
    // Becomes true while the field holds focus and triggers recomposition on change, so the
    // hand-drawn line below switches thickness and color with it.
    val isFocused by interactionSource.collectIsFocusedAsState()

    // с trailingIcon линия рисуется вручную через drawBehind, поэтому стандартный индикатор скрываем
    val colorsThatFitForTrailingIcon =
        remember(trailingIcon, colors) {
            // Without a trailing element the caller's colors pass through unchanged, and
            // DecorationBox draws its usual indicator.
            if (trailingIcon == null) colors else
                colors.copy(
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
        }
    // Value, enabled, singleLine and visualTransformation are passed to both BasicTextField and
    // the decoration box, so the label's placement matches the text actually shown.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        interactionSource = interactionSource,
        decorationBox = @Composable { innerTextField ->
            // places text field with label, trailing icon
            Box(
                Modifier.height(IntrinsicSize.Min) // высота по минимальной внутренней высоте содержимого
                    .then(
                        // рисуем только когда есть trailingIcon
                        if (trailingIcon != null) Modifier.drawBehind {
                            // focused == null -> берётся состояние фокуса поля
                            val lineWidth = if (focused ?: isFocused) TextFieldDefaults.FocusedIndicatorThickness.toPx()
                                else TextFieldDefaults.UnfocusedIndicatorThickness.toPx()
                            // A stroke is centered on its y coordinate, so lifting it by half its
                            // width keeps all of it inside the box: with a 56px height and a 2px
                            // width the line sits at 55 and covers 54 to 56.
                            val linePosY = size.height - lineWidth/2
                            // Reads the caller's original colors, not the copy with transparent
                            // indicators, so the drawn line still gets the intended focused and
                            // unfocused colors.
                            drawLine(
                                if (focused ?: isFocused) colors.focusedIndicatorColor else colors.unfocusedIndicatorColor,
                                Offset(0f, linePosY), Offset(size.width, linePosY),
                                strokeWidth = lineWidth
                            )
                        } else Modifier
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // горизонтальные отступы обнуляем, вертикальные по умолчанию
                val contentPadding = if (label != null) TextFieldDefaults.contentPaddingWithLabel(
                        start = 0.dp,
                        end = 0.dp
                    ) else TextFieldDefaults.contentPaddingWithoutLabel(
                        start = 0.dp,
                        end = 0.dp
                    )
                // Draws the container, label and inner text using colors adjusted for the trailing
                // case; its measured size drives the Box's intrinsic height.
                TextFieldDefaults.DecorationBox(
                    value = value,
                    visualTransformation = visualTransformation,
                    innerTextField = innerTextField,
                    label = label,
                    singleLine = singleLine,
                    enabled = enabled,
                    interactionSource = interactionSource,
                    colors = colorsThatFitForTrailingIcon,
                    contentPadding = contentPadding
            )
                // The Box stacks this column on top of the decoration box rather than reserving
                // separate space beside it.
                if (trailingIcon != null) {
                    // Filling the Box height and centering vertically keeps the trailing element
                    // in the middle of the field, whether or not a label adds height.
                    Column(
                        Modifier
                            .fillMaxHeight()
                            .align(Alignment.CenterEnd),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Invoked inside the decoration box, so it is laid out once per decoration
                        // pass of the field.
                        trailingIcon()
                    }
                }
            }
        }
    )
}
