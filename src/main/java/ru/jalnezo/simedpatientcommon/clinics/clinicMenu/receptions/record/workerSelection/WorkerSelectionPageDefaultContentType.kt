/*
 * A singleton one-argument function that ignores its input and always returns null.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import kotlin.jvm.internal.Lambda

object WorkerSelectionPageDefaultContentType
    : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
