/*
 * Renders a scrollable profile screen for one patient from a user model and a set of status flags,
 * and passes every user action back through callbacks. The caller owns all data and statuses; the
 * only local state is whether the family-role menu is open. The screen shows, in order: a header,
 * the read-only personal data, the identity document row, the optional DMS section, the contract
 * section and the EGISZ section. Age checks against majorAllowed decide which role options are
 * offered and whether a contract can be signed.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserEGISZStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.profile.dms.DMSInfo
import ru.jalnezo.simedpatientcommon.ui.cropDropdown
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Header
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.RadioButtonGroup
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.ToolButton
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.ui.TextH1
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Stacks controls vertically, spaced by the shared default control padding and aligned to the
 * start edge.
 */
@Composable
private fun ControlsColumn(
	modifier: Modifier = Modifier,
	content: @Composable ColumnScope.() -> Unit) {
	Column(
		modifier = modifier,
		verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_control_padding)),
		horizontalAlignment = Alignment.Start,
		content = content
	)
}

/**
 * Shows a value in the app's text field without letting the user edit it; a null text is shown as
 * an empty field.
 */
@Composable
private fun StaticTextField(
	text: String?,
	modifier: Modifier = Modifier,
	enabled: Boolean = true,
	isError: Boolean = false)
{
	TextEdit(
		value = text ?: "",
		onValueChange = {},
		modifier = modifier.focusProperties {
			// The field is read-only and its change callback does nothing, so it is also kept from
			// taking focus and cannot be selected as an input target.
			this.canFocus = false
		},
		enabled = enabled,
		readOnly = true,
		isError = isError
	)
}

/**
 * Lists surname, name, patronymic, sex, birthdate and email, each under its label; the email row
 * is the one control here not built from StaticTextField.
 */
@Composable
private fun BasicUserInfo(model: UserDataModel) {
	ControlsColumn {
		Text(stringResource(R.string.surname))
		StaticTextField(model.Surname)
		Text(stringResource(R.string.name))
		StaticTextField(model.Name)
		Text(stringResource(R.string.patronimyc))
		StaticTextField(model.Patronymic)
		Text(stringResource(R.string.sex))
		// Gender is stored as text; its first letter (Cyrillic or Latin) marks the male sex
		val sex = when (model.Gender.take(1).lowercase()) {
			"м", "m" -> R.string.sex_male
			else -> R.string.sex_female
		}
		// Only the selected option is passed, with no selection callback, so the group shows the
		// stored sex rather than collecting input.
		RadioButtonGroup(
			options = listOf(R.string.sex_male, R.string.sex_female),
			selected = sex)
		Text(stringResource(R.string.birthdate))
		StaticTextField(model.birthdateText())
		Text(stringResource(R.string.email))
		UserEmailEdit(model)
	}
}

/**
 * Builds the whole profile from caller-supplied state, and each user action calls the matching
 * callback. majorAllowed defaults to 0, which makes the age checks against it pass for any
 * non-negative age.
 */
