/*
 * Key function that ignores its item and always returns null.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

private object SearchBarNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
