/*
 * Shows the details of one notification, looked up by id in the list held by an activity-scoped
 * NotificationsViewModel. Once the notification is found, an effect marks it read and loads its
 * image. The page then lays out the header with a delete button, the date, the image, the
 * linkified text and action buttons. Each button hands the notification back through a callback,
 * so navigation and deletion happen in the caller. If the id is not in the list, only an error
 * message is shown.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Locale
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.constants.ApplicationNotificationType
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError

/**
 * Full-width primary button with a top gap, used for every action button below the notification
 * text.
 */
@Composable
private fun NotifButton(text: String, onClick: () -> Unit) {
    PrimaryButton(
        text,
        Modifier
            .fillMaxWidth()
            .padding(top = 15.dp),
        onClick = onClick
    )
}

/**
 * Each callback receives the notification or its id. onShowRecord's flag tells whether the call
 * comes from a signed-document result.
 */
@Composable
fun NotificationPage(
    notificationId: Int,
    onDelete: (notificationId: Int) -> Unit,
    onRecord: (notification: NotificationApp) -> Unit,
    onReview: (notification: NotificationApp) -> Unit,
    onShowRecord: (notification: NotificationApp, fromSignedDocument: Boolean) -> Unit,
    onShowEMR: (notification: NotificationApp) -> Unit,
    onShowContract: (notification: NotificationApp) -> Unit,
    onShowTaxation: (notification: NotificationApp) -> Unit,
) {
    // View models are scoped to the activity so they are shared with other screens
    val activity = LocalActivity.current as ComponentActivity
    val viewModel = viewModel<NotificationsViewModel>(viewModelStoreOwner = activity)
    val receptionRecordViewModel = viewModel<ReceptionRecordViewModel>(viewModelStoreOwner = activity)
    // The list is collected as state, so the page recomposes whenever NotificationsViewModel
    // publishes a new list.
    val notifications by viewModel.notifications.collectAsState()
    // This flag is read here so the record button below can be disabled while a record is
    // starting.
    val isRecordStarting by receptionRecordViewModel.isRecordStarting.collectAsState()

    // The lookup is keyed only on notificationId. A later change to the list does not re-run it
    // while the id stays the same. A null result selects the "not found" branch.
    val notification = remember(notificationId) {
        notifications.firstOrNull { it.notificationId == notificationId }
    }

    // The pattern gives a 24-hour day.month.year hours:minutes text in the device's default time
    // zone. Locale.US only fixes the formatting symbols. The value is null when the notification
    // or its start time is missing, and then no date row is shown.
    val formattedDate = remember (notification){
        notification?.datetimeStartMillis?.let {
            SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(it)
        }
    }

    // The image starts as null, so nothing is drawn until the loaded bitmap is stored here and
    // triggers recomposition.
    val image = remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on the notification, so a new lookup result restarts the effect and cancels any
    // unfinished image load.
    LaunchedEffect (notification) {
        notification ?: return@LaunchedEffect

        // Read marking is requested only for notifications not yet shown, so reopening a read one
        // makes no extra call.
        if (!notification.isShown)
            viewModel.readNotifications(listOf(notification.notificationId))

        if (notification.isImageExist)
            image.value = viewModel.loadNotificationImage(notificationId)
    }

    // Scrolling is added only when there is content. The error text needs bounded height for
    // fillMaxSize and centering to work.
    val baseModifier = if (notification != null)
        Modifier.verticalScroll(rememberScrollState())
    else
        Modifier

    Page(modifier = baseModifier.padding(bottom = 10.dp)) {
        if (notification != null) {
            PageHeader(notification.title, values = PaddingValues(top = 5.dp)) {
                // Removing the minimum touch-target size keeps the delete button from enlarging
                // the header row.
                CompositionLocalProvider(
                    LocalMinimumInteractiveComponentSize provides Dp.Unspecified
                ) {
                    IconButton(onClick = { onDelete(notificationId) }, content = `ComposableSingletons$NotificationPageKt`.deleteIcon)
                }
            }

            if (formattedDate != null)
                Text(
                    formattedDate,
                    modifier = Modifier.padding(top = 5.dp, bottom = 15.dp),
                    color = colorResource(R.color.colorTextThird),
                    fontSize = 12.sp
                )

            if (image.value != null)
                Image(
                    image.value!!,
                    contentDescription = null,
                    Modifier
                        .fillMaxWidth()
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 15.dp),
                    contentScale = ContentScale.FillWidth
                )

            LinkifyText(notification.content)

            // The button is disabled while a record start is in progress, which blocks repeated
            // taps from starting a second one.
            if (notification.allowRecord)
                PrimaryButton("Записаться на приём",
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 15.dp),
                    enabled = !isRecordStarting) {
                    onRecord(notification)
                }

            // objectType is checked first. notification.type decides the button only when
            // objectType maps to none of the four cases listed here.
            when (ApplicationNotificationType.getValue(notification.objectType)) {
                ApplicationNotificationType.DocumentForReview -> {
                    NotifButton("Оценить приём") { onReview(notification) }
                }

                ApplicationNotificationType.DocumentForReviewAdvanced -> {
                    NotifButton("Оценить приём") { onReview(notification) }
                }

                // false marks this as a plain reception-record link, unlike the signed-document
                // result below, which passes true.
                ApplicationNotificationType.reception_record -> {
                    NotifButton("Перейти к записям") { onShowRecord(notification, false) }
                }

                ApplicationNotificationType.emr_documents -> {
                    NotifButton("Перейти к медицинской карте") { onShowEMR(notification) }
                }

                else -> {
                    when (notification.type) {
                        NotificationType.SignContractResult -> {
                            NotifButton("Перейти в профиль") { onShowContract(notification) }
                        }
                        NotificationType.SignReceptionDocumentResult -> {
                            NotifButton("Перейти к посещению") { onShowRecord(notification, true) }
                        }
                        NotificationType.TaxationRequestResult -> {
                            NotifButton("Перейти к справкам") { onShowTaxation(notification) }
                        }
                        else -> return@Page
                    }
                }
            }
        }
        else {
            // Reached when no notification in the current list has the requested id.
            PrimaryTextError("Уведомление не найдено", Modifier
                .fillMaxSize()
                .wrapContentSize(), align = TextAlign.Center)
        }
    }
}
