/*
 * Mirrors checkbox changes into a shared list of selected service ids: checking appends the id
 * with no duplicate check, and unchecking removes its first occurrence.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.runtime.snapshots.SnapshotStateList

import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

internal class ServiceCheckedChange(
    private val selectedServices: SnapshotStateList<Int>
) : Function2<ServiceModel, Boolean, Unit> {
    override operator fun invoke(service: ServiceModel, checked: Boolean) {
        if (checked) {
            selectedServices.add(service.id)
        } else {
            selectedServices.remove(service.id)
        }
    }
}
