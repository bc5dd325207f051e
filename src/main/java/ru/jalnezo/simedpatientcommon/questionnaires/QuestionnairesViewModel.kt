/*
 * Fetches a patient's questionnaires through the inherited service and scope, and exposes the
 * results as read-only StateFlows. loadQuestionaryList fills the available list and then the
 * completed list, raising isLoading around the work. getReceptionHasQuestionnairesToFill is a
 * one-shot suspend check for a single reception record.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.api.requests.CompletedFormsForReceptionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CompletedFormsRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.QuestionnairesListForReceptionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.QuestionnairesListRequest
import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.Questionary
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class QuestionnairesViewModel(application: Application) : BaseViewModel(application) {
	private val _questionaryList = MutableStateFlow<List<Questionary>>(emptyList())
	private val _completedList = MutableStateFlow<List<CompletedFormInfo>>(emptyList())
	private val _isLoading = MutableStateFlow(false)
	val questionaryList: StateFlow<List<Questionary>> = _questionaryList.asStateFlow()
	val completedList: StateFlow<List<CompletedFormInfo>> = _completedList.asStateFlow()
	val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

	fun loadQuestionaryList(user: UserDataModel){
		// The flag is set synchronously before launching, so a repeat call made before this load
		// ends is ignored.
		if (_isLoading.value) return
		_isLoading.value = true
		scope.launch {
			try {
				// The two requests run in sequence and carry the same medorgId, barcode and phone.
				_questionaryList.value = service.getQuestionnairesList(QuestionnairesListRequest(medorgId, getUserBarcode(user.PatientId), mainUserPhone)).questionnaires
				// Sorts newest first by parsed inputDate. If this request or a date parse throws,
				// the new questionary list is kept and the completed list stays unchanged.
				_completedList.value = service.getCompletedForms(CompletedFormsRequest(medorgId, getUserBarcode(user.PatientId), mainUserPhone)).completedForms.sortedByDescending { DateTimeHelper.fromString(it.inputDate).toDate() }
			}
			catch (_: Exception){
			}
			finally {
				// Runs after success or failure, so a failed load never blocks later calls.
				_isLoading.value = false
			}
		}
	}

	suspend fun getReceptionHasQuestionnairesToFill(user: UserDataModel, recordGUID: String): Boolean{
		try {
			val questionnaires = service.getQuestionnairesListForReception(QuestionnairesListForReceptionRequest(medorgId, getUserBarcode(user.PatientId), mainUserPhone, recordGUID)).questionnaires.size
			// With nothing to fill, the completed-forms request is skipped.
			if (questionnaires == 0) return false
			val completedList = service.getCompletedFormsForReception(CompletedFormsForReceptionRequest(medorgId, getUserBarcode(user.PatientId), mainUserPhone, recordGUID)).completedForms
			// Compares only counts. For example, 3 available and 2 completed gives true, while 2
			// and 2 gives false.
			return questionnaires > completedList.size
		}
		catch (_: Exception){
			// Any exception from either request reads as nothing to fill.
			return false
		}
	}
}
