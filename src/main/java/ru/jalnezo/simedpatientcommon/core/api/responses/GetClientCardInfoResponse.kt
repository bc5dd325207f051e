/*
 * Holds a client card's details: contact fields, discount, bonus point balance and usage flag,
 * contract flags and bonus point expiry entries.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.ExpirePoints

/**
 * The last four fields are nullable, so callers must handle null for each.
 */
data class GetClientCardInfoResponse(
        val medorgId: Int,
        val barcode: String,
        val phone: String,
        val discount: Double,
        val bonusPoints: Int,
        val useBonusPoints: Boolean,
        val contractSigned: Boolean,
        val email: String?,
        val sendToEGISZ: Boolean?,
        val contractEndDate: String?,
        val expireBonusPoints: List<ExpirePoints>?
)
