/*
 * Syncs the local doctor table and doctor-to-branch links with the server on a background IO
 * coroutine. fetch first reconciles the clinic-wide doctor list by deleting, inserting or updating
 * rows. It then reconciles each branch's links, using the branches from the mobile app data. Any
 * exception stops the remaining steps and is only logged.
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
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMobileAppDataRequest

class DoctorRepository(context: Context) {
    private val db = ApplicationDataManager.getInstance(context).database

    private val scope = CoroutineScope(Dispatchers.IO)
    private val service = ApiClient.getService(context)

    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    /**
     * Returns at once; callers cannot wait for completion or see errors.
     */
    fun fetch() {
        scope.launch {
            try {
                val doctors = service.getSpecialities(medorgId)

                // Read once before removals; the lookups below use this snapshot.
                val dbDoctors = db.doctors
                val doctorIds = doctors.map { it.id }.toHashSet()
                dbDoctors.forEach {
                    if(!doctorIds.contains(it.id))
                        db.removeDoctor(it.id)
                }

                doctors.forEach {
                    val dbDoctor = dbDoctors.find { doctor -> it.id == doctor.id }
                    // A stored row is rewritten only when it is unequal to the server value by the
                    // type's equals.
                    if(dbDoctor == null) db.addDoctor(it)
                    else if(dbDoctor != it) db.updateDoctor(it)
                }

                val medOrgData = service.getMobileAppData(GetMobileAppDataRequest(medorgId))
                for(branch in medOrgData.medOrganizationData.branches) {
                    val branchDoctors = db.getBranchDoctors(branch.branchId)

                    val branchDoctorsIds = service.getSpecialities(branch.medorgId, branch.branchId)
                        .map { it.id }.toHashSet()

                    // Links already stored are taken out of the set; what remains are new links
                    branchDoctors.forEach {
                        // Example: stored {1,2} and server {2,3}: link 1 is removed, 2 is left
                        // alone, and 3 is added below.
                        if(!branchDoctorsIds.remove(it.id))
                            db.removeDoctorBranch(it.id, branch.branchId)
                    }
                    branchDoctorsIds.forEach {
                        db.addDoctorBranch(it, branch.branchId)
                    }
                }
            } catch(e: Exception) {
                // Writes made before the failure are kept.
                Log.e("DoctorRepository", "Failed to fetch doctors: $e")
            }
        }
    }
}
