/*
 * Builds a Compose form for a person's profile: an optional family-role dropdown, surname, name,
 * patronymic with a "no patronymic" checkbox, birthdate and, when full is set, a sex choice. Each
 * field reads its value and its error flag from an activity-scoped ProfileDataEditViewModel and
 * sends every edit back through that view model's setters. Apart from the dropdown's open state,
 * the form keeps no field data of its own. FormRow places each field beside an optional label. The
 * full, showRole and showLabels flags decide which parts appear, and whether field names show as
 * side labels or as placeholders inside the fields.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Lays out a label and its content side by side, centred vertically, with the default padding
 * between them. When wide is set, the label gets 0.3 of the row's spare width and the content gets
 * 0.7; otherwise both take their natural size. Row weights divide space only among weighted
 * children, so hiding the label leaves the content as the only weighted child, and it then fills
 * the whole row.
 */
@Composable
fun FormRow(name: String, modifier: Modifier=Modifier, showLabel: Boolean=true, wide:Boolean=true, extra: String?=null, content: @Composable ()->Unit) {
    Row( modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))) {
        // An empty name with showLabel true still reserves the 0.3 label column, which lines the
        // content up under the labelled rows.
        if (showLabel) Text(name,modifier = if (wide) Modifier.weight(0.3f) else Modifier)

        val contentModifier = if (wide) Modifier.weight(0.7f) else Modifier
        Box(
            modifier=contentModifier,
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }
    }
}

