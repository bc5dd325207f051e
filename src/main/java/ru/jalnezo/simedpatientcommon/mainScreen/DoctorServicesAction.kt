/*
 * Wraps a doctor and a navigation callback so invoking it navigates to that doctor's services.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel

private class DoctorServicesAction(
    private val navigateToDoctorServices: (doctor: DoctorModel) -> Unit,
    private val doctor: DoctorModel
) : () -> Unit {
    override fun invoke() = navigateToDoctorServices(doctor)
}
