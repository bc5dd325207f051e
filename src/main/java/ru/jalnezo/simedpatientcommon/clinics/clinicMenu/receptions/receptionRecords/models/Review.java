package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

/**
 * Отзыв пациента о приёме; rating == null - отзыва нет.
 */
public class Review {
    public Integer rating;
    public String review;
    public String date;
}
