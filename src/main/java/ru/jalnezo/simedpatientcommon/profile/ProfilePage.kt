/*
 * Renders the patient profile screen: the main user card with an initials avatar, an
 * identity-document banner, the family list, logout, and a two-step profile deletion. ProfilePage
 * gets three view models scoped to the activity, so their state is shared with other screens
 * hosted by the same activity. It collects the main user, user list, banner flag and remaining
 * block seconds as Compose state. Deletion is driven by two local flags: the delete button opens
 * DeleteProfileConfirmDialog, its confirm swaps to PhoneConfirmDialog in DeleteUser mode, and that
 * dialog's success ends in onProfileDeleted. Whether family features appear depends on one
 * settings option read once.
 */
package ru.jalnezo.simedpatientcommon.profile

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialog
import ru.jalnezo.simedpatientcommon.confirmationPhone.PhoneConfirmDialogMode
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.AddUserMode
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.mainScreen.banners.IdentityDocumentBanner
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.TextH4
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

/**
 * Draws a 44 dp circular avatar. A null model gives a shimmering placeholder of the same size and
 * shape, so the layout does not shift when data arrives. Otherwise the avatar shows two capital
 * initials.
 */
@Composable
fun UserAvatar(model: UserDataModel?, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: (() -> Unit)? = null) {
    if (model == null) {
        Box(
            modifier = modifier
                .size(44.dp)
                .clip(CircleShape)
                .shimmerEffect()
        )
    } else {
        // The avatar is clickable only when onClick is non-null and enabled is true. The disabled
        // colour depends on enabled alone, so a non-clickable avatar with enabled true still uses
        // the primary colour.
        ElevatedCard(
            modifier = modifier
                .size(44.dp)
                .then(if (onClick != null && enabled) Modifier.clickable(onClick = onClick) else Modifier),
            shape = CircleShape,
            colors = CardDefaults.elevatedCardColors(
                containerColor = colorResource(id = if (enabled) R.color.colorPrimary else R.color.colorDisabled),
                contentColor = colorResource(id = R.color.colorWhite)
            )
        ) {
            // Takes the first character of Name and then of Surname and upper-cases each. For
            // example, Name "anna" and Surname "lee" give "AL".
            val text =
                model.Name.first().uppercaseChar().toString() + model.Surname.first().uppercaseChar().toString()
            Text(
                text,
                modifier = Modifier.fillMaxSize().wrapContentHeight(),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * One tappable family-member entry. The first row holds the full name and, for a member whose
 * IsAuthorized is false, an error icon. The second row holds the role and the birthdate.
 */
@Composable
fun FamilyMemberItem(model: UserDataModel, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            TextH4(model.FIO(), modifier = Modifier.weight(0.9f))
            if (!model.IsAuthorized)
                Image(
                    painter = painterResource(id = R.drawable.ic_baseline_error_outline_24),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(top = 1.dp)
                        .width(16.dp)
                )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // A null Role is mapped to Other's type before the lookup. Because fromInt can return
            // null, the label also falls back to Other's text, so an unknown role number still
            // shows the Other label.
            val role = FamilyRole.fromInt(model.Role ?: FamilyRole.Other.type)
            SecondaryText(
                role?.text ?: FamilyRole.Other.text
            )

            SecondaryText(model.birthdateText())
        }
    }
}

/**
 * Card for the main user. It has a text block with labels in one column and values in a second
 * column, plus the avatar on the right. Tapping the row and tapping the avatar are separate
 * actions.
 */
@Composable
private fun MainUserItem(
    model: UserDataModel,
    onClick: () -> Unit = {},
    onAvatarClick: (() -> Unit)? = null
) {

    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxWidth()
            .pagePadding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .weight(0.9f)
                .padding(end = 7.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            TextH4(model.FIO())
            // The two inner columns use the same 7 dp spacing, so each label lines up with its
            // value on the same line.
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    SecondaryText(model.birthdateText())
                    if (!model.Phone.isNullOrEmpty())
                        SecondaryText(stringResource(id = R.string.comm_phone))
                }
                Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // An empty text in the value column takes the place of the birthdate line on
                    // the left. This pushes the phone value down level with the phone label.
                    SecondaryText("")
                    if (!model.Phone.isNullOrEmpty())
                        // The phone number is shown with a "+7" prefix unless it already starts
                        // with one. For example, "9991112233" is shown as "+79991112233".
                        Text(
                            if (model.Phone!!.startsWith("+7")) model.Phone!! else "+7" + model.Phone!!,
                            fontWeight = FontWeight.Bold
                        )
                }
            }
        }
        // Wraps the avatar in a column aligned to the end. With a clickable avatar, an avatar tap
        // triggers onAvatarClick instead of the row's onClick.
        Column(
            modifier = Modifier.height(IntrinsicSize.Max),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.End
        ) {
            UserAvatar(model, onClick = onAvatarClick)
        }
    }

}

