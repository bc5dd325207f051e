package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Действие пациента, ожидающее ответа сервера (таблица PATIENT_ACTION).
 * objectID - GUID объекта, к которому относится действие (ref_guid).
 */
public class ActionEntity {
    public int actionType;
    public String guid;
    public String objectID;
    public int clinicPatientId;
}
