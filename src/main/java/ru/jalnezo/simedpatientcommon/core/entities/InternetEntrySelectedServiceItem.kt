/*
 * Pairs a selected service id with a count. The one-argument constructor sets the count to 1.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class InternetEntrySelectedServiceItem(
    val servId: Int,
    val count: Int
) {
    constructor(servId: Int) : this(servId, 1)
}
