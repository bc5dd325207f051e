package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

/**
 * Content type provider that returns `null` for every item.
 */
object NullContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
