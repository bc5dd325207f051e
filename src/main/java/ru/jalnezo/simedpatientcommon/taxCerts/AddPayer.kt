/*
 * Builds a form that collects a taxpayer's personal data, INN and identity document, and hands
 * them to onSubmit once they validate. The profile and document view models are requested with the
 * activity as owner, so they outlive this composable and are reset when it leaves composition. The
 * INN is kept in local state with its own error flag. On confirm, the three checks are combined
 * according to a setting that decides whether the INN is required or can be replaced by the
 * document.
 */
package ru.jalnezo.simedpatientcommon.taxCerts

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.profile.identityDocument.IdentityDocumentEdit
import ru.jalnezo.simedpatientcommon.profile.identityDocument.IdentityDocumentEditViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.FormRow
import ru.jalnezo.simedpatientcommon.profile.newProfile.ProfileDataEdit
import ru.jalnezo.simedpatientcommon.profile.newProfile.ProfileDataEditViewModel
import ru.jalnezo.simedpatientcommon.ui.InfoText
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Hairline divider in the colorLine resource colour, used to separate the form sections.
 */
@Composable
private fun HDivider() {
    HorizontalDivider(
        thickness = Dp.Hairline,
        color = colorResource(R.color.colorLine)
    )
}

@Composable
fun AddPayer(onSubmit:
    (UserDataModel, IdentityDocument?, String) -> Unit) {
    // The cast throws if the current activity is missing or is not a ComponentActivity; the
    // activity also serves as the settings context.
    val activity = LocalActivity.current as ComponentActivity
    // Because the activity is the store owner, the view model lives past this screen, which is why
    // onDispose resets it.
    val profileVm = viewModel<ProfileDataEditViewModel>(viewModelStoreOwner = activity)
    val docVm = viewModel<IdentityDocumentEditViewModel>(viewModelStoreOwner = activity)
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Holds the raw digits only; the mask formats them for display but never writes separators
    // into this value.
    var inn by remember { mutableStateOf("") }
    // Inverted flag: true means the field is not flagged. isError is passed !isInnAccepted.
    var isInnAccepted by remember { mutableStateOf(true) }

    // With no keys, remember reads the setting once, so a change to it takes effect only when the
    // form is recomposed from scratch.
    val innIsMandatory = remember {
        SettingsManager.getBooleanOption(
            activity,
            SettingType.InnIsMandatoryInTaxationRequests,
            false
        )
    }

    // Clears both activity-scoped view models so that a later visit starts with empty fields.
    DisposableEffect(Unit) {
        onDispose {
            profileVm.reset()
            docVm.reset()
        }
    }
    Column(
        modifier = Modifier.pagePadding(10.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        horizontalAlignment = Alignment.Start
    ) {
        TextH3("Налогоплательщик")

        // The hint follows the same rule as the confirm check: INN alone when mandatory, otherwise
        // INN or the document.
        InfoText(text = if (innIsMandatory)
           "Укажите данные налогоплательщика: ФИО, дату рождения и ИНН."
        else
           "Укажите данные налогоплательщика: ФИО, дату рождения, а также ИНН либо данные документа, удостоверяющего личность."
        )

        ProfileDataEdit(
            showRole = false,
            showLabels = false
        )

        HDivider()

        TextH3("ИНН")

        if(innIsMandatory) {
            InfoText(text = "Необходимо указать ИНН налогоплательщика.")
        }

        FormRow(
            "ИНН"
        ) {
            TextEdit(
                value = inn,
                onValueChange = {
                    inn = StringUtils.numericInputFilter(it, 12)
                    isInnAccepted = true
                },
                visualTransformation = MaskVisualTransformation(mask = "#### ###### ##"),
                isError = !isInnAccepted,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                placeholder = { PlaceholderText("1234 567890 12") }
            )
        }

        HDivider()

        TextH3("Документ, удостоверяющий личность")

        IdentityDocumentEdit()

        PrimaryButton(
            text = "Подтвердить",
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                focusManager.clearFocus(true)
                keyboardController?.hide()
                val isUserValid = profileVm.validate()
                val innChecked = validateINN(inn)

                val docValid = docVm.validate()
                // INN alone is required when mandatory, otherwise either INN or the identity document
                val valid = isUserValid &&
                        (if(innIsMandatory)
                            innChecked
                         else
                            (innChecked || docValid)
                        )

                if((!innChecked && inn.isNotEmpty()) || (innIsMandatory && inn.isEmpty())) {
                    // The INN field is flagged only when it is non-empty but fails validation, or
                    // when it is empty and required; an empty optional INN stays unflagged.
                    isInnAccepted = false
                }

                if(valid) {
                    // The document is passed only when it validated, even if a valid INN alone
                    // already satisfied the check.
                    val doc = if(docValid) docVm.getIdentityDocument() else null
                    // Example: setting off, user valid, INN invalid, document valid, so valid is
                    // true and onSubmit receives the user, the document and an empty INN string.
                    onSubmit(
                        profileVm.getUser(),
                            doc,
                            if(innChecked)
                                inn
                            else
                                ""
                    )
                }
            }
        )
    }
}
