/*
 * Content-type function that ignores its item and always returns null.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

private object SearchBarNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
