package ru.jalnezo.simedpatientcommon.profile

/** Maps a list index to the key of the item at that index. */
class ProfilePageItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must lie within items, otherwise items[index] throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
