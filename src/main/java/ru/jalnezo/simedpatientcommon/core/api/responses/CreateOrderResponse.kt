/*
 * Bundles an Order with its DocumentData and the internet entry GUID in one response value, so
 * callers get all three together.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Order
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData

data class CreateOrderResponse(
    val internetEntryGUID: String,
    val order: Order,
    val document: DocumentData
)
