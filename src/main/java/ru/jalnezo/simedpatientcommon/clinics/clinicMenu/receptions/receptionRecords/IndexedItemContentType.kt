/*
 * Content-type lookup that gives null for every index, so all rows share one type; an index
 * outside items throws.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord

private class IndexedItemContentType(
    private val items: List<ReceptionRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
