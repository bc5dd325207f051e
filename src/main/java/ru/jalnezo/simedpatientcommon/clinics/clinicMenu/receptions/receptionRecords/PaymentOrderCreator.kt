/*
 * Starts a reception payment order for the record held in state. It passes the active user, the
 * record's internet entry GUID and the chosen record type's code to the consent model.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.compose.runtime.State

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel

internal suspend fun createPaymentOrder(
    consentModel: UserConsentViewModel,
    userModel: UserDataViewModel,
    showPaymentDialog: State<Boolean>,
    paymentRecord: State<ReceptionRecord?>,
    paymentRecordType: State<ReceptionRecordType>
) {
    // Does nothing unless the dialog flag is true and a record is present.
    if (showPaymentDialog.value && paymentRecord.value != null) {
        // The active user must be set here; if it is null, !! throws NullPointerException.
        val user = userModel.activeUser.value!!
        val record = paymentRecord.value!!
        val internetEntryGUID = record.internetEntryGUID
        consentModel.createReceptionOrder(user, internetEntryGUID, paymentRecordType.value.type)
    }
}
