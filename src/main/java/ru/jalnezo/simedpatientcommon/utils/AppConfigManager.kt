package ru.jalnezo.simedpatientcommon.utils

import android.app.Activity
import android.content.Context
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import java.util.Calendar

/**
 * The regulatory documents and the copyright line of the app, taken from the default clinic's
 * data. A link is null while the clinic is not loaded or has no such document.
 */
class AppConfigManager {
    companion object {
        private fun clinic(context: Context): MedOrganizationData? =
            ClinicRepository.getInstance(context).defaultClinic.value

        fun privacyPolicyLink(context: Context): String? = clinic(context)?.privacyPolicyLink

        /**
         * The agreement on the processing of personal data.
         */
        fun dpaLink(context: Context): String? = clinic(context)?.personAgreementLink

        fun termsLink(context: Context): String? = clinic(context)?.userAgreementLink

        /**
         * "© <year> <clinic's legal name>", with the clinic's name, or the app's, in its place
         * when there is none.
         */
        fun copyright(activity: Activity): String {
            val clinic = clinic(activity)
            val owner = clinic?.legalName?.takeIf { it.isNotBlank() }
                ?: clinic?.name
                ?: activity.getString(R.string.app_name)
            return "© ${Calendar.getInstance().get(Calendar.YEAR)} $owner"
        }
    }
}
