package ru.jalnezo.simedpatientcommon.clinics

import org.robolectric.RuntimeEnvironment
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

/** The clinic's data as the app loads it at start. */
object ClinicsTestData {
    /** Мария Иванова, barcode 20240117 in clinic 1: discount 5 %, 350 points. */
    const val BARCODE = "20240117"

    fun loadClinic() {
        val context = RuntimeEnvironment.getApplication()
        val manager = ApplicationDataManager.getInstance(context)
        manager.updateRepositories(context)
        TestSupport.await {
            ClinicRepository.getInstance(context).defaultClinic.value != null &&
                manager.database.getServices().isNotEmpty() && manager.database.getBranchDoctors(2).size == 6 // the six specialities of Стачки, stored one by one
        }
    }
}
