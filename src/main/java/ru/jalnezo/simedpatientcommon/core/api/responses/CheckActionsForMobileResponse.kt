/*
 * Holds a clinic id, the PatientAction list found for it, and the names listed under
 * NotFoundedActions.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction

data class CheckActionsForMobileResponse(val ClinicId: Int,
                                         val Actions: List<PatientAction>,
                                         val NotFoundedActions: List<String>)
