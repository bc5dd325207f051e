/*
 * Turns a per-item key function into a lookup by list index.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

class ServicePrepareDialogItemKey(
    val key: (item: Any?) -> Any,
    val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
