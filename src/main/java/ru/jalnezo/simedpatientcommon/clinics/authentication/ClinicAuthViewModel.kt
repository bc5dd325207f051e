/*
 * Drives a patient's authorization with a clinic and publishes its progress through three state
 * flows. start works out the current status from stored authentication records and clinic
 * barcodes. Only when that status is None does start build a PatientAuthorizationRequest, send it
 * in a coroutine, store a pending record and publish either the returned action GUID or the error
 * message. update publishes the stored record for the same clinic and patient that already has a
 * message; reset clears all three flows. Before a record is inserted, it is compared with the
 * records already stored for that clinic and patient to avoid duplicates.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.api.requests.PatientAuthorizationRequest
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

class ClinicAuthViewModel(application: Application) : BaseViewModel(application) {

    val TAG: String = "ClinicAuthViewModel"

    private val _auth = MutableStateFlow<AuthenticationDataModel?>(null)
    private val _error = MutableStateFlow<String?>(null)
    private val _actionGUID = MutableStateFlow<String?>(null)

    val auth: StateFlow<AuthenticationDataModel?> = _auth.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val actionGUID: StateFlow<String?> = _actionGUID.asStateFlow()

    private fun getClinicAuthStatus(
        clinicId: Int,
        patientId: Int
    ): ClinicAuthStatus {
        val allAuth = db.ReadAllAuthenticationData()
        // With no stored records at all and no barcode for the patient in the clinic, the result
        // is None at once.
        if (allAuth.isEmpty() && db.ReadClinic_Patients(clinicId)
                .none { it.PatientId == patientId && it.Barcode.isNotEmpty() }
        ) {
            return ClinicAuthStatus.None
        }

        // Only the first matching record counts, in the order ReadAllAuthenticationData returns
        // them. For example, a record with isSuccess false and isFinished true gives Error even
        // when the patient also has a barcode, because the barcode loop below is never reached.
        for (auth in allAuth) {
            if (clinicId == auth.clinicId && patientId == auth.patientId) {
                if (auth.isSuccess) {
                    return ClinicAuthStatus.Success
                } else if (auth.isFinished) {
                    return ClinicAuthStatus.Error
                } else {
                    return ClinicAuthStatus.InProcess
                }
            }
        }

        // A patient with a barcode in the clinic counts as already authorized
        for (clinicPatient in db.ReadClinic_Patients(clinicId)) {
            if (clinicPatient.PatientId == patientId && clinicPatient.Barcode.isNotEmpty()) {
                return ClinicAuthStatus.Success
            }
        }

        return ClinicAuthStatus.None
    }

    /**
     * Clears the previous GUID and error first, so observers never see a stale result. It then
     * returns silently for any status other than None, so a Success, Error or InProcess record, or
     * a barcode, prevents a new request.
     */
    fun start(clinicId: Int, patientId: Int) {
        _actionGUID.value = null
        _error.value = null

        val authStatus = getClinicAuthStatus(clinicId, patientId)
        if (authStatus != ClinicAuthStatus.None) {
            return
        }

        val clinicRepository = ClinicRepository.getInstance(getApplication<Application>())

        val patient = db.ReadPatient(patientId)
        if (patient == null) {
            _error.value = "Пользователь не найден"
            return
        }

        val rClinic = clinicRepository.getClinic(clinicId)
        if (rClinic == null) {
            _error.value = "Ошибка данных. Попробуйте перезапустить приложение"
            return
        }
        // Only the first branch is sent; when the clinic has no branches, BranchId is null.
        val rBranch = rClinic.branches.getOrNull(0)

        val request = PatientAuthorizationRequest(
            ClinicId = rClinic.medOrgId,
            BranchId = rBranch?.branchId,
            Patient = patient
        )
        request.Patient.MainPatientCode = getMainUserBarcode()

        // The network call and the database write run inside the launched coroutine, so start
        // returns before the response arrives. The record is stored before actionGUID is
        // published, so anything that reacts to the GUID can already read the record from db.
        scope.launch {
            try {
                val response = service.newAuthorization(request)

                addNewAuthenticationInformation(
                    source = "AuthorizationCheckerService",
                    actionGUID = response.ActionGUID,
                    patientId = request.Patient.PatientId,
                    clinicId = request.ClinicId,
                    phone = request.Patient.Phone
                )

                _actionGUID.value = response.ActionGUID


            } catch (e: Exception) {
                // Failures from both the request and the database write end up here; if the
                // exception has no message, error stays null.
                _error.value = e.message
                Log.e(TAG, "Unable to start authorization: $e")
            }
        }
    }

    /**
     * Records with a null or empty message are skipped. The first remaining record for the clinic
     * and patient wins, and when none exists auth is set to null.
     */
    fun update(clinicId: Int, patientId: Int) {
        val allAuth = db.ReadAllAuthenticationData()
        var targetAuth: AuthenticationDataModel? = null
        for (auth in allAuth) {
            if (auth.message.isNullOrEmpty()) {
                continue
            }
            if (clinicId == auth.clinicId && patientId == auth.patientId) {
                targetAuth = auth
                break
            }
        }

        _auth.value = targetAuth
    }

    fun reset() {
        _auth.value = null
        _error.value = null
        _actionGUID.value = null
    }

    /**
     * Skips the insert when an equal record is already stored, so repeated responses carrying the
     * same GUID for the same clinic and patient do not add duplicate rows.
     */
    private fun addNewAuthenticationInformation(
        source: String,
        actionGUID: String,
        patientId: Int,
        clinicId: Int,
        phone: String
    ) {
        if (findAuthorizationInformation(source, actionGUID, patientId, clinicId, phone)) {
            return
        }

        db.AddAuthenticationInformation(
            source,
            patientId,
            clinicId,
            phone,
            false,
            false,
            actionGUID,
            ""
        )
    }

    /**
     * Builds a model from the five given values and searches the records stored for the clinic and
     * patient using ==. Which fields take part in the match depends on AuthenticationDataModel's
     * equals.
     */
    private fun findAuthorizationInformation(
        newAuthSource: String,
        newAuthActionGUID: String,
        newPatientId: Int,
        newClinicId: Int,
        newPhone: String
    ): Boolean {

        val newAuth = AuthenticationDataModel()
        newAuth.source = newAuthSource
        newAuth.actionGUID = newAuthActionGUID
        newAuth.clinicId = newClinicId
        newAuth.patientId = newPatientId
        newAuth.phone = newPhone

        val existingAuth = db.ReadAuthenticationInformationAt(newClinicId, newPatientId)
            .find { it == newAuth }

        return (existingAuth != null)
    }
}
