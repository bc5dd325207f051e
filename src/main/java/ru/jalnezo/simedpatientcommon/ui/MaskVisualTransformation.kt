/*
 * Formats raw input for display by interleaving it with a mask's literal characters and a fixed
 * prefix, and maps cursor positions between raw and displayed text. filter builds the displayed
 * string, and offsetTranslator supplies the cursor mapping from the same mask and prefix.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import kotlin.math.absoluteValue

class MaskVisualTransformation(
    private val mask: String,
    private val prefix: String = "",
    private val insertNextSpecialSymbol: Boolean = false
) : VisualTransformation {
    // '#' marks a slot for user input; every other mask character is inserted as-is
    private val specialSymbolsIndices = mask.indices.filter { mask[it] != '#' }

    override fun filter(text: AnnotatedString): TransformedText {

        var out = ""
        var maskIndex = 0
        // Literal mask characters at the current position are copied before each input character,
        // so mask "(##)" with input "12" yields "(12".
        text.forEach { char ->
            while (specialSymbolsIndices.contains(maskIndex)) {
                out += mask[maskIndex]
                maskIndex++
            }
            out += char
            maskIndex++
        }

        // Appends the literals that follow the last typed character, so "(12" becomes "(12)".
        if (insertNextSpecialSymbol) {
            while (specialSymbolsIndices.contains(maskIndex)) {
                out += mask[maskIndex]
                maskIndex++
            }
        }
        return TransformedText(
            AnnotatedString(prefix + out),
            offsetTranslator()
        )
    }


    private fun offsetTranslator() = object : OffsetMapping {

        override fun originalToTransformed(offset: Int): Int {
            if (offset.absoluteValue == 0) {
                return prefix.length
            }
            var output = mask
            var slotCount = 0
            for ((index, c) in mask.withIndex()) {

                // Once the count reaches offset, output holds the mask before the offset-th slot,
                // whose length is that slot's index.
                if (c == '#') slotCount++
                if (slotCount >= offset.absoluteValue) {
                    output = mask.substring(0, index)
                    break
                }
            }

            return (if (insertNextSpecialSymbol) {
                if ((output.length + 1) >= mask.length) {
                    mask.length
                } else {
                    // Moves the cursor past literals to the next slot, or to the mask end if no
                    // slot remains.
                    mask.indexOf('#', output.length + 1).let { if (it < 0) mask.length else it }
                }
            } else {
                output.length + 1
            }) + prefix.length
        }

        // Counts input slots among the displayed characters before offset, ignoring the prefix.
        override fun transformedToOriginal(offset: Int): Int = mask
            .take((offset.absoluteValue - prefix.length).coerceAtLeast(0))
            .count { it == '#' }
    }
}
