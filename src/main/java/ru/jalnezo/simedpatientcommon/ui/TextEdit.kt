/*
 * Builds a bordered text field on BasicTextField. The border color shows the error, disabled and
 * focused states, and the field can move the cursor to the end of the text when it gains focus.
 * The caller owns the String, while a remembered TextFieldValue keeps the selection and
 * composition. Each recomposition rebuilds that value with the caller's text, so the caller's text
 * always wins. Edits go into the internal state first and reach onValueChange only when the text
 * itself changed. The decoration wraps the Material decoration box and an optional trailing icon
 * in the border and the disabled background.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R

/**
 * Because value is fixed and onValueChange does nothing, typed characters are replaced by the
 * fixed text on the next recomposition.
 */
@Preview
@Composable
fun TestTextEdit() {
    Row(
        modifier = Modifier
            .padding(50.dp)
    ) {
        TextEdit(
            value = "xsdsdsds",
            onValueChange = { },
            Modifier
                .width(150.dp),
            singleLine = true,
            isError = false,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * The default colors make every container and indicator transparent, so the only visible frame is
 * the border drawn in decorationBox, and shape reaches only the Material decoration box.
 */
@Composable
fun TextEdit(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    enabled: Boolean = true,
    backgroundColor: Color = Color.LightGray,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    readOnly: Boolean = false,
    isError: Boolean = false,
    shape: Shape = TextFieldDefaults.shape,
    textAlign: TextAlign = TextAlign.Unspecified,
    prefix: @Composable (() -> Unit)? = null,
    colors: TextFieldColors = TextFieldDefaults.colors(
        focusedPlaceholderColor = Color.LightGray,
        unfocusedPlaceholderColor = Color.LightGray,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        errorContainerColor = Color.Transparent,
        errorIndicatorColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
    ),
    placeholder: @Composable (() -> Unit)? = null,
    trailingIcon: @Composable (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    /** После получения фокуса поле ввода слайдится (перемещается вправо) до конца текста */
    scrollToEndOnFocus: Boolean = false,
    interactionSource: MutableInteractionSource? = null
) {

    // remember has no key, so the source chosen on first composition stays even if the caller
    // later passes a different interactionSource.
    val interActionSource = remember { interactionSource ?: MutableInteractionSource() }
    val isFocused by interActionSource.collectIsFocusedAsState()

    var borderColor = colorResource(id = R.color.colorPrimaryDark)

    // The order sets priority: error beats disabled, and disabled beats focused. A focused field
    // with isError true still gets the warning color, and an enabled, unfocused, error-free field
    // keeps colorPrimaryDark.
    if (isError) {
        borderColor = colorResource(id = R.color.colorWarning)
    } else if (!enabled) {
        borderColor = Color.Gray
    } else if (isFocused) {
        borderColor = colorResource(id = R.color.colorPrimary)
    }


    // Without keys this state survives changes to value, and only its text is overridden below.
    // With scrollToEndOnFocus and "abc", the cursor starts at 3; otherwise it starts at 0.
    var textFieldValueState by remember {
        mutableStateOf(TextFieldValue(
            text = value,
            selection = if (scrollToEndOnFocus) TextRange(value.length, value.length) else TextRange.Zero,
        ))
    }


    // Joins the caller's text with the kept selection and composition. TextFieldValue fits the
    // selection into the new text's range, so a cursor at 5 becomes 2 when value shrinks to "ab".
    val textFieldValue = textFieldValueState.copy(text = value)

    // SideEffect runs after each successful composition. It writes back only when the fitted
    // selection or composition differs, so most recompositions cause no extra state write.
    SideEffect {
        if (textFieldValue.selection != textFieldValueState.selection ||
            textFieldValue.composition != textFieldValueState.composition
        ) {
            textFieldValueState = textFieldValue
            // Please note that if developers update the incoming [value], we need to sync it
            // with [textFieldValueState.text], and we also need to sync
            // [textFieldValueState.selection] and [textFieldValueState.composition] to keep
            // everything consistent. This way, [textFieldValueState] is always
            // single source of truth
        }
    }


    // Keyed on value, so whenever the caller passes new text the last reported text resets to it.
    val previousText = remember(value) {
        mutableStateOf(value)
    }


    // This runs whenever focus, scrollToEndOnFocus or readOnly changes, and acts on each focus
    // gain. For value "abc" the cursor is put at 3. It is skipped while readOnly or unfocused.
    LaunchedEffect(scrollToEndOnFocus, readOnly, isFocused) {
        if (scrollToEndOnFocus && !readOnly && isFocused)
            // Building a fresh TextFieldValue also drops any active composition range.
            textFieldValueState = TextFieldValue(
                text = value,
                selection = TextRange(value.length)
            )
    }

    // The font size is fixed at 15 sp, and only the alignment comes from the caller.
    val textStyle = TextStyle.Default.copy(
        fontSize = 15.sp,
        textAlign = textAlign
    )

    BasicTextField(
        modifier = modifier,
        value = textFieldValue,
        onValueChange = { newValue ->
            textFieldValueState = newValue
            if (previousText.value != newValue.text) {
                // Selection-only changes, such as moving the cursor inside "abc", update the
                // internal state but do not call onValueChange.
                previousText.value = newValue.text
                // The caller receives only the new text, because selection and composition stay
                // inside this field.
                onValueChange(newValue.text)
            }
        },
        enabled = enabled,
        readOnly = readOnly,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        interactionSource = interActionSource,
        decorationBox = @Composable { innerTextField ->
            // places the text field with prefix and placeholder, then the trailing icon
            Row(
                horizontalArrangement = if (textAlign != TextAlign.Center) Arrangement.SpaceBetween else Arrangement.Center,
                verticalAlignment = verticalAlignment,
                modifier = Modifier
                    .border(
                        1.dp,
                        borderColor,
                        shape = RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius))
                    )
                    .background(
                        color = if (enabled) Color.Transparent else backgroundColor,
                        shape = RoundedCornerShape(dimensionResource(id = R.dimen.default_border_radius))
                    )
                    .padding(contentPadding)
            ) {
                // weight(1f) lets the column take all width left beside the trailing icon, and its
                // alignment follows textAlign just like the row arrangement.
                Column(
                    modifier = Modifier
                        .weight(1f),
                    horizontalAlignment = if (textAlign != TextAlign.Center) Alignment.Start else Alignment.CenterHorizontally
                ) {
                    // prefix and placeholder logic
                    TextFieldDefaults.DecorationBox(
                        value = value,
                        innerTextField = innerTextField,
                        enabled = enabled,
                        singleLine = singleLine,
                        visualTransformation = visualTransformation,
                        interactionSource = interActionSource,
                        isError = isError,
                        placeholder = placeholder,
                        prefix = prefix,
                        shape = shape,
                        colors = colors,
                        contentPadding = PaddingValues(0.dp)
                    )
                }
                // Placed after the weighted column, so the icon sits at the row's end, and a null
                // icon draws nothing.
                trailingIcon?.invoke()

            }

        }
    )
}
