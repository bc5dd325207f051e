package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Привязка пациента к клинике (таблица CLINIC_PATIENT).
 */
public class Clinic_PatientDataModel {
    public int Id;
    public int ClinicId;
    public int PatientId;
    public String Barcode;
}
