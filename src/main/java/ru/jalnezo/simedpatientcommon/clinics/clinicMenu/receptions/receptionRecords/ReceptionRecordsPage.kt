/*
 * Shows a patient's clinic visits in three tabs: history, upcoming, and waiting for confirmation.
 * A local NavHost also holds a detail page, a document page, an EMR page and an identity-document
 * page. All state comes from view models scoped to the hosting activity. Records reload when the
 * active user or openInfo changes, on every resume after the first, when the app broadcasts
 * RECEPTION_RECORD_BROADCAST, and after a successful cancel request. History records are grouped
 * by year with groupByYear and shown in a collapsible column. A payment starts from a list or
 * detail click, goes through the sign-docs dialog and ends by launching the payment intent.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRRecordPage
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.PaymentDialog
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager
import ru.jalnezo.simedpatientcommon.profile.IdentityDocumentPage
import ru.jalnezo.simedpatientcommon.profile.newProfile.NextFragment
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumn
import ru.jalnezo.simedpatientcommon.ui.Divider
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.Tabs
import ru.jalnezo.simedpatientcommon.ui.YearHeaderData
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.ui.rememberCollapsibleColumnState
import kotlin.Pair

/**
 * Intent action for the updates receiver. The receiver is registered with RECEIVER_NOT_EXPORTED,
 * so other apps cannot trigger a reload with it.
 */
const val RECEPTION_RECORD_BROADCAST = "ru.jalnezo.reception_record"

/**
 * Groups records by year. The LinkedHashMap keeps years in the order they first appear, and
 * records keep their list order within each year. Example: years [2024, 2024, 2023] give {2024:
 * [r0, r1], 2023: [r2]} and headers (2024, 2, 1) and (2023, 1, 1). Input with no records gives an
 * empty map and no headers.
 */
fun List<ReceptionRecord>.groupByYear(): Pair<Map<Int, List<ReceptionRecord>>, List<YearHeaderData>> {
	val byYear = LinkedHashMap<Int, MutableList<ReceptionRecord>>()
	for (record in this) {
		if (byYear.containsKey(record.year)) {
			byYear[record.year]?.add(record)
			continue
		}
		byYear[record.year] = mutableListOf(record)
	}

	// Widest record count (in digits) among all years, shared by every header
	var maxCountLength = 0
	val headers = mutableListOf<YearHeaderData>()
	// Needs its own pass so that the final widest count is known before any header is built.
	// Example: counts 12 and 3 both get width 2.
	byYear.forEach { _, recs ->
		maxCountLength = maxCountLength.coerceAtLeast(recs.size.toString().length)
	}
	byYear.forEach { year, recs ->
		headers.add(YearHeaderData(year, recs.size, maxCountLength))
	}

	return Pair(byYear, headers)
}

