/*
 * Shows a Compose form for a new profile: surname, name, patronymic, birth date and gender, topped
 * by a family-role dropdown when adding a relative or by a read-only masked phone otherwise. Each
 * field keeps its text and error flag in remembered state, and the shared trySendForm lambda
 * checks all of them, raises error flags and reports whether the form may be sent. Both the
 * personal-data link and the confirm button run that check first. The link can hand a provisional
 * UserDataModel to onPolicyClick and open PersonalAgreementDialog, whose callbacks set the
 * agreement checkbox. The confirm button needs that checkbox ticked and builds the final
 * UserDataModel for confirm.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.profile.dialogs.PersonalAgreementDialog
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Fixed horizontal gap of default_control_padding width, placed between a control and its
 * neighbour inside a Row.
 */
@Composable
private fun HPadding() {
    Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_control_padding)))
}

/**
 * forRelative picks the header (role dropdown versus phone) and turns on the age check together
 * with underage. underage also narrows the role options. phone is shown only when forRelative is
 * false, but it is copied into the confirmed user whenever it is non-null. personalAgreement and
 * agreementServiceCode are passed straight to PersonalAgreementDialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddNewProfileForm(
    forRelative: Boolean = true,
    underage: Boolean = false,
    phone: String? = null,
    confirm: (UserDataModel) -> Unit = {},
    onPolicyClick: (UserDataModel) -> Unit = {},
    personalAgreement: DocumentData? = null,
    agreementServiceCode: String? = null) {

    // Requires a ComponentActivity host, because the cast throws on null or on any other type. The
    // activity is used for settings lookup and toasts.
    val activity = LocalActivity.current as ComponentActivity
    // Whether the role menu is expanded; both the anchor's expand toggle and the menu's dismiss
    // write it.
    val dropdownState = remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current

    // Starts at FamilyRole.Other, so a relative confirmed without touching the dropdown is sent
    // with Other's type.
    val role = remember { mutableStateOf(FamilyRole.Other) }
    // remember has no key here, so the option list is fixed by the value of underage at first
    // composition.
    val options = remember { if (underage) FamilyRole.sortedUnderageOptions else FamilyRole.sortedOptions }

    val name = remember { mutableStateOf("") }
    val surname = remember { mutableStateOf("") }
    val patronymic = remember { mutableStateOf("") }
    val birthdate = remember { mutableStateOf("") }
    // Holds a string resource id, not a gender code. It is translated to "M"/"W" on confirm and to
    // "муж"/"жен" for the policy preview.
    val gender = remember { mutableIntStateOf(R.string.sex_male) }
    val agreementAccepted = remember { mutableStateOf(false) }
    // When true, the patronymic field is disabled and trySendForm stops requiring it.
    val noMiddleName = remember { mutableStateOf(false) }
    // These four flags are set by trySendForm. Each field clears its own flag once its filtered
    // text becomes non-empty.
    val nameError = remember { mutableStateOf(false) }
    val surnameError = remember { mutableStateOf(false) }
    val patronymicError = remember { mutableStateOf(false) }
    val birthdateError = remember { mutableStateOf(false) }

    // The "policy" annotation covers only the link words, so the ClickableText handler below
    // reacts only to taps on them. The string is rebuilt on every recomposition because
    // colorResource is read inside it.
    val annotatedString = buildAnnotatedString {
        append("Соглашаюсь на обработку ")

        pushStringAnnotation("policy", "")
        pushStyle(SpanStyle(colorResource(id = R.color.colorLink)))
        append("персональных данных")
        pop()
        pop()
    }

    // Drives whether PersonalAgreementDialog is in the composition; only the policy link sets it
    // to true.
    var showPersonalAgreementDialog = remember { mutableStateOf(false) }

    // true when the form was edited after the last validation
    val showAgreement = remember { mutableStateOf(true) }

    // Set just before confirm is called and never cleared here, so the confirm button stays
    // disabled after one successful submission.
    val formSent = remember { mutableStateOf(false) }

    // Read once per composition lifetime. An underage relative's age must stay below this value.
    val legalAge = remember {
        SettingsManager.getIntOption(
            activity,
            SettingType.MaxAgeForLegalPersonNeeded)
    }

    // Keyed on underage, forRelative and activity, but it reads the state holders through .value,
    // so it always checks current input. Example: empty name, surname "иванов", no-patronymic
    // ticked, valid date sets nameError and returns false.
    val trySendForm: () -> Boolean = remember(underage, forRelative, activity) {
        {
            // Empty checks only raise flags and never lower them, so a flag stays set until its
            // field is edited.
            if (name.value.isEmpty()) {
                nameError.value = true
            }

            if (surname.value.isEmpty()) {
                surnameError.value = true
            }

            // A blank patronymic counts as an error only while the no-patronymic box is unticked.
            if (patronymic.value.isEmpty() && !noMiddleName.value) {
                patronymicError.value = true
            }

            // Receives the raw digits kept in birthdate, not the masked display text; a null
            // result means the date is rejected.
            val validBirthdate = DateUtils.validateDate(
                date = birthdate.value,
                outputFormat = "yyyy-MM-dd"
            )

            if (validBirthdate == null) {
                birthdateError.value = true
            }
            else if (forRelative && underage) {
                // => проверить возраст родственника.
                val testUser: UserDataModel = UserDataModel()
                // A throwaway UserDataModel is used only to reuse its age calculation on the
                // parsed date.
                testUser.Birthdate = validBirthdate
                // Here the flag is assigned both ways. With legalAge 18, age 17 passes and clears
                // the error, while age 18 sets it and shows the toast.
                birthdateError.value = testUser.age >= legalAge
                if (birthdateError.value) {
                    // Shows the toast on the UI thread regardless of where the lambda is invoked
                    // from.
                    activity.runOnUiThread {
                        Toast.makeText(
                            activity,
                            "Пользователь должен быть несовершеннолетним",
                            Toast.LENGTH_LONG).show()
                    }
                }
            }
            // Marks the form as validated; the policy link reads this to tell whether input
            // changed since the last check.
            showAgreement.value = false

            // True only when all four flags are clear, including flags left over from earlier
            // attempts.
            !nameError.value && !surnameError.value && !patronymicError.value && !birthdateError.value
        }
    }

    // The first callback unticks the agreement, the second ticks it and the third hides the
    // dialog. The argument order must match PersonalAgreementDialog's parameters.
    if (showPersonalAgreementDialog.value) {
        PersonalAgreementDialog(
            personalAgreement,
            agreementServiceCode,
            { agreementAccepted.value = false },
            { agreementAccepted.value = true },
            { showPersonalAgreementDialog.value = false }
        )
    }

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(
            dimensionResource(R.dimen.default_padding)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (forRelative) {
            // Each expand request flips the current state rather than using the value the box
            // passes in.
            ExposedDropdownMenuBox(
                expanded = dropdownState.value,
                onExpandedChange = {
                    dropdownState.value = !dropdownState.value
                },
                modifier = Modifier
                    .padding(top = dimensionResource(R.dimen.default_padding))
                    .height(32.dp)
            ) {
                // Read-only anchor showing the chosen role; edits are ignored and only menu items
                // change the role.
                TextEdit(
                    value = role.value.text,
                    onValueChange = {  },
                    modifier = Modifier
                        .menuAnchor(
                            MenuAnchorType
                                .PrimaryNotEditable)
                        .fillMaxWidth(),
                    readOnly = true,
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(
                            expanded = dropdownState.value) }
                )

                ExposedDropdownMenu(
                    expanded = dropdownState.value,
                    onDismissRequest = { dropdownState.value = false },
                    modifier = Modifier.cropDropdown()
                ) {
                    // Each option is followed by a divider; choosing one closes the menu and
                    // stores it as the role.
                    options.forEach { selectionOption ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    selectionOption.text,
                                    fontWeight = FontWeight.Normal)
                            },   onClick = {
                                dropdownState.value = false
                                role.value = selectionOption
                            },
                            modifier = Modifier.background(Color.White))

                        HorizontalDivider(
                            color = colorResource(R.color.colorLine))
                    }
                }
            }
        }
        else {
            // A missing phone displays as an empty masked field.
            val str = phone ?: ""

            TextEdit(
                value = str,
                onValueChange = {  },
                visualTransformation = MaskVisualTransformation("+7 (###) ###-##-##"),
                readOnly = true
            )
        }

        // Input passes through letterInputFilter before being stored. Any edit sets showAgreement,
        // so the next policy tap calls onPolicyClick again.
        TextEdit(
            value = surname.value,
            onValueChange = {
                surname.value = StringUtils.letterInputFilter(it)
                if (surname.value.isNotEmpty()) {
                    surnameError.value = false
                }
                showAgreement.value = true
            },
            isError = surnameError.value,
            placeholder = { Text("Фамилия") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next)
        )

        // Same flow as the surname field: filter, clear the error when non-empty, and mark the
        // form as edited.
        TextEdit(
            value = name.value,
            onValueChange = {
                name.value = StringUtils.letterInputFilter(it)
                if (name.value.isNotEmpty()) {
                    nameError.value = false
                }
                showAgreement.value = true
            },
            isError = nameError.value,
            placeholder = { Text("Имя") },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Words,
                imeAction = ImeAction.Next)
        )

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        )
        {
            // Uses the same filter and error-clearing rule as the other name fields, but is
            // disabled while the no-patronymic box is ticked.
            TextEdit(
                value = patronymic.value,
                onValueChange = {
                    patronymic.value = StringUtils.letterInputFilter(it)
                    if (patronymic.value.isNotEmpty()) {
                        patronymicError.value = false
                    }
                    showAgreement.value = true
                },
                modifier = Modifier
                    .weight(0.9f)
                    .onFocusChanged {
                        // guess the gender from the patronymic when the field loses focus
                        if (!it.isFocused) {
                            // A null result means the gender could not be decided, so the current
                            // choice is kept; otherwise any earlier radio selection is
                            // overwritten.
                            when (StringUtils.isMalePatronymic(patronymic.value)) {
                                true -> gender.intValue = R.string.sex_male
                                false -> gender.intValue = R.string.sex_female
                                null -> {}
                            }
                        }
                    },
                enabled = !noMiddleName.value,
                isError = patronymicError.value,
                placeholder = { Text("Отчество") },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Next)
            )

            Spacer(modifier = Modifier.width(dimensionResource(R.dimen.default_padding)))

            // Dropping the minimum interactive size removes the default touch padding, so the
            // checkbox sits tight beside the field.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                Checkbox(
                    checked = noMiddleName.value,
                    onCheckedChange = {
                        noMiddleName.value = it
                        if (it) {
                            patronymic.value = ""
                            patronymicError.value = false
                        }
                    },
                    colors = CheckboxDefaults.colors(
                        checkedColor = colorResource(R.color.colorPrimary))
                )
            }
            Spacer(modifier = Modifier.width(5.dp))
            // The label toggles the same flag and repeats the clearing logic, so it behaves like
            // tapping the checkbox; the two handlers must be kept in step.
            Text(
                stringResource(R.string.no_patronymic),
                modifier = Modifier.clickable {
                    noMiddleName.value = !noMiddleName.value
                    if (noMiddleName.value) {
                        patronymic.value = ""
                        patronymicError.value = false
                    }
                }
            )
        }

        // IntrinsicSize.Min lets the radio group's fillMaxHeight match the date field's height.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        )
        {
            TextEdit(
                value = birthdate.value,
                onValueChange = {
                    birthdate.value = StringUtils.numericInputFilter(it, 8)
                    if (birthdate.value.isNotEmpty()) {
                        birthdateError.value = false
                    }
                    showAgreement.value = true
                },
                modifier = Modifier.weight(0.9f),
                visualTransformation = MaskVisualTransformation("##.##.####"),
                isError = birthdateError.value,
                placeholder = { Text("Дата рождения") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )

            HPadding()

            // The selection is compared by resource id. Picking one also clears focus and marks
            // the form as edited.
            RadioButtonGroup(
                listOf(R.string.sex_male, R.string.sex_female),
                modifier = Modifier.fillMaxHeight(),
                onItemClick = { selected ->
                    gender.intValue = selected
                    focusManager.clearFocus()
                    showAgreement.value = true
                },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                selected = gender.intValue
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = dimensionResource(R.dimen.default_control_padding)),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        )
        {
            // Same touch-size override as the no-patronymic checkbox.
            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                Checkbox(
                    checked = agreementAccepted.value,
                    onCheckedChange = {
                        agreementAccepted.value = it
                        focusManager.clearFocus()
                    },
                    colors = CheckboxDefaults.colors(
                        checkedColor = colorResource(R.color.colorPrimary))
                )
            }

            HPadding()

            ClickableText(
                text = annotatedString,
                style = TextStyle(fontSize = 15.sp),
                onClick = { offset ->
                    if (annotatedString.getStringAnnotations("policy", offset, offset).firstOrNull() != null) {
                        // Captured before trySendForm, because the call always resets
                        // showAgreement to false.
                        val formChanged = showAgreement.value
                        if (trySendForm()) {
                            // If nothing changed since the last validation, the dialog just
                            // reopens and onPolicyClick is not repeated.
                            if (!formChanged) {
                                showPersonalAgreementDialog.value = true
                            } else {
                                // A provisional user for the policy document. It uses "муж"/"жен"
                                // gender codes and sets no Role or Phone, unlike the user built on
                                // confirm.
                                val newUser = UserDataModel()
                                newUser.Name = name.value.replaceFirstChar { it.titlecase() }
                                newUser.Surname = surname.value.replaceFirstChar { it.titlecase() }
                                newUser.Patronymic =
                                    if (patronymic.value.isNotBlank()) patronymic.value.replaceFirstChar { it.titlecase() }
                                    else ""
                                newUser.Gender = if (gender.intValue == R.string.sex_male) "муж" else "жен"
                                newUser.Birthdate = DateUtils.validateDate(birthdate.value, "yyyy-MM-dd", false)

                                onPolicyClick(newUser)
                                showPersonalAgreementDialog.value = true
                            }
                        }
                    }
                }
            )
        }

        // Enabled only while the agreement is ticked and nothing has been submitted yet.
        PrimaryButton(
            text = stringResource(R.string.confirm),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 15.dp),
            enabled = agreementAccepted.value && !formSent.value,
            onClick = {

                val isValid = trySendForm()

                if (isValid) {
                    // Set before confirm runs, so a second tap cannot submit the same form again.
                    formSent.value = true
                    val newUser = UserDataModel()
                    newUser.Name = name.value.replaceFirstChar { it.titlecase() }
                    newUser.Surname = surname.value.replaceFirstChar { it.titlecase() }
                    newUser.Patronymic =
                        if (patronymic.value.isNotBlank()) patronymic.value.replaceFirstChar { it.titlecase() }
                        else ""
                    newUser.Birthdate = DateUtils.validateDate(birthdate.value, "yyyy-MM-dd")
                    // Confirm uses "M"/"W", unlike the "муж"/"жен" codes sent to onPolicyClick.
                    newUser.Gender = if (gender.intValue == R.string.sex_male) "M" else "W"
                    // Role is set even when the dropdown is hidden, which yields
                    // FamilyRole.Other's type for a self profile.
                    newUser.Role = role.value.type
                    // Phone is copied only when one was provided, otherwise the model's own
                    // default stays.
                    if (phone != null) {
                        newUser.Phone = phone
                    }

                    confirm(newUser)
                }
            })
    }
}
