/*
 * Content-type function that returns null for any item it is given.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
