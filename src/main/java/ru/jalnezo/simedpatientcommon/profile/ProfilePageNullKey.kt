package ru.jalnezo.simedpatientcommon.profile

/** Default content type for the family member list: always null. */
object ProfilePageNullKey : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
