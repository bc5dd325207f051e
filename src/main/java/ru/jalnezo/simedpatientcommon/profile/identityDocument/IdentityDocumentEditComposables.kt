/*
 * Holds two composable lambdas that show example hints through PlaceholderText: one for a date
 * field and one for an issuer-code field.
 */
package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.compose.runtime.Composable

import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

object IdentityDocumentEditComposables {
    val dateExample: @Composable () -> Unit = {
        PlaceholderText("дд.мм.гггг")
    }

    val issuerCodeExample: @Composable () -> Unit = {
        PlaceholderText("123-456")
    }
}
