package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

// Surname followed by initials; the patronymic initial is shown only together with the name initial
private fun WorkerDataModel.FIO(): String {
    val surname = surname
    var name = ""
    if (!this.name.isNullOrBlank()) {
        var patronimic = ""
        if (!this.patronimic.isNullOrBlank())
            patronimic = " " + this.patronimic!!.first() + "."
        name = " " + this.name!!.first() + "." + patronimic
    }
    // Example: surname Smith, name John, patronymic Paul gives "Smith J. P."; a blank name leaves
    // just the surname.
    return surname + name
}
