/*
 * Collects query strings and, for those longer than two characters, fills the worker, doctor and
 * service result states from the database while isSearching marks the run. Shorter queries and
 * failed searches leave all three result lists empty.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.FlowCollector
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

internal class SearchQueryCollector(
    private val db: DBHelper,
    private val isSearching: MutableState<Boolean>,
    private val query: State<String>,
    private val workerSearchResults: MutableState<List<WorkerDataModel>>,
    private val doctorSearchResults: MutableState<List<DoctorModel>>,
    private val serviceSearchResults: MutableState<List<ServiceSearchModel>>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Only three or more characters trigger a search: "ab" clears the results, while "abc"
        // queries the database.
        if (value.length > 2) {
            isSearching.value = true
            try {
                // Each search reads query.value when it is called, and the searches run in turn:
                // worker, then doctor, then service.
                workerSearchResults.value =
                    db.searchWorkers(query.value)
                doctorSearchResults.value =
                    db.searchDoctors(query.value)
                serviceSearchResults.value =
                    db.searchServices(query.value)
            } catch (e: CancellationException) {
                // This catch must come before the Exception catch, which would otherwise swallow
                // cancellation; it resets the flag and rethrows.
                isSearching.value = false
                throw e
            } catch (e: Exception) {
                // A failed search clears the previous results
                workerSearchResults.value = emptyList()
                doctorSearchResults.value = emptyList()
                serviceSearchResults.value = emptyList()
            }
            // Reached after a successful search or a failure that is not a cancellation.
            isSearching.value = false
        } else {
            workerSearchResults.value = emptyList()
            doctorSearchResults.value = emptyList()
            serviceSearchResults.value = emptyList()
            isSearching.value = false
        }
    }
}
