/*
 * Adapts a per-item content type function into a lookup by position in items.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

class ServiceSelectionPageItemContentType(
    val contentType: (item: Any?) -> Any?,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
