/*
 * A key function that returns null for every item, whatever it is.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

object SearchBarItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
