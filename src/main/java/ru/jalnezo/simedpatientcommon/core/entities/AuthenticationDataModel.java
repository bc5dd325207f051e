package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.Objects;

//Данные для входа в приложение
public class AuthenticationDataModel
{
    /**
     * The fields from here through message are not set by either constructor and are left at 0,
     * null or false. Equality and hashing ignore id, datetime, isFinished, isSuccess and message.
     */
    public int id;
    public String datetime;
    public int clinicId;//Код клиники
    public int patientId;//Код пациента
    public String source;//"ЛК пациента"-web, "Android", "iOS"
    public String phone;//Номер телефона пациента
    public boolean isFinished;//Поток окончен (код отправлен либо вход разрешен)
    public boolean isSuccess;//Вход разрешен (code будет получен до окончания is_finished)
    public String actionGUID;//Код подтверждения дейтсвия
    public String message;//Дополнительна информация (например о причине блокировки ошибки)

    /**
     * source is left null here. Two models built this way with the same four values are equal,
     * because equals also compares source.
     */
    public AuthenticationDataModel(int clinicId, int patientId, String phone, String actionGUID) {
        this.clinicId = clinicId;
        this.patientId = patientId;
        this.phone = phone;
        this.actionGUID = actionGUID;
    }

    public AuthenticationDataModel() {

    }


    /**
     * Identity is patientId, clinicId, phone, actionGUID and source. Any two flows with the same
     * values compare equal whatever their status. hashCode uses the same five fields, so the two
     * stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthenticationDataModel that = (AuthenticationDataModel) o;
        return patientId == that.patientId &&
                clinicId == that.clinicId &&
                Objects.equals(phone, that.phone) &&
                Objects.equals(actionGUID, that.actionGUID) &&
                Objects.equals(source, that.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash( phone, actionGUID, source, patientId, clinicId);
    }

    @Override
    public String toString() {
        return "AuthenticationDataModel{" +
                "id=" + id +
                ", datetime-" + datetime +
                ", clinicId-" + clinicId +
                ", patientId-" + patientId +
                ", source-" + source +
                ", phone-" + phone +
                ", isFinished-" + isFinished +
                ", isSuccess-" + isSuccess +
                ", actionGUID-" + actionGUID +
                ", message-" + message +
                '}';
    }
}
