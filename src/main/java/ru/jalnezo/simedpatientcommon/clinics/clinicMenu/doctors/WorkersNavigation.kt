/*
 * Wires a worker list screen and a worker detail screen into a Compose navigation graph, with
 * NavController helpers that prepare the shared WorkersViewModel before navigating. The helpers
 * fetch the model scoped to the activity, reset or seed it, then navigate with a typed route
 * carrying the clinic id read by DataPathDefault. Both destinations request the same
 * activity-scoped model, so state set before navigating is what the screens collect.
 * WorkerRecordContext builds a suspend record action that fills ReceptionRecordViewModel from a
 * chosen worker and fetches the worker's service kinds. It then asks SelectUserViewModel to pick a
 * user before navigating to the record screen.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import androidx.navigation.NavGraphBuilder
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection.WorkerMapper
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.animatedTransitionComposable

fun NavController.navigateToWorkers(
	branchId: Int = 0,
	doctorId: Int = 0,
	navOptions: NavOptions? = null,
) {
	// The context is cast to ComponentActivity so the model is scoped to the activity, matching
	// the viewModel(activity) calls in the composables.
	val activity = context as ComponentActivity
	val model = ViewModelProvider(activity)[WorkersViewModel::class]

	// Resetting comes before seeding the doctor and calling update, so selections from an earlier
	// visit do not carry into the new list; a doctorId of 0 or below leaves no doctor selected.
	model.reset()
	if (doctorId > 0)
		model.setSelectedDoctorId(doctorId)

	model.update(branchId)

	val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
	this.navigate(WorkerListRoute(clinicId, branchId, doctorId), navOptions)
}

fun NavController.navigateToWorkers(navOptions: NavOptions) {
	// With branch and doctor both 0, the list screen enables ExitAppBackHandler.
	navigateToWorkers(0, 0, navOptions)
}

fun NavController.navigateToWorker(
	branchId: Int = 0,
	doctorId: Int = 0,
	workerId: Int,
	navOptions: NavOptions? = null,
) {
	val activity = context as ComponentActivity
	val model = ViewModelProvider(activity)[WorkersViewModel::class]
	// Unlike the list helper, nothing is reset here; the detail screen shows a loading indicator
	// while selectedWorker is null.
	model.setSelectedWorker(workerId)

	val clinicId = DataPathDefault.clinicIdLoadFromXml(context)
	this.navigate(WorkerRoute(clinicId, branchId, doctorId, workerId), navOptions)
}

@Composable
private fun WorkerRecordContext(
	branchId: Int,
	doctorId: Int,
	navigateToRecord: (medorgId: Int, branchId: Int) -> Unit,
	content: @Composable (onRecord: suspend (WorkerDataModel) -> Unit) -> Unit,
) {
	val activity = LocalActivity.current as ComponentActivity
	// Keyed on the activity, so one service is created per activity rather than per recomposition.
	val service = remember(activity) { ApiClient.getService(activity) }
	val model: WorkersViewModel = viewModel(activity)
	val recordModel: ReceptionRecordViewModel = viewModel(activity)
	val selectUserModel: SelectUserViewModel = viewModel(activity)

	val selectedDoctorState = model.selectedDoctor.collectAsState()

	// The keys include the State object, not its value, so the lambda reads the doctor current at
	// call time without being rebuilt when the selection changes.
	val onRecord: suspend (worker: WorkerDataModel) -> Unit =
		remember(
			selectedDoctorState,
			branchId,
			doctorId,
			service,
			activity,
			recordModel,
			selectUserModel,
			navigateToRecord
		) {
			lambda@{ worker: WorkerDataModel ->

				val values = ReceptionRecordViewModel.PredefinedValues()
				values.workerDoctors.clear()
				values.medorgId = worker.medorgId
				values.workerId = worker.workerId

				values.branchId = branchId
				// A positive selected doctor id wins over the route's id; for example, a selected
				// id of 0 with a route doctorId of 7 gives 7.
				values.doctorId =
					if (selectedDoctorState.value.id > 0)
						selectedDoctorState.value.id
					else
						doctorId

				worker.doctors?.forEach { doctor ->
					values.workerDoctors.add(doctor.id)
				}

				//Получаем список типов услуг работника
				val workerServiceKinds = try {
					// If this call throws, a toast is posted on the UI thread and the lambda
					// returns before recordModel is touched, so no navigation happens.
					service.getWorkerServiceKinds(worker.medorgId, worker.workerId)
				} catch (e: Exception) {
					activity.runOnUiThread {
						Toast
							.makeText(
								activity,
								"Не удалось начать запись. Проверьте подключение к интернету.",
								Toast.LENGTH_LONG,
							)
							.show()
					}
					return@lambda
				}

				// init runs before predefinedValues and the other setters, so the values assigned
				// below are set after it.
				recordModel.init()
				recordModel.predefinedValues = values
				recordModel.setBranchId(branchId)
				recordModel.setSelectedDoctor(selectedDoctorState.value)

				recordModel.setSelectedWorker(WorkerMapper.modelToHttp(worker))

				recordModel.setWorkerServiceKinds(workerServiceKinds)
				// Only a list of exactly one service kind is preselected; empty or longer lists
				// fall back to the default.
				if (workerServiceKinds.size == 1) {
					recordModel.setServiceKind(workerServiceKinds[0])
				} else {
					recordModel.setDefaultServiceKind()
				}
				// Navigation runs only from the callback handed to showSelectUser, and is posted
				// to the UI thread.
				selectUserModel.showSelectUser {
					activity.runOnUiThread {
						navigateToRecord(worker.medorgId, branchId)
					}
				}
			}
		}

	content(onRecord)
}

fun NavGraphBuilder.WorkersScreen(
	navigateToMainPage: () -> Unit,
	navigateToRecord: (medorgId: Int, branchId: Int) -> Unit,
	navigateToWorker: (clinicId: Int, branchId: Int, doctorId: Int, workerId: Int) -> Unit,
) {
	composable<WorkerListRoute> {
		val route = it.toRoute<WorkerListRoute>()
		val (clinicId, branchId, doctorId) = route

		val activity = LocalActivity.current as ComponentActivity
		val model: WorkersViewModel = viewModel(activity)
		val isUpdateFailed by model.isUpdateFailed.collectAsState()
		val workers by model.workers.collectAsState()
		val isWorkersLoading by model.isWorkersLoading.collectAsState()

		// The list page stays locked until workers arrive, an update fails or loading stops.
		var firstRender by remember { mutableStateOf(true) }

		ExitAppBackHandler(
			branchId == 0 && doctorId == 0
		)

		LaunchedEffect(isUpdateFailed, workers, isWorkersLoading) {
			if (workers.isNotEmpty() || isUpdateFailed || !isWorkersLoading) {
				firstRender = false
			}
		}

		LaunchedEffect(isUpdateFailed) {
			if (isUpdateFailed) {
				activity.runOnUiThread {
					Toast.makeText(
						activity,
						"Не удалось обновить данные",
						Toast.LENGTH_LONG
					).show()
					// Clearing the flag lets a later failure set it to true again and retrigger
					// this effect.
					model.resetUpdateFailed()
				}
			}
		}

		WorkerRecordContext(
			branchId = branchId,
			doctorId = doctorId,
			navigateToRecord = navigateToRecord,
		) { onRecord ->
			WorkersListPage(
				clinicId = clinicId,
				branchId = branchId,
				doctorId = doctorId,
				isLocked = firstRender,
				onRecord = onRecord,
			) { worker ->
				navigateToWorker(clinicId, branchId, doctorId, worker.workerId)
			}
		}
	}
	animatedTransitionComposable<WorkerRoute> {
		val route = it.toRoute<WorkerRoute>()
		val (clinicId, branchId, doctorId, workerId) = route

		val activity = LocalActivity.current as ComponentActivity

		val model: WorkersViewModel = viewModel(activity)
		val selectedWorker by model.selectedWorker.collectAsState()

		var freeDay: FreeDay? by remember { mutableStateOf(null) }

		//Загружаем ближайший свободный день, если он ещё не проверен
		LaunchedEffect(selectedWorker) {
			selectedWorker?.let { worker ->
				if (!worker.freeDayChecked) {
					freeDay = model.getWorkerFreeDay(worker, doctorId, branchId)
				}
			}
		}

		val worker = selectedWorker
		if (worker == null) {
			FullScreenLoadingIndicator()
		} else {

			WorkerRecordContext(
				branchId = branchId,
				doctorId = doctorId,
				navigateToRecord = navigateToRecord,
			) { onRecord ->
				WorkerInfo(
					worker,
					freeDay,
					onRecord = onRecord,
					onBack = navigateToMainPage,
				)
			}
		}
	}
}
