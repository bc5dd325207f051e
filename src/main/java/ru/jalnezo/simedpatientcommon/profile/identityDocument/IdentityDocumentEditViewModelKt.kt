/*
 * Maps a document type to the IdentityDocumentInputOptions from which the view model takes its
 * filters, required flags and lengths. PassportRF gets numeric filters built with 4, 6, 8 and 6
 * for serial, number, date and issuer code, plus display masks, number keyboards and example
 * placeholders. Every other type passes only two filters built by
 * createAlphaNumHyphenInputFilter(10), for serial and number. Everything else comes from the
 * defaults of IdentityDocumentInputOptions. The view model calls this on creation and whenever
 * type changes.
 */
package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType

import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.utils.StringUtils

internal fun getInputOptions(docType: IdentityDocumentType): IdentityDocumentInputOptions {
    return when (docType) {
        IdentityDocumentType.PassportRF -> {
            val serialTransformation = MaskVisualTransformation("## ##")
            val numberTransformation = MaskVisualTransformation("######")
            val serialInputFilter = StringUtils.createNumericInputFilter(4)
            val numberInputFilter = StringUtils.createNumericInputFilter(6)
            // The date filter and the value it stores feed DateUtils.validateDate in the view
            // model's validate and getIdentityDocument.
            val issueDateInputFilter = StringUtils.createNumericInputFilter(8)
            val issuerCodeInputFilter = StringUtils.createNumericInputFilter(6)
            val serialKeyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next,
            )
            val numberKeyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Next,
            )

            // serialLength 4 and numberLength 6 mean validate accepts a non-blank serial or number
            // only at exactly those lengths. numberRequired and issuedByRequired are not passed
            // and keep their defaults.
            IdentityDocumentInputOptions(
                serialRequired = true,
                serialLength = 4,
                numberLength = 6,
                issuerCodeLength = 6,
                serialMask = serialTransformation,
                numberMask = numberTransformation,
                serialValidator = serialInputFilter,
                numberValidator = numberInputFilter,
                issueDateValidator = issueDateInputFilter,
                issuerCodeValidator = issuerCodeInputFilter,
                serialPlaceholder = IdentityDocumentEditViewModelComposables.serialExample,
                numberPlaceholder = IdentityDocumentEditViewModelComposables.numberExample,
                serialKeyboardOptions = serialKeyboardOptions,
                numberKeyboardOptions = numberKeyboardOptions,
            )
        }

        else -> {
            // Lengths, masks, placeholders, keyboard options and the date and issuer-code filters
            // all stay at their defaults for these types.
            IdentityDocumentInputOptions(
                serialValidator = StringUtils.createAlphaNumHyphenInputFilter(10),
                numberValidator = StringUtils.createAlphaNumHyphenInputFilter(10),
            )
        }
    }
}
