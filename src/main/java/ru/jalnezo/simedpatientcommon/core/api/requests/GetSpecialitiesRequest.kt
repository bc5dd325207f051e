/*
 * Pairs a medorgId with a list of doctorIds, which may be empty.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetSpecialitiesRequest(
    val medorgId: Int,
    val doctorIds: List<Int>,
)
