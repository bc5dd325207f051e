/*
 * Shows one policy form, read-only when DMSViewModel holds a current policy and editable when it
 * holds none. The field states are keyed on that policy, so a new policy from the model resets
 * company, number and dates. Dates are stored as bare digits and shown through a mask. They are
 * validated on every recomposition. The send button calls sendDMS only when the user, company,
 * number and both dates are present. A loaded policy can be deleted from the header. A picked
 * photo is decoded through getBitmapFromUri and kept only in this screen's state.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import android.app.Activity
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.text.KeyboardOptions
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.FormRow
import ru.jalnezo.simedpatientcommon.ui.DropdownMenu
import ru.jalnezo.simedpatientcommon.ui.MaskVisualTransformation
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.ToolButton
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/**
 * Reads a picked image; null when it cannot be decoded.
 */
fun getBitmapFromUri(activity: Activity, uri: Uri): ImageBitmap? =
    try {
        // Any failure to open or decode the uri becomes null.
        ImageDecoder.decodeBitmap(ImageDecoder.createSource(activity.contentResolver, uri)).asImageBitmap()
    } catch (e: Exception) {
        null
    }

/**
 * The current policy of DMSViewModel (view, delete) or, when there is none, a new one (company,
 * number, dates, optional photo; send). Dates are typed as ddMMyyyy and sent as yyyy-MM-dd.
 */
@Composable
fun DMSEdit(onBack: () -> Unit) {
    // The cast throws without a ComponentActivity host. Activity-scoped view models share their
    // state with other screens of the same activity.
    val activity = LocalActivity.current as ComponentActivity
    val model = viewModel<DMSViewModel>(activity)
    val userModel = viewModel<UserDataViewModel>(activity)

    val policy by model.currentPolicy.collectAsState()
    val isSending by model.isSendingData.collectAsState()
    val sendError by model.sendDataError.collectAsState()
    val user by userModel.currentUser.collectAsState()
    // Read once when the screen enters composition, with no key, so later changes to the companies
    // are not picked up.
    val companies = remember { ApplicationDataManager.getInstance(activity).database.insuranceOrganizations }

    val editable = policy == null
    // Keyed on policy, so each new policy value reinitializes the field from it.
    var company by remember(policy) { mutableStateOf<InsuranceOrganization?>(policy?.company) }
    var number by remember(policy) { mutableStateOf(policy?.number ?: "") }
    // Stored yyyy-MM-dd text becomes eight ddMMyyyy digits, the same form the field edits.
    var startDate by remember(policy) { mutableStateOf(policy?.dateStart?.let { DateUtils.reformatDate(it, "yyyy-MM-dd", "ddMMyyyy") } ?: "") }
    var endDate by remember(policy) { mutableStateOf(policy?.dateEnd?.let { DateUtils.reformatDate(it, "yyyy-MM-dd", "ddMMyyyy") } ?: "") }
    // Not keyed on policy and never filled from a loaded policy.
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    var showErrors by remember { mutableStateOf(false) }

    // The picker gives a null uri on cancel, and then the previous photo stays.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) image = getBitmapFromUri(activity, uri)
    }

    // Null when the digits do not form a valid date. After a send attempt that marks the field
    // red, and null also keeps sendDMS from being called.
    val start = DateUtils.validateDate(startDate, "yyyy-MM-dd")
    val end = DateUtils.validateDate(endDate, "yyyy-MM-dd")

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The delete action exists only for a loaded policy. The screen closes only when deleteDMS
        // returns true.
        PageHeader(
            text = "Полис ДМС",
            actions = if (!editable) {
                {
                    // Deletes the policy
                    ToolButton(
                        onClick = { if (model.deleteDMS(policy!!.userId, policy!!.actionGuid)) onBack() },
                        painter = painterResource(R.drawable.ic_delete)
                    )
                }
            } else null
        )
        Column(Modifier.pagePadding(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Shown while the policy's status is Sent.
            AnimatedVisibility(policy?.status == ActionStatus.Sent) {
                Text(
                    modifier = Modifier.fillMaxWidth(),
                    text = "Информация о полисе ДМС передана в медицинский центр.\nОжидайте ответ в течение нескольких минут...",
                    textAlign = TextAlign.Center
                )
            }
            // The policy's own error, separate from sendError, which reports the last send.
            policy?.error?.let { PrimaryTextError(it) }
            FormRow("Страховая компания") {
                if (editable) {
                    // Choosing an item sets company and closes the menu through onClose.
                    DropdownMenu(selectedValue = company?.name ?: "") { onClose ->
                        for (item in companies) {
                            DropdownMenuItem(
                                text = { Text(item.name) },
                                onClick = { company = item; onClose() },
                                modifier = Modifier.background(Color.White)
                            )
                        }
                    }
                } else Text(company?.name ?: "")
            }
            FormRow("Номер полиса") {
                // Errors are highlighted only after showErrors is set by a send attempt.
                TextEdit(
                    value = number, onValueChange = { number = it }, readOnly = !editable,
                    isError = showErrors && number.isEmpty(),
                    placeholder = { PlaceholderText("Введите номер") }
                )
            }
            FormRow("Начало действия") {
                // Non-digits are dropped and the text is capped at eight digits; e.g. pasting
                // "12-34-56789" keeps "12345678".
                TextEdit(
                    value = startDate, onValueChange = { startDate = it.filter(Char::isDigit).take(8) }, readOnly = !editable,
                    isError = showErrors && start == null,
                    visualTransformation = MaskVisualTransformation("##.##.####"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    placeholder = { PlaceholderText("дд.мм.гггг") }
                )
            }
            FormRow("Окончание действия") {
                TextEdit(
                    value = endDate, onValueChange = { endDate = it.filter(Char::isDigit).take(8) }, readOnly = !editable,
                    isError = showErrors && end == null,
                    visualTransformation = MaskVisualTransformation("##.##.####"),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    placeholder = { PlaceholderText("дд.мм.гггг") }
                )
            }
            // The photo and send controls exist only for a new policy.
            if (editable) {
                // The photo or the hint; a tap picks a photo
                Column(Modifier.fillMaxWidth().clickable {
                    photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) {
                    // A local copy lets the delegated state be smart-cast.
                    val photo = image
                    if (photo == null) {
                        Text(text = "Вы можете добавить фото полиса ДМС (необязательно)", color = colorResource(R.color.placeholderText))
                    } else {
                        // Landscape photos take the full width, others half of it.
                        Image(
                            modifier = Modifier.fillMaxWidth(fraction = if (photo.width > photo.height) 1f else 0.5f),
                            bitmap = photo, contentDescription = null, contentScale = ContentScale.Fit
                        )
                    }
                }
                // Error of the last send, as reported by the model.
                sendError?.let { PrimaryTextError(it) }
                // Disabled while sending, so a second tap cannot start another send.
                PrimaryButton(
                    text = "Отправить",
                    modifier = Modifier.fillMaxWidth(),
                    isLoading = isSending,
                    enabled = !isSending
                ) {
                    // Set before the check, so a failed attempt turns on field highlighting, and
                    // it stays on.
                    showErrors = true
                    // Local copies allow smart casts. A missing user blocks sending without
                    // marking any field.
                    val u = user
                    val c = company
                    if (u != null && c != null && number.isNotEmpty() && start != null && end != null)
                        // The photo is optional and may be null.
                        model.sendDMS(u, c, number, start, end, image)
                }
            }
        }
    }
}