@Composable
fun ReceptionRecordsPage(
	clinicId: Int,
	branchId: Int,
	openInfo: Boolean,
	startReceptionRecordFragment: NextFragment,
	onInstallAppForOnlineReception: () -> Unit,
	navigateToListFragment: () -> Unit
) {
	// The cast throws if the composition is not hosted by a ComponentActivity. Every view model
	// below is scoped to that activity, so their state is shared with other screens in it and
	// outlives this composable.
	val context = LocalActivity.current as ComponentActivity

	val navController = rememberNavController()

	val userDataModel = viewModel<UserDataViewModel>(context)

	val selectUserModel = viewModel<SelectUserViewModel>(context)
	val receptionRecordsModel = viewModel<ReceptionRecordsViewModel>(context)
	val receptionRecordModel = viewModel<ReceptionRecordViewModel>(context)
	val receptionRecordManagementModel = viewModel<ReceptionRecordManagementViewModel>(context)
	val docModel = viewModel<DocumentViewModel>(context)
	val userConsentViewModel = viewModel<UserConsentViewModel>(context)
	val signDocsViewModel = viewModel<SignDocsViewModel>(context)

	val showSignDocsDialog = signDocsViewModel.showSignDocsDialog.collectAsState()

	val activeUser = userDataModel.activeUser.collectAsState()

	val userRecords = receptionRecordsModel.userRecords.collectAsState()
	val isLoading = receptionRecordsModel.isLoading.collectAsState()
	val error = receptionRecordsModel.error.collectAsState()
	val isCancelRequestSuccess = receptionRecordManagementModel.isCancelRequestSuccess.collectAsState()

	val initialItemId = receptionRecordsModel.initialItemId.collectAsState()
	val openInitialItemState = receptionRecordsModel.openInitialItem.collectAsState()
	val initialTabState = receptionRecordsModel.initialTab.collectAsState()

	// Suppresses the reload on the first ON_RESUME, because the activeUser effect below already
	// loads the records.
	val isFirst = remember { mutableStateOf(true) }
	val currentRecord = receptionRecordsModel.currentRecord.collectAsState()
	val currentRecordType = receptionRecordsModel.currentRecordType.collectAsState()

	val paymentRecord = receptionRecordsModel.paymentRecord.collectAsState()
	val paymentRecordType = receptionRecordsModel.paymentRecordType.collectAsState()

	// Set once loaded records are ready and an initial item id is pending, so the scroll effect
	// knows it can run.
	val needScrollToInitialItem = remember { mutableStateOf(false) }

	val collapsibleColumnState = rememberCollapsibleColumnState()
	// An index into tabs, saved across configuration changes; 0 is History.
	val selectedTab = rememberSaveable { mutableIntStateOf(0) }

	// Tab order fixes the meaning of selectedTab. Counts stay null until records load, so labels
	// show no number before then.
	val tabs = remember(userRecords.value) { listOf(
		TabHeaderInfo(ReceptionRecordType.History, "История", userRecords.value?.history?.size),
		TabHeaderInfo(ReceptionRecordType.Approved, "Предстоящие", userRecords.value?.approved?.size),
		TabHeaderInfo(ReceptionRecordType.Waiting, "Ждут подтверждения", userRecords.value?.waiting?.size)
	)}

	// Year-to-records map used only by the History tab. It is filled by the load effect below, not
	// directly from userRecords.
	val historyRecords = remember { mutableStateMapOf<Int, List<ReceptionRecord>>() }
	val historyRecordsYears = remember { mutableStateOf<List<YearHeaderData>>(listOf()) }

	// Null when no records have been loaded, which hides the list and the empty-state text.
	val currentRecords = remember(userRecords.value, selectedTab.intValue) {
		when(tabs[selectedTab.intValue].type) {
			ReceptionRecordType.History -> userRecords.value?.history
			ReceptionRecordType.Approved -> userRecords.value?.approved
			ReceptionRecordType.Waiting -> userRecords.value?.waiting
			else  -> null
		}
	}

	// Both settings are read once, when this composable enters composition, and default to true
	// when unset.
	val showMedicalData = remember {
		SettingsManager.getBooleanOption(context, clinicId, SettingType.UseMedicalRecords, true)
	}

	val allowOnlinePayment = remember {
		SettingsManager.getBooleanOption(context, clinicId, SettingType.AllowOnlinePayment, true)
	}

	// The lambda keeps the State object, not its value, so it always sees the current payment
	// record. Consent is reset only when a different record (by internetEntryGUID) is chosen,
	// which keeps consent when the same record is retried.
	val onOpenPaymentScreen: (ReceptionRecord, ReceptionRecordType) -> Unit = remember(context, paymentRecord, userConsentViewModel, receptionRecordsModel, signDocsViewModel) { { record, type ->
		if(!allowOnlinePayment) {
			context.runOnUiThread {
				Toast.makeText(context, "Сервис оплаты временно не доступен!", Toast.LENGTH_SHORT).show()
			}
		} else {
			if(paymentRecord.value?.internetEntryGUID != record.internetEntryGUID) {
				userConsentViewModel.reset()
			}

			receptionRecordsModel.setPaymentRecord(record, type)
			signDocsViewModel.onSignRequest()
		}
	}}

	// An empty id is ignored, so nothing is stored and no navigation happens.
	val onOpenRecordById: (String, ReceptionRecordType) -> Unit = remember { { id, type ->
		if(id.isNotEmpty()) {
			receptionRecordsModel.setCurrentRecord(id, type)
			navController.navigate("info")
		}
	}}

	val openRecord: (ReceptionRecord, ReceptionRecordType) -> Unit = remember { { record, type ->
		onOpenRecordById(record.internetEntryGUID, type)
	}}

	// The receiver does nothing while no active user is loaded.
	val updatesReceiver = remember {
		object: BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				activeUser.value?.let { receptionRecordsModel.loadRecords(it, clinicId, branchId) }
			}
		}
	}

	// Any dialog flag left over in the shared view model is cleared when the screen opens.
	LaunchedEffect(Unit) { signDocsViewModel.setShowSignDocsDialog(false) }
	// Signing here is for the patient whose visits are shown (activeUser), not the profile's currentUser.
	LaunchedEffect(Unit) { activateSignDocsUserMode(signDocsViewModel) }

	// indexOfFirst returns -1 for a null or unknown tab, and then the selection stays as it is.
	// The request is always cleared, so it is applied only once.
	LaunchedEffect(initialTabState.value) {
		tabs.indexOfFirst { it.type == initialTabState.value }.let {
			if(it >= 0) { selectedTab.intValue = it }
			receptionRecordsModel.setInitialTab(null)
		}
	}

	// A user switch cancels any pending scroll from the previous user's records.
	LaunchedEffect(activeUser.value) {
		needScrollToInitialItem.value = false
	}

	// Grouped history is rebuilt when the loaded history has items and cleared when it is empty.
	LaunchedEffect(isLoading.value, userRecords.value) {
		// Only settled results are used; while a load is running, the last grouping stays on
		// screen.
		if (!isLoading.value && userRecords.value != null) {
			userRecords.value?.history?.let {
				if (it.isNotEmpty()) {
					val (byYear, headers) = it.groupByYear()

					historyRecords.clear()
					historyRecords.putAll(byYear)

					historyRecordsYears.value = headers
				} else {
					historyRecords.clear()
					historyRecordsYears.value = listOf()
				}
			}

			// Without an initial item, every year section starts expanded. With one, expansion is
			// left to the scroll helper.
			if(initialItemId.value.isNullOrEmpty())
				collapsibleColumnState.expandedKeys.addAll(historyRecordsYears.value.map { it.year })

			if (!initialItemId.value.isNullOrEmpty())
				needScrollToInitialItem.value = true
		}
	}

	// Paired with the registration on resume, so the receiver is registered only while the screen
	// is resumed.
	LifecycleEventEffect (Lifecycle.Event.ON_PAUSE) {
		context.unregisterReceiver(updatesReceiver)
	}

	// Registers again on every resume, because each pause unregisters the receiver.
	LifecycleEventEffect (Lifecycle.Event.ON_RESUME) {
		ContextCompat.registerReceiver(
			context,
			updatesReceiver,
			IntentFilter(RECEPTION_RECORD_BROADCAST),
			ContextCompat.RECEIVER_NOT_EXPORTED
		)

		// The first resume does not reload the records
		if(isFirst.value) {
			isFirst.value = false
		}
		else {
			activeUser.value?.let { receptionRecordsModel.loadRecords(it, clinicId, branchId) }
		}
	}

	// With openInfo the first-resume flag is cleared, so the next ON_RESUME reloads as well.
	LaunchedEffect(activeUser.value, openInfo) {
		activeUser.value?.let {
			receptionRecordsModel.loadRecords(it, clinicId, branchId)

			if(openInfo)
				isFirst.value = false
		}
	}

	// The effect is keyed on the value, so a second success that leaves it true does not show the
	// toast or reload again.
	LaunchedEffect(isCancelRequestSuccess.value) {
		if(activeUser.value != null && isCancelRequestSuccess.value == true) {
			context.runOnUiThread {
				Toast.makeText(context, "Запрос отправлен", Toast.LENGTH_SHORT).show()
			}

			receptionRecordsModel.loadRecords(activeUser.value!!, clinicId, branchId)
		}
	}

	// Creates the payment order while the payment dialog is shown for a chosen record.
	LaunchedEffect(showSignDocsDialog.value) {
		// Every change of the dialog flag runs the helper with the current consent, user and
		// payment record state.
		createPaymentOrder(userConsentViewModel, userDataModel, showSignDocsDialog, paymentRecord, paymentRecordType)
	}

	// Runs one pending scroll request once records exist: switches to the record's own tab (the
	// effect then runs again on it), scrolls to the record, opens it when asked and clears the id.
	LaunchedEffect(needScrollToInitialItem.value, initialItemId.value, selectedTab.intValue) {
		scrollToInitialItem(tabs, collapsibleColumnState, historyRecords, currentRecords, onOpenRecordById, receptionRecordsModel,
			userRecords, needScrollToInitialItem, initialItemId, selectedTab, historyRecordsYears, openInitialItemState)
	}

	// The dialog is drawn ahead of the user check, so it can show even while the loading indicator
	// is up.
	if(showSignDocsDialog.value) {
		// The parameter is ignored; every dismissal just hides the dialog.
		val dialogOnDismiss: (needApplyShouldAbortEvaluatePayment: Boolean) -> Unit = remember(signDocsViewModel) { {
			signDocsViewModel.setShowSignDocsDialog(false)
		}}

		val dialogOnPay: () -> Unit = remember(userConsentViewModel, context) { {
			// A null intent makes Pay do nothing. Otherwise the pin lock's last-active time is
			// refreshed just before the payment activity starts.
			userConsentViewModel.getPaymentIntent()?.run {
				PinLockManager.getInstance(context).updateLastActive()
				context.startActivity(this)
			}
		}}

		PaymentDialog(onDismiss = dialogOnDismiss, showOrderPayment = dialogOnPay)
	}

	// The early return means no NavHost exists until an active user is available, so navigate
	// calls before then have nothing to act on.
	if(activeUser.value == null) {
		FullScreenLoadingIndicator()
		return
	}

	// openInfo opens straight to the detail of the current record instead of the list.
	val routeToStart = if(openInfo) "info" else "list"
	NavHost(
		navController = navController,
		startDestination = routeToStart,
		modifier = Modifier
			.fillMaxSize()
			.background(colorResource(id = R.color.colorWhite))
	) {
		composable("list") {
			Column(
				modifier = Modifier.fillMaxSize()
			) {
				PageHeader(
					text = "Мои посещения"
				)

				// Resets the booking view model before user selection starts the booking flow.
				PrimaryButton(
					text = "Записаться на приём",
					modifier = Modifier
						.fillMaxWidth()
						.pagePadding(top = 10.dp),
					onClick = {
						receptionRecordModel.init()
						selectUserModel.showSelectUser(nextFragment = startReceptionRecordFragment)
					}
				)

				// A label with a count reads like "История (5)"; before loading it is just
				// "История".
				Tabs(
					selectedIndex = selectedTab.intValue,
					items = tabs,
					itemName = { it.name +
						if(it.count != null) " (${it.count})" else ""
					},
					onTabSelected = { selectedTab.intValue = it},
					modifier = Modifier
						.padding(bottom = 2.dp)
				)

				Box(
					modifier = Modifier
						.fillMaxSize()
				) {
					// An error takes priority over any list or empty text.
					if(error.value != null) {
						PrimaryTextError(
							text = "Не удалось загрузить данные. Проверьте подключение к интернету. Ошибка: ${error.value}",
							modifier = Modifier
								.fillMaxSize()
								.padding(dimensionResource(id = R.dimen.page_horizontal_padding))
								.wrapContentSize(),
							align = TextAlign.Center
						)
					}
					else if(currentRecords != null) {
						// The History tab needs a non-empty grouped map. Grouping happens in an
						// effect, so for a moment after a load with history, none of these
						// branches draws anything.
						if(historyRecords.isNotEmpty() && tabs[selectedTab.intValue].type == ReceptionRecordType.History) {
							CollapsibleLazyColumn(
								sections = historyRecordsYears.value,
								sectionContent = historyRecords,
								sectionKey = { it.year },
								state = collapsibleColumnState,
								header = yearSectionHeader,
								itemRender = { item, itemIdx, countRegItems ->
									ReceptionRecordListItem(
										type = tabs[selectedTab.intValue].type,
										record = item,
										showMedicalData = showMedicalData,
										onClick = openRecord,
										onPaymentClick = onOpenPaymentScreen,
										onAppInstallClick = onInstallAppForOnlineReception
									)

									if(itemIdx < countRegItems - 1) {
										Divider(
											modifier = Modifier
												.pagePadding()
										)
									}
								}
							)
						}
						else if(currentRecords.isNotEmpty() && tabs[selectedTab.intValue].type != ReceptionRecordType.History) {
							// Reuses the collapsible column's list state, so both list kinds share
							// one scroll position object.
							LazyColumn(state = collapsibleColumnState.listState) {
								itemsIndexed(currentRecords) { index, record ->
									ReceptionRecordListItem(
										type = tabs[selectedTab.intValue].type,
										record = record,
										showMedicalData = showMedicalData,
										onClick = openRecord,
										onPaymentClick = onOpenPaymentScreen,
										onAppInstallClick = onInstallAppForOnlineReception
									)

									if(index < currentRecords.size - 1) {
										Divider(
											modifier = Modifier
												.pagePadding()
										)
									}
								}
							}
						}
						else if(currentRecords.isEmpty()) {
							// Each tab has its own empty message.
							val emptyText = when(tabs[selectedTab.intValue].type) {
								ReceptionRecordType.History -> "Посещений пока нет"
								ReceptionRecordType.Approved -> "Предстоящих посещений пока нет"
								ReceptionRecordType.Waiting -> "Нет записей, ожидающих подтверждения"
								else  -> ""
							}

							Text(
								text = emptyText,
								modifier = Modifier
									.fillMaxWidth()
									.padding(top = 20.dp),
								color = colorResource(id = R.color.placeholderText),
								textAlign = TextAlign.Center
							)
						}
					}

					// Drawn last in the Box, so it overlays whatever content is already shown.
					if(isLoading.value)
						FullScreenLoadingIndicator()
				}
			}
		}

		composable(
			"info",
			enterTransition = {
				slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn()
			},
			exitTransition = {
				slideOutHorizontally() + fadeOut()
			},
			popEnterTransition = {
				slideInHorizontally() + fadeIn()
			},
			popExitTransition = {
				slideOutHorizontally(targetOffsetX = {  it / 2 }) + fadeOut()
			}
		) {
			Box {
				if(error.value != null) {
					PrimaryTextError(
						text = "Не удалось загрузить данные. Проверьте подключение к интернету. Ошибка: ${error.value}",
						modifier = Modifier
							.fillMaxSize()
							.padding(dimensionResource(id = R.dimen.page_horizontal_padding))
							.wrapContentSize(),
						align = TextAlign.Center
					)
				}
				else {
					// Nothing is drawn until setCurrentRecord has given a record.
					val record = currentRecord.value
					if(record != null) {
						val recordType = currentRecordType.value

						ReceptionRecordInfoPage(
							receptionType = recordType,
							receptionRecord = record,
							navigateToDocumentView = {
								navController.navigate("reception_document")
							},
							navigateToEMR =  {
								navController.navigate("emr")
							},
							navigateBack = {
								if(openInfo) {
									navigateToListFragment()
									navController.navigate("list") {
										popUpTo("info") { inclusive = true }
									}
								}
								else {
									context.runOnUiThread {
										navController.popBackStack()
									}
								}
							},
							onPaymentClick = { onOpenPaymentScreen(currentRecord.value!!, currentRecordType.value) },
							onUpdateRecords = { receptionRecordsModel.loadRecords(activeUser.value!!, clinicId, branchId) },
							onInstallAppForOnlineReception = onInstallAppForOnlineReception,
						)
					}
				}

				if(isLoading.value)
					FullScreenLoadingIndicator()
			}
		}

		// Nothing in this file navigates to this route.
		composable("identity_document") {
			IdentityDocumentPage()
		}

		composable("reception_document") {
			ReceptionDocumentPage()
		}
		composable(
			"emr",
			enterTransition = {
				slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn()
			},
			exitTransition = {
				slideOutHorizontally() + fadeOut()
			},
			popEnterTransition = {
				slideInHorizontally() + fadeIn()
			},
			popExitTransition = {
				slideOutHorizontally(targetOffsetX = {  it / 2 }) + fadeOut()
			}
		) {
			// Opens the document through the view model first, so the document page has it when
			// the route shows.
			val openDocument: (doc: ReceptionDocumentEntity, patientId: Int) -> Unit = remember(docModel, navController) { { doc, patientId ->
				docModel.openDocument(doc, patientId)
				navController.navigate("reception_document")
			}}
			// Any exception from saving becomes a long toast rather than a crash.
			val saveDocument: (doc: ReceptionDocumentEntity, patientId: Int) -> Unit = remember(docModel, context) { { doc, patientId ->
				try {
					docModel.saveFile(doc, patientId, context)
				}
				catch (_: Exception) {
					context.runOnUiThread {
						Toast.makeText(context, "Невозможно сохранить документ", Toast.LENGTH_LONG).show()
					}
				}
			}}

			val record = currentRecord.value
			// With no current record the page gets an empty guid.
			EMRRecordPage(
				guid = record?.internetEntryGUID ?: "",
				onOpenDocument = openDocument,
				onDownloadDocument = saveDocument
			)
		}
	}
}
