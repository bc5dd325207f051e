package ru.jalnezo.simedpatientcommon.profile

/** Default content type for the family member list: always null. */
object ProfilePageNullKey : (Any?) -> Any? {
    /**
     * Returning null puts every item in one shared content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
