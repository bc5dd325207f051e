package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

/**
 * Resolves the content type of the item at the given index.
 */
class IndexedContentType(
    private val contentType: Any.() -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException; the content type is computed again
     * on every call.
     */
    override fun invoke(index: Int) = items[index].contentType()
}
