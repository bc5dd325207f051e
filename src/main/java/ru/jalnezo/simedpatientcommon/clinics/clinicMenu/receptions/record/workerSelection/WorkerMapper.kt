/*
 * Converts a doctor between WorkerDataModel and WorkerReceptionRecordModel, with one function for
 * each direction. The two functions are not exact inverses, because some fields are lost or
 * replaced with fixed values. A round trip therefore does not return an object equal to the one it
 * started from.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.WorkerReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

object WorkerMapper {
    fun modelToHttp(model:WorkerDataModel): WorkerReceptionRecordModel {
        // Arguments are positional, so their order must match the WorkerReceptionRecordModel
        // constructor. The name slot gets GetFIO(), and doctors are reduced to their ids.
        return WorkerReceptionRecordModel(
            model.workerId,
            model.GetFIO(),
            model.photo,
            // описание не переносится
            "notMappingError",
            model.specialization,
            model.qualification,
            model.services,
            model.recordPrepaidOnly,
            model.workWith,
            model.workWithAdult,
            model.workWithPediatrician,
            model.workWithPediatricianFrom,
            model.workWithPediatricianTo,
            model.denyRecordCancel,
            ArrayList(model.doctors.map { it.id }),
            model.postName,
            model.postType,
            model.experience
        )
    }

    /**
     * The record model carries no medorgId, so the caller must supply it.
     */
    fun httpToModel(model:WorkerReceptionRecordModel, medorgId: Int): WorkerDataModel {
        val workerData = WorkerDataModel()
        workerData.medorgId = medorgId
        workerData.workerId = model.id
        // The whole name from the record is stored only in surname.
        workerData.surname = model.name
        workerData.photo = model.photo
        workerData.description = model.desc
        workerData.specialization = model.specialization
        workerData.qualification = model.qualification
        workerData.services = model.services
        workerData.recordPrepaidOnly = model.onlyPrepaid
        workerData.workWith = model.workWith
        workerData.workWithAdult = model.workWithAdult
        workerData.workWithPediatrician = model.workWithPediatrician
        workerData.workWithPediatricianFrom = model.workWithPediatricianFrom
        workerData.workWithPediatricianTo = model.workWithPediatricianTo
        workerData.denyRecordCancel = model.denyRecordCancel
        // Each doctor is rebuilt from its id alone, with an empty string and false, so no other
        // doctor details are restored.
        workerData.doctors = model.DOCT_IDs.map { DoctorModel(it, "", false) }
        workerData.postName = model.postName
        workerData.postType = model.postType
        workerData.experience = model.experience
        return workerData
    }
}
