/*
 * Builds a form that pairs an identity-document editor with an optional SNILS number field and a
 * save button. The document fields live in an activity-scoped IdentityDocumentEditViewModel, while
 * the SNILS text and its error flag are local Compose state. On save, the document is validated
 * through the view model and a non-empty SNILS is checked against its checksum. onSubmit runs only
 * when both checks pass.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.profile.identityDocument.IdentityDocumentEdit
import ru.jalnezo.simedpatientcommon.profile.identityDocument.IdentityDocumentEditViewModel
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Lays out children in a row with 7dp gaps, centered vertically.
 */
@Composable
fun FormRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * Used both as the input filter's limit and as the exact length the checksum check requires.
 */
private const val SNILS_LENGTH = 11

// SNILS checksum: weighted sum of the first nine digits modulo 101 must match the last two digits
private fun validateSNILS(iian: String): Boolean {
    // Checking the length first guarantees that indices 9 and 10 exist below.
    if (iian.length != SNILS_LENGTH)
        return false
    // Because map is inline, this return exits validateSNILS, so any non-digit rejects the number.
    val digits = iian.map { if (it.isDigit()) it.digitToInt() else return false }
    var checkSum = 0
    // Digit 8 gets weight 1 and digit 0 gets weight 9. For 123456789 the sum is 165, and 165 mod
    // 101 is 64, so 12345678964 passes.
    for (j in digits.indices) {
        if (j < 9) {
            checkSum += digits[8 - j] * (j + 1)
        }
    }
    checkSum %= 101
    // A remainder of 100 splits into tens digit 0 and ones digit 0, so it matches a 00 check pair.
    if ((checkSum % 10) != digits[10] || (checkSum / 10 % 10) != digits[9])
        return false
    return true
}

@Composable
fun IdentityDocumentForm(
    type: IdentityDocumentType? = IdentityDocumentType.PassportRF,
    document: IdentityDocument? = null,
    initialSnils: String? = null,
    enabled: Boolean = true,
    onSubmit: (IdentityDocument, String) -> Unit
) {
    // Scoped to the activity, so the document state outlives this composable.
    val model: IdentityDocumentEditViewModel =
        viewModel(viewModelStoreOwner = LocalActivity.current as ComponentActivity)
    var snils by remember { mutableStateOf(initialSnils ?: "") }
    val doFilter by remember { mutableStateOf(StringUtils.createNumericInputFilter(SNILS_LENGTH)) }
    var isSnilsError by remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        TextH3(stringResource(R.string.user_identity_doc))
        // A null type falls back to PassportRF.
        IdentityDocumentEdit(document, type ?: IdentityDocumentType.PassportRF, enabled)
        HorizontalDivider(Modifier.padding(vertical = 10.dp))
        TextH3("СНИЛС")
        TextEdit(
            value = snils,
            onValueChange = {
                snils = doFilter(it)
                isSnilsError = false
            },
            Modifier.fillMaxWidth().padding(top = 10.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            trailingIcon = if (enabled) {
                { ResetButton { snils = "" } }
            } else null,
            visualTransformation = MaskVisualTransformation("###-###-### ##"),
            isError = isSnilsError,
            enabled = enabled,
            placeholder = identityDocumentPlaceholderText
        )
        // Pushes the save button to the bottom of the column.
        Spacer(Modifier.weight(1f))
        PrimaryButton(
            "Сохранить",
            Modifier.fillMaxWidth(),
            enabled = enabled,
            onClick = remember(keyboardController, focusManager, model, onSubmit) {
                {
                    keyboardController?.hide()
                    focusManager.clearFocus()
                    // Runs whatever the SNILS result is, so both kinds of error can show at once.
                    val isValid = model.validate()
                    // An empty SNILS is accepted as absent.
                    if (snils.isNotEmpty() && !validateSNILS(snils)) {
                        isSnilsError = true
                    }
                    // The SNILS error flag still blocks submit until the field is edited again.
                    if (isValid && !isSnilsError)
                        onSubmit(model.getIdentityDocument(), snils)
                }
            }
        )
    }
}
