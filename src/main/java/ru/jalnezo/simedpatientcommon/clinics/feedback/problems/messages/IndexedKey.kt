package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

/**
 * Resolves the key of the item at the given index.
 */
class IndexedKey(
    private val key: Any.() -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException; the key is computed again on every
     * call.
     */
    override fun invoke(index: Int) = items[index].key()
}