/**
 * First step of deletion: warns the user and says how the code will be delivered. isSms picks the
 * SMS wording; otherwise the text describes an incoming call. Confirm only calls onConfirm, and
 * closing the dialog is left to the caller.
 */
@Composable
private fun DeleteProfileConfirmDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    isSms: Boolean,
    phone: String,
) {
    // The message is built once inside remember with no keys. If isSms or phone changes while the
    // dialog stays composed, the text does not change. The {phone} placeholder is replaced with
    // the number normalised to start with "+7".
    var message by remember {
        mutableStateOf(
            (if (isSms) "Для подтверждения удаления профиля на телефон {phone} будет отправлен СМС код.\nПосле удаления профиля работа в приложении на всех ваших устройствах будет невозможна. Потребуется снова пройти процедуру регистрации. \nВы уверены, что хотите удалить профиль?"
            else "Для подтверждения удаления профиля на телефон {phone} поступит входящий вызов, в котором Вам будет сообщен проверочный код.\nПосле удаления профиля работа в приложении на всех ваших устройствах будет невозможна. Потребуется снова пройти процедуру регистрации.\nВы уверены, что хотите удалить профиль?")
                .replace("{phone}", if (phone.startsWith("+7")) phone else "+7$phone")
        )
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm, colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(id = R.color.colorPrimary)
                )
            ) {
                Text("Подтвердить")
            }
        },
        title = {
            Text("Удаление профиля")
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss, colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(id = R.color.colorPrimary)
                )
            ) {
                Text("Отменить")
            }
        },
        text = {
            PrimaryText(message)
        },
        containerColor = Color.White
    )

}

/**
 * Profile screen entry point. The five callbacks let the caller handle navigation, logout and what
 * happens after a successful deletion. Deletion itself happens inside PhoneConfirmDialog.
 */
