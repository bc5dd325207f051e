/*
 * Renders an edit form for one identity document whose values live in an
 * IdentityDocumentEditViewModel scoped to the hosting activity, so other composables in that
 * activity that request the same model share this state. Each field reads a model flow through
 * collectAsState and writes back through the matching model setter. The model's invalid flags
 * drive each field's error styling. On entry the form either loads an existing document into the
 * model or, for a new one, sets the requested type. The chosen type decides whether the
 * issuer-code row appears, and the serial and number fields take their mask, placeholder and
 * keyboard from the model's inputOptions.
 */
package ru.jalnezo.simedpatientcommon.profile.identityDocument

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.profile.newProfile.FormRow
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown

// Редактирование одного ДУЛ
@Composable
fun IdentityDocumentEdit(
    document: IdentityDocument? = null,
    type: IdentityDocumentType = IdentityDocumentType.PassportRF,
    enabled: Boolean = true
) {
    // Passing the activity as the store owner makes the model outlive this composable and be
    // shared within the activity; the cast requires a ComponentActivity host with a non-null
    // LocalActivity, otherwise it throws.
    val model = viewModel<IdentityDocumentEditViewModel>(LocalActivity.current as ComponentActivity)

    // The option list is read once and kept across recompositions, so the menu order stays fixed
    // for the life of this composable.
    val options = remember { IdentityDocumentType.sortedOptions }
    // Local UI state only; whether the menu is open is not stored in the model.
    val expanded = remember { mutableStateOf(false) }

    // Every collected value below triggers recomposition when the model emits, which is how setter
    // calls come back to the screen.
    val typeState = model.type.collectAsState()
    val serialState = model.serial.collectAsState()
    val numberState = model.number.collectAsState()
    val issuedDateState = model.issuedDate.collectAsState()
    val issuedByState = model.issuedBy.collectAsState()
    val issuerCodeState = model.issuerCode.collectAsState()

    val isSerialInvalidState = model.isSerialInvalid.collectAsState()
    val isNumberInvalidState = model.isNumberInvalid.collectAsState()
    val isIssuedByInvalidState = model.isIssuedByInvalid.collectAsState()
    val isIssuedDateInvalidState = model.isIssuedDateInvalid.collectAsState()
    val isIssuerCodeInvalidState = model.isIssuerCodeInvalid.collectAsState()

    // Serial and number field settings come from this one state, so they change together whenever
    // the model emits new options.
    val inputOptionsState = model.inputOptions.collectAsState()

    // Keyed on type: runs on first composition and again whenever the caller passes a different
    // type, but only for a new document, so it never overwrites a loaded document's type.
    DisposableEffect(type) {

        if(document == null)
            model.setType(type.num)

        onDispose {}
    }

    // Keyed on document: reloads the model each time a different document instance is passed; a
    // null document leaves the model's current values untouched.
    DisposableEffect(document) {

        if(document != null)
            model.init(document)

        onDispose {}
    }

    Column() {

        ExposedDropdownMenuBox(
            modifier = Modifier.padding(top = 10.dp).height(32.dp),
            expanded = expanded.value,
            onExpandedChange = {
                if(enabled) {
                    // The toggle is ignored when disabled, so a read-only form cannot open the
                    // menu.
                    expanded.value = !expanded.value
                }
            }
        ) {

            // Read-only anchor showing the current type's label; typing is blocked and only the
            // menu changes the value.
            TextEdit(
                value = stringResource(typeState.value.textId),
                onValueChange = {},
                modifier = Modifier
                    .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                    .fillMaxWidth(),
                readOnly = true,
                enabled = enabled,
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
                }
            )
            // Resolved as a member of the ExposedDropdownMenuBox scope, which positions the menu
            // against the anchor above.
            ExposedDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                modifier = Modifier.cropDropdown()
            ) {
                // Choosing an item sets the type in the model and closes the menu in the same
                // click.
                for (option in options) {

                    DropdownMenuItem(
                        text = {
                            Text(
                                stringResource(option.textId),
                                fontWeight = FontWeight.Normal
                            )
                        },
                        onClick = {
                            model.setType(option.num)
                            expanded.value = false
                        },
                        modifier = Modifier.background(Color.White)
                    )
                    // A divider follows every item, including the last one.
                    HorizontalDivider(color = colorResource(R.color.colorLine), thickness = 1.dp)
                }
            }
        }
        // Serial, number and issue date are grouped with 7 dp spacing between rows.
        Column(
            modifier = Modifier.padding(vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            horizontalAlignment = Alignment.Start
        ) {

            // Mask, placeholder and keyboard options all come from inputOptions, so switching the
            // document type can change how this field looks and accepts input.
            FormRow("Серия") {

                TextEdit(
                    value = serialState.value,
                    onValueChange = { model.setSerial(it) },
                    enabled = enabled,
                    visualTransformation = inputOptionsState.value.serialMask,
                    isError = isSerialInvalidState.value,
                    placeholder = if (enabled) inputOptionsState.value.serialPlaceholder else null,
                    keyboardOptions = inputOptionsState.value.serialKeyboardOptions
                )
            }
            // Same wiring as the serial row, using the number entries of inputOptions.
            FormRow("Номер") {

                TextEdit(
                    value = numberState.value,
                    onValueChange = { model.setNumber(it) },
                    enabled = enabled,
                    visualTransformation = inputOptionsState.value.numberMask,
                    isError = isNumberInvalidState.value,
                    placeholder = if (enabled) inputOptionsState.value.numberPlaceholder else null,
                    keyboardOptions = inputOptionsState.value.numberKeyboardOptions
                )
            }
            // The mask changes only the display; the model receives the text exactly as typed
            // through onValueChange, and the placeholder is hidden when the form is disabled.
            FormRow("Дата выдачи") {

                TextEdit(
                    value = issuedDateState.value,
                    onValueChange = { model.setIssuedDate(it) },
                    enabled = enabled,
                    visualTransformation = MaskVisualTransformation("##.##.####"),
                    isError = isIssuedDateInvalidState.value,
                    placeholder = if (enabled) ({ Text("дд.мм.гггг") }) else null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next)
                )
            }
        }
        // Plain label above a full-width field instead of a FormRow, leaving room for long issuer
        // names.
        Text(
            text = "Кем выдан",
            modifier = Modifier.padding(bottom = 10.dp)
        )
        // Multi-line with a minimum height of 64 dp, so long text wraps instead of scrolling
        // sideways.
        TextEdit(
            value = issuedByState.value,
            onValueChange = { model.setIssuedBy(it) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 64.dp),
            enabled = enabled,
            singleLine = false,
            isError = isIssuedByInvalidState.value,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next)
        )
        // The issuer code row appears only for PassportRF; for other types it is hidden, but the
        // model keeps whatever code it already holds.
        if(typeState.value == IdentityDocumentType.PassportRF) {

            // wide = false is passed to FormRow together with a 10 dp top gap that separates this
            // row from the issuer field above.
            FormRow("Код подразделения", Modifier.padding(top = 10.dp), wide = false) {

                // Uses a fixed three-digit, hyphen, three-digit display mask and a numeric
                // keyboard; as with the date, the stored value is the text typed without the mask
                // applied.
                TextEdit(
                    modifier = Modifier.fillMaxWidth(),
                    value = issuerCodeState.value,
                    onValueChange = { model.setIssuerCode(it) },
                    enabled = enabled,
                    visualTransformation = MaskVisualTransformation("###-###"),
                    isError = isIssuerCodeInvalidState.value,
                    placeholder = if (enabled) ({ Text("000-000") }) else null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
        }
    }
}
