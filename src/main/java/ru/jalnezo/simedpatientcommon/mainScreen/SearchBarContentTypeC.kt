/*
 * Looks up items by index and passes that item to contentType.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

private class SearchBarContentTypeC(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
