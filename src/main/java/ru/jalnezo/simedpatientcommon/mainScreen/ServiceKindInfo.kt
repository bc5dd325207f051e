/*
 * Holds a service kind's display names and an optional icon id. The button text is the single-line
 * name when lineCount is below 2, otherwise the multi-line name.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind

internal data class ServiceKindInfo(
    val nameSingleLine: String,
    val nameMultiLine: String,
    val icon: Int?,
    val serviceKind: ServiceKind,
) {
    fun getButtonText(lineCount: Int, itemsInRow: Int): String = if (lineCount < 2) nameSingleLine
    else nameMultiLine
}
