/*
 * Turns a key function of index and record into a key lookup by index alone, reading the record
 * from items.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord

private class IndexedItemKey(
    private val key: (Int, ReceptionRecord) -> Any,
    private val items: List<ReceptionRecord>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
