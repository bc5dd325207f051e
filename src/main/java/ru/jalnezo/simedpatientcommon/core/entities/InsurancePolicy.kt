/*
 * Holds a user's insurance policy with its company, dates and action status. hasError reports true
 * for an Error or InternalError status, or an end date before the current date.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.utils.DateUtils

data class InsurancePolicy(
    val id: Int? = null,
    val actionGuid: String,
    val userId: Int,
    val company: InsuranceOrganization,
    val number: String?,
    val dateStart: String?,
    val dateEnd: String?,
    val status: ActionStatus? = null,
    val error: String? = null
) {

    fun hasError(): Boolean {
        return status == ActionStatus.Error
                || status == ActionStatus.InternalError
                || !isDateValid()
    }

    fun isDateValid(): Boolean {
        // A null end date counts as valid, so hasError then depends only on status.
        dateEnd ?: return true

        return DateUtils.fromString(dateEnd) >= DateUtils.getCurrentDate()
    }

}
