/*
 * Provides a Compose text-field transformation that keeps only the final typed character readable.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Masks every character of the text with [mask] except the last one,
 * which stays visible.
 */
internal class PasswordVisualTransformationWithLastCharVisible(val mask: Char = '\u2022') : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        // Output length equals input length, so identity offset mapping stays valid. For example,
        // "1234" shows as three masks then "4", and empty text shows nothing.
        return TransformedText(AnnotatedString((mask.toString().repeat((text.text.length - 1).coerceAtLeast(0)) + text.text.takeLast(1))), OffsetMapping.Identity)
    }

    /**
     * Equality depends only on mask, so two instances with the same mask compare equal and share a
     * hash code.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PasswordVisualTransformationWithLastCharVisible) return false

        if (mask != other.mask) return false

        return true
    }

    override fun hashCode(): Int {
        return mask.hashCode()
    }
}
