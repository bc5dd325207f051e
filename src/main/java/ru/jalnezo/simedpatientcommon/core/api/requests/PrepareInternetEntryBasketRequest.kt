/*
 * Immutable payload for an internet entry basket; services is nullable, so callers can send no
 * list at all, which differs from sending an empty one.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class PrepareInternetEntryBasketRequest(
    val medorgId: Int,
    val barcode: String, //Номер карты
    val phone: String,
    val branchId: Int,
    val workerId: Int,
    val doctorId: Int,
    val remote: Boolean,
    val date: String,
    val services: List<InternetEntryBasketService>?
)