@Composable
fun ProfileInfo(
	user: UserDataModel,
	mainUser: UserDataModel,
	document: IdentityDocument? = null,
	documentUploadStatus: ActionStatus? = null,
	documentError: String? = null,
	showDmsInfo: Boolean,
	hasContract: Boolean = false,
	contractSigned: Boolean = false,
	hasEgisz: Boolean = false,
	egiszStatus: Boolean? = null,
	userEGISZStatus: UserEGISZStatus? = null,
	egiszDocumentStatus: ReceptionDocumentStatus? = null,
	onEgiszDocumentClick: () -> Unit = { },
	contractSignStatus: ActionStatus? = null,
	receptionDocumentStatus: ReceptionDocumentStatus? = null,
	contractSignError: String? = null,
	contractSignedDate: String? = null,
	onPolicyClick: (InsurancePolicy?) -> Unit = {},
	onEditDocumentClick: () -> Unit = {},
	onSignContractClick: () -> Unit = {},
	onUpdateContract: () -> Unit,
	onShowContractClick: () -> Unit = {},
	onEgiszChanged: (Boolean) -> Unit = {},
	onDeleteClick: () -> Unit = {},
	onRoleSelected: (FamilyRole) -> Unit = {},
	majorAllowed: Int = 0
) {
	// The only state owned here; the header dropdown and the edit button both change it.
	var roleMenuExpanded by remember { mutableStateOf(false) }
	val scroll = rememberScrollState()
	// Recomputed only when user changes. For example, with majorAllowed 18, a 10-year-old user
	// gets the underage role list.
	val needDocs = remember(user) { user.getAge() < majorAllowed }

	Column(
		modifier = Modifier
			.fillMaxSize()
			.padding(bottom = 10.dp)
			.verticalScroll(scroll),
		verticalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
		horizontalAlignment = Alignment.Start
	) {
		Header {
			// The main user's own profile gets a plain title; any other family member gets a role
			// selector and edit and delete buttons.
			if (user.PatientId == mainUser.PatientId)
				TextH1(stringResource(R.string.profile))
			else {
				// The role title acts as a non-editable anchor, so tapping it toggles the menu.
				ExposedDropdownMenuBox(
					expanded = roleMenuExpanded,
					onExpandedChange = {
						roleMenuExpanded = !roleMenuExpanded
					},
					modifier = Modifier.weight(0.9f)
				) {
					// A role code that FamilyRole.fromInt does not recognise is shown as Other.
					TextH1(
						FamilyRole.fromInt(user.Role.toInt())?.text ?: FamilyRole.Other.text,
						modifier = Modifier
							.menuAnchor(MenuAnchorType.PrimaryNotEditable)
							.fillMaxWidth()
					)
					// Picking an option closes the menu before reporting the role, so the menu
					// does not stay open while the caller updates the user.
					ExposedDropdownMenu(
						expanded = roleMenuExpanded,
						onDismissRequest = {
							roleMenuExpanded = false
						},
						modifier = Modifier.cropDropdown()
					) {
						(if (needDocs)
							FamilyRole.sortedUnderageOptions
						else
							FamilyRole.sortedOptions).forEach { option ->
							DropdownMenuItem(
								text = {
									Text(option.text, fontWeight = FontWeight.Normal)
								},
								onClick = {
									roleMenuExpanded = false
									onRoleSelected(option)
								},
								modifier = Modifier.background(Color.White)
							)
						}
					}
				}
				Row(
					Modifier.offset(x = 8.dp),
					horizontalArrangement = Arrangement.Start,
					verticalAlignment = Alignment.Top
				) {
					// The edit button only opens the same role menu and reports nothing by itself.
					ToolButton(
						onClick = {
							roleMenuExpanded = true
						},
						painter = painterResource(R.drawable.ic_edit),
						modifier = Modifier.size(24.dp)
					)
					ToolButton(
						onClick = onDeleteClick,
						painter = painterResource(R.drawable.ic_delete),
						modifier = Modifier.size(24.dp)
					)
				}
			}
		}

		BasicUserInfo(user)

		Divider(Modifier.padding(0.dp))

		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.SpaceBetween,
			verticalAlignment = Alignment.CenterVertically
		) {
			// Removing the minimum touch-target size keeps the edit icon from padding the heading
			// row beyond its content.
			CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
				TextH3(stringResource(R.string.user_identity_doc), Modifier.weight(0.9f))
				IconButton(onClick = onEditDocumentClick) {
					Icon(
						painter = painterResource(R.drawable.ic_edit),
						contentDescription = null,
						tint = colorResource(R.color.colorPrimary)
					)
				}
			}
		}

		Row(
			horizontalArrangement = Arrangement.spacedBy(7.dp)
		) {
			// Both error statuses count as a failed upload: the field is shown in its error state
			// and an error icon follows it.
			val documentFailed = documentUploadStatus == ActionStatus.Error ||
					documentUploadStatus == ActionStatus.InternalError
			StaticTextField(
				document?.asString() ?: stringResource(R.string.user_identity_doc_missing),
				Modifier.weight(0.9f),
				enabled = false,
				isError = documentFailed
			)
			// A Sent status means the upload is in progress and shows a spinner instead of the
			// error icon.
			if (documentUploadStatus == ActionStatus.Sent)
				LoadingIndicator()
			else if (documentFailed)
				Image(
					painterResource(R.drawable.ic_baseline_error_outline_24),
					null,
					Modifier.width(16.dp)
				)
		}

		// The DMS block gets its own divider, so nothing of it is shown when showDmsInfo is false.
		if (showDmsInfo) {
			Column {
				Divider(Modifier.padding(0.dp))
				DMSInfo(onPolicyClick)
			}
		}

		if (hasContract) {
			Divider(Modifier.padding(0.dp))
			TextH3(stringResource(R.string.user_contract))
			// A signed contract offers showing or reloading its file; an unsigned one shows the
			// signing status and a sign button.
			if (contractSigned) {
				// While a signing request is Sent, the signed text is replaced by a progress row.
				if (contractSignStatus == ActionStatus.Sent) {
					Row(
						modifier = Modifier.fillMaxWidth(),
						horizontalArrangement = Arrangement.SpaceBetween
					) {
						Text(stringResource(R.string.sign_contract_loading))
						LoadingIndicator()
					}
				} else {
					// The signed date is appended as "until <date>"
					Text(
						stringResource(R.string.sign_contract_signed) +
								(contractSignedDate?.let { " до " + DateUtils.reformatDate(it) } ?: "")
					)
					// This warning appears only when the contract file failed to load; any other
					// status shows just the signed line.
					if (receptionDocumentStatus == ReceptionDocumentStatus.Error) {
						Text(
							"Не удалось загрузить файл договора. Попробуйте запросить его заново.",
							color = colorResource(R.color.colorWarning),
							fontSize = 12.sp
						)
					}
				}
				Spacer(Modifier.weight(1f))
				// The label says "show" only after a Success, and the button is disabled while
				// signing is Sent or the file is Loading.
				PrimaryButton(
					modifier = Modifier.fillMaxWidth(),
					text = stringResource(
						if (receptionDocumentStatus == ReceptionDocumentStatus.Success)
							R.string.sign_contract_show
						else
							R.string.sign_contract_load
					),
					enabled = contractSignStatus != ActionStatus.Sent &&
							receptionDocumentStatus != ReceptionDocumentStatus.Loading,
					onClick = {
						// Without a loaded contract file it has to be requested again
						if (receptionDocumentStatus != ReceptionDocumentStatus.Error && receptionDocumentStatus != null)
							onShowContractClick()
						else
							onUpdateContract()
					}
				)
			} else {
				// Invalid is treated like having no status. Sent shows a waiting row, both error
				// kinds show a generic error plus any message, and other statuses show nothing.
				when (contractSignStatus) {
					null, ActionStatus.Invalid -> {
						// Example with majorAllowed 18: a 12-year-old user and a 16-year-old main
						// user get the message that a legally capable person is needed.
						if (user.getAge() < majorAllowed && mainUser.getAge() < majorAllowed)
							PrimaryTextError(stringResource(R.string.sign_contract_need_legal_person))
						else
							PrimaryTextError(stringResource(R.string.user_contract_missing))
					}
					ActionStatus.Sent -> {
						Row {
							Text(
								stringResource(R.string.sign_contract_waiting),
								Modifier.weight(0.9f)
							)
							LoadingIndicator()
						}
					}
					ActionStatus.Error, ActionStatus.InternalError -> {
						PrimaryTextError(stringResource(R.string.sign_contract_error))
						if (contractSignError != null)
							PrimaryTextError(contractSignError)
					}
					else -> {}
				}
				Spacer(Modifier.height(10.dp))
				// Signing needs at least one adult. With majorAllowed 18, a 10-year-old user and a
				// 35-year-old main user give an enabled button, while two minors give a disabled
				// one.
				PrimaryButton(
					modifier = Modifier.fillMaxWidth(),
					text = stringResource(R.string.sign_contract_do_sign),
					enabled = contractSignStatus != ActionStatus.Sent &&
							(user.getAge() >= majorAllowed || mainUser.getAge() >= majorAllowed),
					onClick = onSignContractClick
				)
			}
		}

		// The EGISZ section needs EGISZ support, a contract and a signed contract all at once.
		if (hasEgisz && hasContract && contractSigned) {
			Divider(Modifier.padding(0.dp))
			UserEGISZInfo(
				egiszStatus,
				userEGISZStatus,
				egiszDocumentStatus,
				onEgiszChanged,
				onEgiszDocumentClick
			)
		}
	}
}
