/*
 * Shows the details of one reception record and lets the patient act on it: pay, cancel, join an
 * online reception, handle signed documents and questionnaires, open the medical extract, and rate
 * the visit. ReceptionRecordInfoPage takes its view models from the activity's store, reads
 * per-clinic feature flags from SettingsManager, and looks up the record's worker in the local
 * database. It then builds one scrolling column in which most sections appear only when the
 * record's fields and those flags allow. On first composition it registers the record's GUID as
 * the current reception in ReceptionRecordManagementViewModel, and the back handler clears that
 * before leaving. TextBold, TextInfo, RatingBar and SmallRatingBar are small text and star
 * helpers, and RatingBar backs the visit rating.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.Context
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.twotone.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.CancelRecordConfirmDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.DenyCancelDialogMode
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.DenyCancelRecordDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Review
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.PaymentState
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.core.repository.ServiceRepository
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PaymentButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.utils.IntentUtils
import java.util.Locale

/**
 * Bold 14 sp text whose colour defaults to the colorBlackText resource; the page uses it for
 * amounts, headings and labels.
 */
@Composable
private fun TextBold(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = colorResource(R.color.colorBlackText),
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Plain 14 sp text; singleLine caps it at one line with an ellipsis, otherwise lines are unlimited
 * and any overflow is clipped.
 */
@Composable
private fun TextInfo(
    text: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    color: Color = colorResource(R.color.colorBlackText),
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 14.sp,
        overflow = if (singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
    )
}

/**
 * Row of maxStars star buttons where tapping the star at index i reports i + 1, so the third star
 * gives 3f. A star is tinted colorPrimary while its index is below rating, so a rating of 2.5
 * lights indices 0, 1 and 2. With the default enabled = false it only displays the rating.
 */
@Composable
fun RatingBar(
    rating: Float,
    maxStars: Int = 5,
    enabled: Boolean = false,
    onRatingChange: (Float) -> Unit = {}
) {
    // Removing the minimum interactive size keeps the icon buttons from being padded up to the
    // Material touch-target minimum, so the stars sit at 44 dp with 4 dp gaps.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            items(maxStars) { index ->
                IconButton(onClick = { onRatingChange((index + 1).toFloat()) }, enabled = enabled) {
                    Icon(
                        imageVector = Icons.Default.Star,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp),
                        tint = colorResource(if (index < rating) R.color.colorPrimary else R.color.colorLine)
                    )
                }
            }
        }
    }
}

/**
 * Non-interactive 20 dp variant with the same tint rule, built with a plain Row and repeat instead
 * of a lazy list.
 */
@Composable
fun SmallRatingBar(rating: Float, maxStars: Int = 5) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        repeat(maxStars) { index ->
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = colorResource(if (index < rating) R.color.colorPrimary else R.color.colorLine)
            )
        }
    }
}

/**
 * receptionType decides whether the cancel restrictions apply, and the callbacks let the caller
 * handle navigation, payment, list refresh and the app-install prompt.
 */