@Composable
fun ProfilePage(
    navigateToProfileInfo: (id: Int) -> Unit,
    navigateToAddProfile: () -> Unit,
    navigateToEditIdentityDoc: () -> Unit,
    onLogout: () -> Unit,
    onProfileDeleted: () -> Unit,
) {
    // The cast requires that the hosting activity be a ComponentActivity. All three view models
    // are taken from its store, so this screen shares their instances with any other composable
    // using the same owner.
    val activity = LocalActivity.current as ComponentActivity
    val userDataViewModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val phoneConfirmationModel: PhoneConfirmationModel = viewModel(viewModelStoreOwner = activity)
    val selectUserViewModel: SelectUserViewModel = viewModel(viewModelStoreOwner = activity)

    // The State object is kept as well as its delegated value. It is handed to
    // ProfilePageFamilyItem, which can then read the current main user itself.
    val mainUserState = userDataViewModel.mainUser.collectAsState()
    val mainUser by mainUserState
    val users by userDataViewModel.users.collectAsState()
    val isIdentityDocBannerHidden by userDataViewModel.isIdentityDocBannerHidden.collectAsState()
    val requestBlockedSecs by phoneConfirmationModel.requestBlockedSecs.collectAsState()
    // Any positive count counts as blocked. For example, 30 shows "через 30 сек." and disables the
    // delete button; at 0 the button is enabled again.
    val isRequestBlocked = requestBlockedSecs > 0

    var showDeleteProfileDialog by remember { mutableStateOf(false) }
    var showPhoneConfirmDialog by remember { mutableStateOf(false) }

    val keyboardController = LocalSoftwareKeyboardController.current

    // Read once per time the screen enters composition. Any mode other than Blocked allows
    // registration, and this one value controls both the family section and the avatar click.
    val registrationAllowed = remember {
        SettingsManager.getIntOption(
            activity,
            SettingType.RegisteringAdditionClients
        ) != AddUserMode.Blocked.type
    }

    // The delete flag can only be set by the button inside the mainUser != null branch, which is
    // why mainUser is dereferenced with !!. SMS versus call wording is asked of the confirmation
    // model each time the dialog recomposes.
    if (showDeleteProfileDialog) {
        DeleteProfileConfirmDialog(
            onDismiss = {
                showDeleteProfileDialog = false
            },
            onConfirm = {
                showPhoneConfirmDialog = true
                showDeleteProfileDialog = false
            },
            isSms = phoneConfirmationModel.isSMSMode(),
            phone = mainUser!!.Phone
        )
    }

    // Second step. Dismissing only closes the dialog. On success the dialog closes first, and then
    // the caller's onProfileDeleted runs.
    if (showPhoneConfirmDialog) {
        PhoneConfirmDialog(
            onDismiss = {
                showPhoneConfirmDialog = false
            },
            onSuccess = {
                showPhoneConfirmDialog = false
                onProfileDeleted()
            },
            mode = PhoneConfirmDialogMode.DeleteUser
        )
    }

    // Hide the keyboard shortly after the confirmation dialog closes
    LaunchedEffect(showPhoneConfirmDialog) {
        // The effect restarts every time the flag changes, and it also runs on first composition
        // while the flag is false, so the hide also happens when the screen opens. If the flag
        // turns true again within the 100 ms delay, the pending hide is cancelled.
        if (!showPhoneConfirmDialog) {
            delay(100)
            keyboardController?.hide()
        }
    }

    Column(
        modifier = Modifier.padding(bottom = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The logout action stays disabled until the main user is loaded.
        PageHeader("Мой профиль", actions = {
            IconButton(
                onClick = onLogout,
                modifier = Modifier.offset(x = 8.dp),
                enabled = mainUser != null
            ) {
                Icon(
                    painterResource(id = R.drawable.ic_exit_to_app_24),
                    null,
                    tint = colorResource(id = R.color.colorGray)
                )

            }
        })
        if (mainUser != null) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Whether the banner is visible depends only on the view-model flag. onClose just
                // calls hideIdentityDocBanner, and the banner animates out once
                // isIdentityDocBannerHidden becomes true.
                AnimatedVisibility(
                    visible = !isIdentityDocBannerHidden,
                    modifier = Modifier.pagePadding(vertical = 10.dp)
                ) {
                    IdentityDocumentBanner(
                        onNavigateToEditIdentityDoc = navigateToEditIdentityDoc,
                        onClose = {
                            userDataViewModel.hideIdentityDocBanner()
                        }
                    )
                }

                // The row click reads mainUser when the tap happens, not when the lambda is
                // created. The avatar gets a click handler only when registration is allowed;
                // otherwise null makes it non-clickable.
                MainUserItem(model = mainUser!!, onClick = {
                    navigateToProfileInfo(mainUser!!.PatientId)
                }, onAvatarClick = if (registrationAllowed) {
                    {
                        selectUserViewModel.showSelectUser(true, true)
                    }
                } else null)
                HorizontalDivider()

                if (registrationAllowed) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .pagePadding(10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TextH3(stringResource(id = R.string.my_family))
                        IconButton(onClick = navigateToAddProfile, modifier = Modifier.size(24.dp)) {
                            Icon(
                                painterResource(id = R.drawable.ic_baseline_add_24),
                                null,
                                tint = colorResource(id = R.color.colorGray)
                            )
                        }
                    }
                    // A list with one entry or none shows the empty-family text, so a single user
                    // counts as no family. The weight lets the text or the list fill the space
                    // above the delete button.
                    if (users.size <= 1) {
                        SecondaryText(
                            stringResource(id = R.string.user_family_empty),
                            modifier = Modifier
                                .padding(top = 10.dp)
                                .align(Alignment.CenterHorizontally)
                                .weight(1f)
                        )
                    } else {
                        LazyColumn(modifier = Modifier.weight(1f).pagePadding()) {
                            // ProfilePageFamilyItem is called with the list, navigation callback,
                            // selection model and main-user state. The function it returns is then
                            // called with this item scope and the row index.
                            items(users.size) { index ->
                                ProfilePageFamilyItem(users, navigateToProfileInfo, selectUserViewModel, mainUserState)(this, index)
                            }
                        }
                    }
                } else {
                    // register banned
                    Spacer(
                        Modifier.weight(0.9f)
                    )
                }

                // The countdown line is shown only while requests are blocked. It recomposes as
                // requestBlockedSecs changes.
                if (isRequestBlocked)
                    SecondaryText(
                        "Запрос следующего кода возможен через " + requestBlockedSecs + " сек.",
                        modifier = Modifier.fillMaxWidth(),
                        align = TextAlign.Center
                    )
                // Pressing the button only opens the first dialog. The button is disabled while a
                // code request is blocked, so a new deletion flow cannot start during the
                // countdown.
                PrimaryButton(
                    stringResource(id = R.string.delete_profile),
                    modifier = Modifier.fillMaxWidth().pagePadding(),
                    enabled = !isRequestBlocked,
                    onClick = {
                        showDeleteProfileDialog = true
                    }
                )
            }
        } else {
            // Shown instead of all profile content while mainUser is null, centred vertically by
            // fillMaxSize plus wrapContentHeight.
            PrimaryText(
                stringResource(id = R.string.no_user_data),
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentHeight(),
                align = TextAlign.Center
            )
        }
    }
}
