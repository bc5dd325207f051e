package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

// Default content type for lazy list items: none for every item.
object ServiceSelectionPageDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * The item is never read, so every item gets the same null type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