@Composable
fun ReceptionRecordInfoPage(
    receptionType: ReceptionRecordType,
    receptionRecord: ReceptionRecord,
    navigateToDocumentView: () -> Unit,
    navigateToEMR: () -> Unit,
    navigateBack: () -> Unit,
    onPaymentClick: () -> Unit,
    onUpdateRecords: () -> Unit,
    onInstallAppForOnlineReception: () -> Unit
) {
    // Every view model is requested with the activity as its store owner, so this page gets the
    // same instances as other screens of that activity and shares their state.
    val activity = LocalActivity.current as ComponentActivity
    val receptionModel: ReceptionRecordManagementViewModel = viewModel(viewModelStoreOwner = activity)
    val userDataModel: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val userConsentModel: UserConsentViewModel = viewModel(viewModelStoreOwner = activity)
    val documentModel: DocumentViewModel = viewModel(viewModelStoreOwner = activity)
    val emrModel: EMRViewModel = viewModel(viewModelStoreOwner = activity)
    val context: Context = activity

    // The default clinic supplies the telegram handle and phone list for the deny-cancel dialog,
    // and it is also passed to the cancel-confirm dialog.
    val repository = ClinicRepository.getInstance(context)
    val medOrganizationData by repository.defaultClinic.collectAsState()
    // Remembered so that recomposition does not build a new repository; its service flow feeds the
    // preparation-instructions effect below.
    val serviceRepository = remember { ServiceRepository(context) }
    val serviceData by serviceRepository.service.collectAsState()
    // Holds only the catalogue services that carry preparation instructions; it is filled by the
    // LaunchedEffect keyed on serviceData and the record.
    val servicesData = remember { mutableStateListOf<ServiceModel>() }
    val receptionDocsStatus by receptionModel.receptionDocsStatus.collectAsState()
    // A non-null denyCancelMode shows the deny dialog, showCancelConfirm shows the confirm dialog,
    // and cancelProcess disables the cancel button while a cancel request is running.
    var denyCancelMode by remember { mutableStateOf<DenyCancelDialogMode?>(null) }
    var showCancelConfirm by remember { mutableStateOf(false) }
    var cancelProcess by remember { mutableStateOf(false) }

    val cancelRequestSuccess by receptionModel.isCancelRequestSuccess.collectAsState()
    val isContractSigned by userDataModel.activeUserIsContractSigned.collectAsState()
    val activeUserData by userDataModel.activeUser.collectAsState()
    val isSavingProgress by documentModel.isSaving.collectAsState()
    val isQuestionnairesLoading by receptionModel.isQuestionnairesLoading.collectAsState()
    val questionnaires by receptionModel.questionnaires.collectAsState()
    val completedForms by receptionModel.completedForms.collectAsState()
    val questionnairesError by receptionModel.questionnairesError.collectAsState()
    // Unsent review input; a rating of 0 keeps the send button disabled.
    var currentRating by remember { mutableFloatStateOf(0f) }
    var currentReview by remember { mutableStateOf("") }

    val partiallyPaid = receptionRecord.partiallyPaid
    val dateString = receptionRecord.dateString
    val cancelled = receptionRecord.isCancelled
    val hasReview = receptionRecord.hasReview()

    // The worker may be missing from the local database
    val worker: WorkerDataModel? = remember(receptionRecord.workerId) {
        // Remembered per workerId. Any exception from the lookup yields null, and the code below
        // then treats the worker as having no cancel ban and passes null initials.
        try {
            ApplicationDataManager.getInstance(context).database.getWorker(
                receptionRecord.workerId
            )
        } catch (e: Exception) {
            null
        }
    }
    // A remember without keys reads each flag once, when the page enters composition. The defaults
    // are true for medical records and false for questionnaires and the external review source;
    // signing uses SettingsManager's own default.
    val eDocumentsSigningFeatured = remember {
        SettingsManager.getBooleanOption(
            context,
            receptionRecord.medorgId, SettingType.UseEDocumentSigning
        )
    }
    val medicalRecordsFeatured = remember {
        SettingsManager.getBooleanOption(
            context,
            receptionRecord.medorgId, SettingType.UseMedicalRecords, true
        )
    }
    val useQuestionary = remember {
        SettingsManager.getBooleanOption(
            context,
            receptionRecord.medorgId, SettingType.UseQuestionary, false
        )
    }
    // A value of 0 turns the time-based ban off. With 24, a reception 10 hours away is refused in
    // Time mode.
    val denyCancelHours = remember {
        SettingsManager.getIntOption(
            context,
            receptionRecord.medorgId,
            SettingType.DenyCancelReceptionRecordHourCount,
            0
        )
    }
    val useExternalReviewSource = remember {
        SettingsManager.getBooleanOption(
            context,
            receptionRecord.medorgId,
            SettingType.UseExternalReviewSource,
            false
        )
    }

    // Clears the current reception before leaving, undoing the setCurrentReception call made on
    // first composition.
    BackHandler {
        receptionModel.resetCurrentReception()
        navigateBack()
    }


    // Only an explicit false re-enables the cancel button after a failed request; null or true
    // leave cancelProcess unchanged.
    LaunchedEffect(cancelRequestSuccess) {
        if (cancelRequestSuccess == false) {
            cancelProcess = false
        }
    }
    // Collect the record's services that come with preparation instructions
    LaunchedEffect(serviceData, receptionRecord) {
        // Clearing first keeps a re-run on new serviceData or a new record from duplicating entries.
        servicesData.clear()
        // For each record service, takes the first catalogue entry with the same id and keeps it
        // only if message_to_prepare is set. For record services 5 and 9 where only 9 has a
        // message, servicesData ends up as [9]. A null services list leaves it empty.
        receptionRecord.services?.forEach { service ->
            val servicePrepare = serviceData?.firstOrNull { it?.id == service.servId }
            if (servicePrepare?.message_to_prepare != null) {
                servicesData.add(servicePrepare)
            }
        }
    }
    // Keyed on Unit, so it runs once per entry into composition and not on every recomposition.
    LaunchedEffect(Unit) {
        receptionModel.setCurrentReception(receptionRecord.internetEntryGUID)
    }
    if (denyCancelMode != null) {

        // onTelegram is passed as null when the clinic's telegram value is blank. For a phone
        // call, branch 0 uses the first newline-separated entry of the clinic's phones (or the
        // clinic_phones string resource when those are null); other branches ask getClinicPhone,
        // and a null result places no call.
        DenyCancelRecordDialog(denyCancelMode!!, denyCancelHours,
            worker?.getInitials(),
            onDismiss = {
                denyCancelMode = null
            },
            onTelegram = if (medOrganizationData?.telegram.isNullOrBlank()) null
            else ({
                medOrganizationData?.telegram?.let { IntentUtils.openTelegram(activity, it) }
            }),
            onPhoneCall = {
                val phones = if (receptionRecord.branchId == 0)
                    Regex("\n").split(
                        medOrganizationData?.phones ?: activity.getString(R.string.clinic_phones)
                    ).firstOrNull()
                else receptionModel.getClinicPhone(receptionRecord)
                if (phones != null)
                    IntentUtils.phoneCall(
                        activity,
                        phones
                    )
            })
    }
    if (showCancelConfirm) {
        // Confirming hides the dialog and sets cancelProcess before cancelCurrentReception runs,
        // so the button stays disabled for the whole request; dismissing only hides the dialog.
        CancelRecordConfirmDialog(
            medOrganizationData,
            receptionRecord.paymentStatus,
            {
                showCancelConfirm = false
                cancelProcess = true
                receptionModel.cancelCurrentReception()
            }) {
            showCancelConfirm = false
        }
    }
    // Content scrolls vertically, and sections are separated by default_padding.
    Page(
        Modifier
            .padding(top = 16.dp, bottom = 10.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement =
            Arrangement.spacedBy(dimensionResource(R.dimen.default_padding))
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            TextBold(dateString!!)
            Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
            // The branch name is cut to one line so that a long name cannot push the date row
            // taller.
            TextInfo(
                receptionRecord.branchName, singleLine = true,
                color = colorResource(R.color.colorTextSecondary)
            )
        }
        // Because && binds tighter than ||, the doctor and worker names show when docId is null or
        // documentType equals 7; in every other case the document name is shown.
        if (receptionRecord.docId == null || receptionRecord.documentType != null && receptionRecord.documentType == 7) {
            Column {
                TextH3(receptionRecord.doctorName)
                Text(
                    text = receptionRecord.workerName,
                    fontSize = 18.sp
                )
            }
        } else {
            TextH3(receptionRecord.documentName)
        }
        // The payment summary appears only for a positive discounted sum.
        if (receptionRecord.sumDiscount > 0) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_padding)),
            ) {
                // Locale.US forces a dot as the decimal separator: 1500.5 renders as "1500.50 ₽".
                TextBold("Итого: ${String.format(Locale.US, "%.2f ₽", receptionRecord.sumDiscount)}")
                if (receptionRecord.sum > receptionRecord.sumDiscount) {
                    // The discount is sum minus sumDiscount, so 2000 and 1500 give "500.00 ₽".
                    TextBold("(скидка: ${String.format(Locale.US,"%.2f ₽", receptionRecord.sum - receptionRecord.sumDiscount)})")
                }
                // Status precedence is cancellation in progress, then cancelled, then paid, then
                // unpaid. For a cancelled record, internetRecordState 2, 3 and 4 map to their
                // labels and any other value shows empty text.
                if (receptionRecord.processOfCancellation) {
                    TextInfo(
                        "В процессе отмены",
                        color = colorResource(R.color.colorTextSecondary)
                    )
                } else {
                    if (cancelled) {
                        TextInfo(
                            when (receptionRecord.internetRecordState) {
                                2 -> "Отклонено клиникой"
                                3 -> "Отменено"
                                4 -> "Отменено клиникой"
                                else -> ""
                            }, color = colorResource(R.color.colorWarning)
                        )
                    } else if (receptionRecord.paymentStatus) {
                        // A partiallyPaid of 300 appends " 300.00 ₽", while 0 leaves only the paid
                        // label.
                        TextInfo(
                            "оплачено" + if (partiallyPaid > 0) String.format(Locale.US, " %.2f ₽", partiallyPaid) else "",
                            color = colorResource(R.color.colorGreen)
                        )
                    } else {
                        TextInfo("не оплачено", color = colorResource(R.color.colorWarning))
                    }
                }
            }
        }
        if (receptionRecord.sumDiscount > 0 && !cancelled &&
            receptionRecord.getPaymentState() == PaymentState.Allow
        ) {
            // The third argument is whether isContractSigned holds any non-null value, so false
            // counts the same as true.
            PaymentButton(
                "Оплатить",
                Modifier.fillMaxWidth(),
                isContractSigned != null,
                onPaymentClick
            )
        }
        // An invoice line appears only when the order has a non-blank date and its paymentStatus
        // is true; the date goes through DateUtils.reformatDate.
        if (receptionRecord.order?.orderDate != null &&
            !receptionRecord.order?.orderDate.isNullOrBlank() &&
            receptionRecord.order?.paymentStatus == true
        ) {
            TextInfo(
                "Счёт №${receptionRecord.order?.orderNumber} от ${
                    DateUtils.reformatDate(receptionRecord.order!!.orderDate)
                }",
                color = colorResource(R.color.colorPrimary)
            )
        }
        // Online reception is offered when a conference URL exists and the record is either paid
        // or free, meaning sumDiscount is exactly 0.0.
        if (!receptionRecord.conferenceUrl.isNullOrEmpty() &&
            (receptionRecord.paymentStatus || receptionRecord.sumDiscount == 0.0)
        ) {
            StartOnlineReceptionButton(
                receptionRecord,
                onInstallAppForOnlineReception,
                Modifier.fillMaxWidth()
            )
        }
        if (eDocumentsSigningFeatured && receptionDocsStatus != null) {
            // The lambdas open one document for the active patient and then navigate, refresh the
            // reception documents by barcode and GUID, and save all documents; isSavingProgress
            // reflects documentModel's saving state.
            SignedReceptionDocsView(
                { doc ->
                    documentModel.openDocument(doc, activeUserData!!.PatientId)
                    navigateToDocumentView()
                },
                {
                    userConsentModel.updateReceptionDocuments(
                        userDataModel.getActiveUserBarcode(),
                        receptionRecord.internetEntryGUID
                    )
                },
                { docs ->
                    documentModel.saveAllDocuments(docs, activeUserData!!.PatientId, activity)
                },
                isSavingProgress
            )
        }
        // Cancellation is offered only for records with no docId that are not cancelled, and the
        // button is disabled while cancelProcess is set.
        if (receptionRecord.docId == null && !cancelled) {
            SecondaryButton(
                "Отменить запись",
                Modifier.fillMaxWidth(),
                !cancelProcess,
                true,
                onClick = {
                    if (receptionType == ReceptionRecordType.Approved &&
                        (worker?.denyRecordCancel == true || (denyCancelHours > 0 &&
                                DateUtils.hoursToDate(receptionRecord.time) < denyCancelHours))
                    ) {
                        // Restrictions apply only to Approved records. The worker ban takes
                        // precedence over the time rule: with both set the mode is Worker. With
                        // denyCancelHours 24 and hoursToDate returning 5, the mode is Time.
                        denyCancelMode = if (worker?.denyRecordCancel == true) {
                            DenyCancelDialogMode.Worker
                        } else {
                            DenyCancelDialogMode.Time
                        }
                    } else {
                        // Records that are not restricted go straight to the confirm dialog.
                        showCancelConfirm = true
                    }
                })
        }
        if (useQuestionary && !cancelled) {
            // After a questionnaire is completed, the questionnaires for the current reception are
            // fetched again.
            ReceptionQuestionnairesInfo(
                isQuestionnairesLoading,
                questionnaires, completedForms, questionnairesError,
                onQuestionaryComplete = {
                    receptionModel.getQuestionnairesForCurrentReception()
                })
        }
        if (receptionRecord.services != null && receptionRecord.services.isNotEmpty()) {
            TextBold("Услуги")
            Column {
                // Each row shows cost × count, so a cost of 750 with count 2 renders "1500.00 ₽";
                // the name takes weight 0.7, so the price keeps its space.
                receptionRecord.services.forEachIndexed { index, ser ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        TextInfo(ser.servName, modifier = Modifier.weight(0.7f))
                        TextBold(String.format(Locale.US,"%.2f ₽", ser.cost.toDouble() * ser.count))
                    }
                    // Dividers go between rows only, never after the last one.
                    if (index < receptionRecord.services.size - 1)
                        Divider()
                }
            }
        }
        // Preparation instructions show only for internetRecordState 1, when no cancellation is
        // under way, for Waiting or Approved records, and only if servicesData is non-empty.
        if (receptionRecord.internetRecordState == 1 && !receptionRecord.processOfCancellation
            && (receptionType == ReceptionRecordType.Waiting || receptionType == ReceptionRecordType.Approved)
        ) {
            if (servicesData.isNotEmpty()) {
                TextBold(
                    stringResource(R.string.services_has_prepare),
                    Modifier.padding(top = dimensionResource(R.dimen.default_padding)),
                    color = colorResource(R.color.colorWarning)
                )
                servicesData.forEach { service ->
                    TextBold(service.name)
                    TextInfo(service.message_to_prepare)
                }
            }
        }

        // Shown when the medical-records flag is on and the record has medical data; EMR loading
        // for the active user starts before navigation.
        if (medicalRecordsFeatured && receptionRecord.medicalDataCount > 0) {
            PrimaryButton(
                "Показать выписку",
                Modifier.fillMaxWidth(),
                onClick = {
                    emrModel.loadEMRData(activeUserData!!)
                    navigateToEMR()
                })
        }
        // The external review link takes priority over the in-app rating: a record with a docId
        // still shows the link when the flag is on, a link exists and no review was left.
        if (useExternalReviewSource && receptionRecord.workerExternalReviewLink != null && !hasReview) {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Divider()
                Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.TwoTone.Star,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = colorResource(R.color.externalRatingStarColor)
                    )
                    // Only the final word is a clickable link, and tapping it opens
                    // workerExternalReviewLink through IntentUtils.
                    val linkText = buildAnnotatedString {
                        append("Вы можете оставить отзыв о посещении по ")
                        withLink(
                            LinkAnnotation.Clickable(
                                tag = "link",
                                styles = TextLinkStyles(
                                    style = SpanStyle(
                                        colorResource(
                                            id = R.color.colorLink
                                        )
                                    )
                                ),
                                linkInteractionListener = {
                                    IntentUtils.openLink(
                                        activity,
                                        receptionRecord.workerExternalReviewLink
                                    )
                                }
                            )) {
                            append("ссылке")
                        }
                    }

                    Text(
                        fontSize = 15.sp,
                        text = linkText
                    )
                }
            }
        } else if (receptionRecord.docId != null) {
            Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Divider()
                TextBold("Оценка посещения:")
                // Shows the saved rating when a review exists, otherwise the current input; the
                // bar is locked once a review exists.
                RatingBar(
                    rating = receptionRecord.review?.rating?.toFloat() ?: currentRating,
                    enabled = !hasReview,
                    onRatingChange = {
                        currentRating = it
                    })
                // A reviewed record shows its saved text; otherwise an editor and a send button
                // appear.
                if (hasReview) {
                    receptionRecord.review.review?.let { TextInfo(it) }
                } else {
                    TextEdit(value = currentReview, onValueChange = { currentReview = it },
                        modifier = Modifier.height(200.dp), placeholder = reviewPlaceholder)
                    // Sends the rating as an Int. On success the review is written onto this
                    // record object, a Review is created first if none exists, and the date comes
                    // from DateTimeHelper. A toast is then shown, onUpdateRecords runs and the
                    // page navigates back.
                    PrimaryButton(
                        text = "Отправить",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = currentRating > 0, onClick = {
                            receptionModel.sendReview(currentRating.toInt(), currentReview, onSuccessCallback = {
                                if (receptionRecord.review == null) {
                                    receptionRecord.review = Review()
                                }
                                receptionRecord.review.review = currentReview
                                receptionRecord.review.rating = currentRating.toInt()
                                receptionRecord.review.date = DateTimeHelper().getShortDottedDate()
                                activity.runOnUiThread {
                                    // runOnUiThread posts the toast to the main thread, so it
                                    // works whichever thread runs the callback.
                                    Toast.makeText(
                                        activity,
                                        "Сообщение отправлено. Спасибо за обратную связь.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                onUpdateRecords()
                                navigateBack()
                            }, onErrorCallback = { error ->
                                activity.runOnUiThread {
                                    // A blank error string is replaced by a generic unknown-error
                                    // phrase; any other error text is appended after "Ошибка:".
                                    Toast.makeText(
                                        activity,
                                        "Невозможно отправить сообщение. ${if (error.isBlank()) "Неизвестная ошибка" else "Ошибка: $error"}",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            })
                        })
                }


            }
        }
    }
}
