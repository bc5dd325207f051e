/*
 * Sends the chosen services with the clinic, branch, worker and doctor ids to the API and stores
 * the returned additional services in the view model. It then either moves on or asks for a
 * preparation dialog. Services with a preparation message are copied into the shared dialog list.
 * When none have one, the selection is committed and onNext runs at once.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.util.Log
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.PrepareInternetEntryServicesRequest
import ru.jalnezo.simedpatientcommon.core.entities.InternetEntrySelectedServiceItem
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

import kotlin.coroutines.cancellation.CancellationException

internal suspend fun prepareSelectedServices(
    service: ApiService,
    model: ReceptionRecordViewModel,
    result: List<ServiceModel>,
    selectedServicesWithPrepare: SnapshotStateList<ServiceModel>,
    onNext: () -> Unit,
    context: ComponentActivity,
    showPrepareDialog: MutableState<Boolean>,
    prepareDialogAutoNext: MutableState<Boolean>,
    isPreparingServices: MutableState<Boolean>,
) {
    try {
        val response = service.prepareInternetEntryServices(
            PrepareInternetEntryServicesRequest(
                model.clinicId.value,
                model.branchId.value.coerceAtLeast(0),
                model.workerId.value.coerceAtLeast(0),
                model.doctorId.value.coerceAtLeast(0),
                result.map { InternetEntrySelectedServiceItem(it.id) },
            )
        )
        model.setAdditionalServices(response.additionServices)
        // Clearing first makes a repeated call replace earlier entries rather than append to them.
        selectedServicesWithPrepare.clear()
        selectedServicesWithPrepare.addAll(result.filter { it.message_to_prepare != null })
        if (selectedServicesWithPrepare.isEmpty()) {
            model.setSelectedServices(result)
            onNext()
        } else {
            // On this path the selection is not committed here, and both dialog flags are set
            // together.
            showPrepareDialog.value = true
            prepareDialogAutoNext.value = true
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not caught below and reported as a failure toast.
        throw e
    } catch (e: Exception) {
        // Any other exception ends here, including failed casts and request errors.
        Log.e("", "Failed to call prepareInternetEntryServices: ${e.message}")
        context.runOnUiThread {
            Toast.makeText(
                context, "Не удалось получить информацию о выбранных услугах. Попробуйте повторить позднее.",
                Toast.LENGTH_LONG
            ).show()
        }
    } finally {
        // Runs on success, failure and cancellation alike.
        isPreparingServices.value = false
    }
}
