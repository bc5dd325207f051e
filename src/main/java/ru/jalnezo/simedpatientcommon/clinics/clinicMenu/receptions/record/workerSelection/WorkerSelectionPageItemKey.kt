/*
 * Turns a key function that works on items into one that works on indexes, returning key applied
 * to the worker at that index.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import kotlin.jvm.internal.Lambda

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

class WorkerSelectionPageItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<WorkerDataModel>
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items.get(index))
}
