package ru.jalnezo.simedpatientcommon.clinics.authentication

/** Состояние авторизации пациента в клинике (ClinicAuthViewModel). */
enum class ClinicAuthStatus {
    None, InProcess, Success, Error
}