@Composable
fun  ProfileDataEdit(full: Boolean=true, showRole: Boolean=true, showLabels: Boolean=false)  {
    val focusManager = LocalFocusManager.current
    // The menu's open state lives only in this composition through plain remember, so it resets
    // whenever the form leaves composition.
    val dropdownExpanded = remember {  mutableStateOf(false) }

    // The view-model store owner is the current activity, so every composable in that activity
    // that asks for ProfileDataEditViewModel gets the same instance. The entered values therefore
    // outlive this form. The cast requires the host to be a ComponentActivity.
    val viewModel = viewModel<ProfileDataEditViewModel>(LocalActivity.current as ComponentActivity)

    // The role options are read once and kept across recompositions.
    val roles = remember{FamilyRole.sortedOptions}

    // Each view-model flow is collected as Compose state, and reading .value below subscribes the
    // form, so a new value redraws the field.
    val name = viewModel.name.collectAsState()
    val surname = viewModel.surname.collectAsState()
    val patronymic = viewModel.patronymic.collectAsState()
    val birthdate = viewModel.birthdate.collectAsState()
    val sex = viewModel.sex.collectAsState()
    val role = viewModel.role.collectAsState()

    // Validation results and mode flags are worked out in the view model; the form only displays
    // them.
    val isNameInvalid = viewModel.isNameInvalid.collectAsState()
    val isSurnameInvalid = viewModel.isSurnameInvalid.collectAsState()
    val isPatronymicInvalid = viewModel.isPatronymicInvalid.collectAsState()
    val isBirthdateInvalid = viewModel.isBirthdateInvalid.collectAsState()
    val isUnderage = viewModel.isUnderage.collectAsState()
    val isNoPatronymic = viewModel.isNoPatronymic.collectAsState()

    Column( verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (showRole) {
            FormRow("Член семьи", showLabel =  showLabels) {
                // Tapping the anchor toggles the menu. Picking an item or dismissing the menu
                // closes it.
                ExposedDropdownMenuBox(
                    expanded = dropdownExpanded.value,
                    onExpandedChange = { dropdownExpanded.value = !dropdownExpanded.value },
                    modifier = Modifier.padding(top = 7.dp)
                        .height(32.dp)
                ) {
                    // The field is read-only and its change handler is empty, so the role text
                    // changes only through setRole from the menu items. menuAnchor ties the menu's
                    // position and its tap handling to this field.
                    TextEdit(
                        role.value.text, { }, readOnly = true,
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(
                                expanded = dropdownExpanded.value
                            )
                        },
                        modifier = Modifier.menuAnchor(
                            MenuAnchorType.PrimaryNotEditable
                        )
                            .fillMaxWidth()
                    )
                    ExposedDropdownMenu(
                        expanded = dropdownExpanded.value,
                        onDismissRequest = { dropdownExpanded.value = false },
                        modifier = Modifier.cropDropdown()
                    ) {
                        // Each option is followed by a divider, the last one included.
                        for (option in roles) {
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        option.text
                                    )
                                },
                                onClick = {
                                    viewModel.setRole(option)
                                    dropdownExpanded.value = false
                                },
                                modifier = Modifier.background(Color.White)
                            )
                            HorizontalDivider(color = colorResource(R.color.colorLine))
                        }
                    }
                }
            }
        }

        // ImeAction.Next moves focus on from the keyboard, so surname, name and patronymic can be
        // filled in that order. When showLabels is false, the field name appears as a placeholder
        // instead of a side label.
        FormRow(stringResource(R.string.surname), showLabel =  showLabels ) {
            TextEdit(surname.value,{ viewModel.setSurname(it) },
                keyboardOptions= KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Next
                ),
                placeholder = if (showLabels) null else  { { PlaceholderText(stringResource(R.string.surname)) } },
                isError = isSurnameInvalid.value)
        }

        FormRow(stringResource(R.string.name), showLabel =  showLabels ) {
            TextEdit(name.value,{ viewModel.setName(it) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Next
                ),
                placeholder = if (showLabels) null else  { { PlaceholderText(stringResource(R.string.name)) } },
                isError = isNameInvalid.value)
        }

        FormRow(stringResource(R.string.patronimyc), showLabel =  showLabels ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The text field takes the inner row's spare width, while the checkbox and its
                // text keep their natural width. The field is disabled while no-patronymic is set.
                TextEdit(patronymic.value, { viewModel.setPatronymic(it) },
                    modifier = Modifier.weight(0.9f)
                        .onFocusChanged{
                            // Guess the sex from the patronymic once the field loses focus
                            if (!it.isFocused && full) {
                                // isMalePatronymic gives a nullable result. True sets male, false
                                // sets female, and null leaves the current sex unchanged. The
                                // check runs on every focus loss, so a recognised patronymic can
                                // overwrite a sex picked earlier.
                                val isMale = StringUtils.isMalePatronymic(patronymic.value)
                                if (isMale == true)
                                    viewModel.setSex(R.string.sex_male)
                                else if (isMale == false )
                                    viewModel.setSex(R.string.sex_female)
                            }
                        },
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Words,
                        imeAction = ImeAction.Next
                    ),
                    placeholder = if (showLabels) null else  { { PlaceholderText(stringResource(R.string.patronimyc)) } },
                    enabled = !isNoPatronymic.value,
                    isError = isPatronymicInvalid.value
                )
                // Exactly one of the two no-patronymic checkboxes appears: inline here when labels
                // are hidden, or on its own row below when they are shown.
                if (!showLabels) {
                    Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
                    // Dropping Material's minimum touch-target size lets the checkbox sit next to
                    // its text without extra padding.
                    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                        Checkbox(
                            checked = isNoPatronymic.value,
                            onCheckedChange = { viewModel.setNoPatronymic(it) },
                            colors = CheckboxDefaults.colors(
                                checkedColor = colorResource(R.color.colorPrimary)
                            )
                        )
                    }
                    Spacer(Modifier.width(5.dp))
                    // Tapping the text toggles the flag by negating its current value. The null
                    // interaction source and null indication mean no ripple is drawn.
                    Text(
                        stringResource(R.string.no_patronymic),
                        modifier = Modifier.clickable(
                            interactionSource = null,
                            indication = null,
                            onClick = { viewModel.setNoPatronymic(!isNoPatronymic.value) }
                        )
                    )
                }
            }
        }

        if (showLabels)
            // The empty label keeps this checkbox lined up with the fields above.
            FormRow("" ,  showLabel =  true ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                        Checkbox(
                                checked = isNoPatronymic.value,
                                onCheckedChange = { viewModel.setNoPatronymic(it) },
                                colors = CheckboxDefaults.colors(
                                    checkedColor = colorResource(R.color.colorPrimary)
                                )
                            )
                    }
                    Text(
                        stringResource(R.string.no_patronymic),
                        modifier = Modifier.clickable(
                            interactionSource = null,
                            indication = null,
                            onClick = { viewModel.setNoPatronymic(!isNoPatronymic.value) }
                        )
                    )
                }
            }

        // The row's height is the largest minimum intrinsic height of its children. The radio
        // group's fillMaxHeight therefore stretches it to match the birthdate field instead of
        // leaving its height unbounded.
        Row(modifier = Modifier.height(IntrinsicSize. Min),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start) {
            // With weight 1f the birthdate takes all the width the radio group leaves free, and
            // the whole row when full is false.
            FormRow( stringResource(R.string.birthdate), modifier = Modifier.weight(1f), showLabel =  showLabels )  {
                // The "##.##.####" mask is a visual transformation only, so the view model
                // receives the raw typed text. With labels, the placeholder shows the date format;
                // without them, it shows the field name.
                TextEdit(birthdate.value, { viewModel.setBirthdate(it) ; },
                    modifier = Modifier.fillMaxWidth(),
                    isError = isBirthdateInvalid.value,
                    visualTransformation = MaskVisualTransformation("##.##.####"),
                    placeholder = {
                        PlaceholderText( text = if (showLabels) "дд.мм.гггг" else stringResource(R.string.birthdate)  )
                    },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
            if (full) {
                Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
                // Clearing focus ends editing in any text field and, if the patronymic field had
                // focus, triggers its focus-loss sex guess. setSex is then called with the picked
                // item.
                RadioButtonGroup(
                    listOf(R.string.sex_male, R.string.sex_female),
                    modifier = Modifier.fillMaxHeight(),
                    selected = sex.value,
                    onItemClick = {  focusManager.clearFocus() ; viewModel.setSex(it) },
                    contentPadding = PaddingValues(8.dp,4.dp)
                )
            }
        }

        // The block animates in and out as isUnderage changes. The label column is reserved only
        // when showLabels is true.
        AnimatedVisibility(isUnderage.value){
            FormRow( "", showLabel =  showLabels ) {
                DoubleButtonGroup(
                    text1 = R.string.no_confirmation_no_codes,
                    text2 = R.string.no_confirmation_but_codes,
                    onClick = { },
                    selected = -1
                )
            }
        }
    }
}
