/*
 * Describes a bookable kind of service and attaches display data to it by its numeric id.
 * ServiceKind holds one kind's data, and its id is the key into both top-level maps. One map gives
 * the drawable resource for the kind's icon, and the other gives the title and hint for each of
 * the four booking steps. The two maps are separate and cover different ids: icons exist for 1 to
 * 8, step texts only for 1 to 6. A lookup for any other id returns null. Ids 1, 2, 3, 5 and 6
 * share their service and date-time texts, while id 4 words them for a doctor visiting the patient
 * at home.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.R

/**
 * The id only matches display data if it equals a key in ServiceKindIcons or
 * ServiceKindStepDescriptions, and nothing here checks that it does. Being a data class, equality,
 * hashing and copy use all six fields, including the nullable forwardToWebLK.
 */
data class ServiceKind(
    val id: Int,
    val name: String,
    val description: String,
    val processType: ServiceKindProcessType,
    val receptionKind: Int,
    val forwardToWebLK: Int?
)

// Icon resource per service kind id
val ServiceKindIcons = mapOf(
    1 to R.drawable.ic_nav_workers,
    2 to R.drawable.ic_nav_services,
    3 to R.drawable.ic_reception_analysis,
    4 to R.drawable.ic_nav_home,
    5 to R.drawable.ic_reception_remote,
    6 to R.drawable.ic_reception_therapy,
    7 to R.drawable.ic_reception_cosmetology,
    8 to R.drawable.ic_reception_dentistry,
)

// Booking step titles and hints per service kind id
val ServiceKindStepDescriptions = mapOf(
    1 to ReceptionRecordSteps(
        ServiceKindStepInfo("Выбор специальности", "Выберите специальность врача, к которому желаете записаться на прием"),
        ServiceKindStepInfo("Выбор врача", "Выберите врача, к которому желаете записаться на прием"),
        ServiceKindStepInfo("Выбор услуг", "Выберите услуги, на которые желаете записаться"),
        ServiceKindStepInfo("Выбор даты и времени", "Выберите дату и время, на которое желаете записаться")),
    2 to ReceptionRecordSteps(
        ServiceKindStepInfo("Выбор вида диагностики", "Выберите вид диагностики, на которую желаете записаться"),
        ServiceKindStepInfo("Выбор специалиста", "Выберите специалиста, к которому желаете записаться"),
        ServiceKindStepInfo("Выбор услуг", "Выберите услуги, на которые желаете записаться"),
        ServiceKindStepInfo("Выбор даты и времени", "Выберите дату и время, на которое желаете записаться")),
    3 to ReceptionRecordSteps(
        ServiceKindStepInfo("Выбор вида исследований", "Выберите вид исследований, на которые желаете записаться"),
        ServiceKindStepInfo("Выберите кабинет", "Выберите кабинет, в который желаете записаться"),
        ServiceKindStepInfo("Выбор услуг", "Выберите услуги, на которые желаете записаться"),
        ServiceKindStepInfo("Выбор даты и времени", "Выберите дату и время, на которое желаете записаться")),
    4 to ReceptionRecordSteps(
        ServiceKindStepInfo("Выбор специальности", "Выберите специальность врача, к которому желаете записаться на прием"),
        ServiceKindStepInfo("Выбор врача", "Выберите врача, которого желаете вызвать на дом"),
        ServiceKindStepInfo("Выбор услуг", "Выберите услуги, которые желаете получить на дому"),
        ServiceKindStepInfo("Выбор даты и времени", "Выберите дату и время, на которое желаете вызвать врача")),
    5 to ReceptionRecordSteps(
        ServiceKindStepInfo("Выбор специальности", "Выберите специальность врача, к которому желаете записаться на прием"),
        ServiceKindStepInfo("Выбор врача", "Выберите врача, к которому желаете записаться на прием"),
        ServiceKindStepInfo("Выбор услуг", "Выберите услуги, на которые желаете записаться"),
        ServiceKindStepInfo("Выбор даты и времени", "Выберите дату и время, на которое желаете записаться")),
    6 to ReceptionRecordSteps(
        ServiceKindStepInfo("Выбор вида процедур", "Выберите вид процедуры, на которую желаете записаться"),
        ServiceKindStepInfo("Выбор специалиста", "Выберите специалиста, к которому желаете записаться"),
        ServiceKindStepInfo("Выбор услуг", "Выберите услуги, на которые желаете записаться"),
        ServiceKindStepInfo("Выбор даты и времени", "Выберите дату и время, на которое желаете записаться"))
)

/**
 * Returns the step texts for id 1, which are the generic doctor-specialty wording. This is useful
 * for ids with no entry, such as 7 and 8, which have icons but no step texts. The !! cannot throw,
 * because key 1 is written directly into the map.
 */
fun defaultServiceKindStepDescription() = ServiceKindStepDescriptions[1]!!
