/*
 * Brings the locally stored workers, their branch links and their doctor links in line with the
 * list the server returns for this clinic and one branch. The database helper, API service and
 * clinic id are resolved once, when the repository is constructed. Each fetch call starts its own
 * coroutine, so two overlapping calls can interleave their database writes. Stale workers are
 * dropped first, then incoming workers are inserted or updated, then their doctor links are
 * reconciled.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.MedorgInfoRequest
import ru.jalnezo.simedpatientcommon.core.database.DBHelper

class WorkerRepository(context: Context) {

    val TAG = "WorkerRepository"

    val db: DBHelper = ApplicationDataManager.getInstance(context).database

    val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    val service: ApiService = ApiClient.getService(context)

    val medorgId: Int = DataPathDefault.clinicIdLoadFromXml(context)

    fun fetch(branchId: Int) {
        // fetch returns before the sync runs, and any failure is only logged, so the caller is
        // never told whether it succeeded.
        scope.launch {
            try {
                val response = service.getWorkers(
                    MedorgInfoRequest(medorgId, branchId)
                )

                // Only workers that have at least one doctor are kept
                val incomingWorkers = response.workers.filter { !it.doctors.isNullOrEmpty() }

                val incomingWorkerIds = incomingWorkers.map { it.workerId }.toSet()

                // A null set throws here, and the catch below turns that into a log entry, so
                // nothing is written to the database.
                val existingWorkerIds = db.workerHashSet!!

                existingWorkerIds.forEach { workerId ->
                    if (workerId !in incomingWorkerIds) {
                        // A branchId of 0 removes a missing worker and all of its branch links;
                        // any other value only unlinks it from that branch.
                        if (branchId != 0) {
                            db.removeWorkerBranch(workerId, branchId)
                        } else {
                            db.removeWorkerBranch(workerId)
                            db.removeWorker(workerId)
                        }
                    }

                }

                // The lambda's branchId shadows the parameter, and branch links are only added
                // here, never removed, for workers still returned.
                incomingWorkers.forEach { worker ->
                    worker.branchIDs?.forEach { branchId ->
                        db.addWorkerBranch(worker.workerId, branchId)
                    }

                    val foundWorker = db.getWorker(worker.workerId)
                    if (foundWorker == null) {
                        db.addWorker(worker)
                    } else {
                        // The stored row is rewritten only when the incoming worker is not equal
                        // to it.
                        if (worker != foundWorker) {
                            db.editWorker(worker)
                        }
                    }

                    // Example: stored doctors {1,2} and incoming {2,3} give an add for 3, while 1
                    // stays in the set and is removed below.
                    val existingDoctors = db.getWorkerDoctor(worker.workerId).map { it.id }.toHashSet()
                    val newDoctors = worker.doctors.map { it.id }.toHashSet()

                    // Whatever is left in existingDoctors afterwards is no longer linked
                    newDoctors.forEach { newDocId ->
                        if (!existingDoctors.remove(newDocId)) {
                            db.addWorkerDoctor(worker.workerId, newDocId)
                        }
                    }

                    existingDoctors.forEach { oldDocId ->
                        db.removeWorkerDoctor(worker.workerId, oldDocId)
                    }


                }

            } catch (e: Exception) {
                // Only the exception's string form is logged, without its stack trace.
                Log.e(TAG, "Failed to fetch and update workers: $e")
            }
        }
    }
}
