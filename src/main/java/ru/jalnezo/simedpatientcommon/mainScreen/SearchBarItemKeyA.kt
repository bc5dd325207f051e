/*
 * Maps a list index to the key produced by key for that item.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

private class SearchBarItemKeyA(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
