/*
 * Holds a patient's identity, contact and role data and turns the stored birthdate string into
 * display text, a Date and an age. The birthdate may arrive as yyyy-MM-dd, possibly followed by
 * time text, or as dd.MM.yyyy; getBirthdate tries both, and getAge and getBirthdateString build on
 * it. Email confirmation expiry is a unix timestamp in seconds checked against the current clock.
 * equals tolerates a missing or differently suffixed birthdate, while hashCode uses only the three
 * name parts.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.utils.DateUtils;

public class UserDataModel {
    public String MainPatientCode; //Код пациента по его документу
    public int PatientId;
    public String Phone;
    public String Name;
    public String Surname;
    public String Patronymic;
    public String Birthdate;//Дата рождения yyyy-MM-dd
    public String Gender;
    private boolean IsPhoneConfirmed;
    private boolean IsLastSelected;//Был ли выбран
    public Integer Role; //1 - root, 2 - admin, 3 - operator, 4 - patient, 5 - agent
    public boolean IsAuthorized; //Авторизован ли пользователь
    public transient String Email; //Почта
    public transient boolean IsEmailConfirmed; //Почта подвтеждена
    /**
     * Seconds since the epoch, compared against System.currentTimeMillis() / 1000; it must be set
     * before the expiry checks run, because they unbox it.
     */
    private transient Long EmailConfirmExpires;  //Дата завершения подтверждения почты (unix timestamp)
    public String Inn; //ИНН пациента

    /**
     * IsAuthorized is always reset to false here, so callers that need it, such as clone, set it
     * afterwards. MainPatientCode is not a parameter and stays null.
     */
    public UserDataModel(int patientId, String phone, String name, String surname, String patronymic, String birthdate, String gender, boolean isPhoneConfirmed, boolean isLastSelected, Integer role, String email, boolean isEmailConfirmed, Long emailConfirmExpires, String inn) {
        PatientId = patientId;
        Phone = phone;
        Name = name;
        Surname = surname;
        Patronymic = patronymic;
        Birthdate = birthdate;
        Gender = gender;
        IsPhoneConfirmed = isPhoneConfirmed;
        IsLastSelected = isLastSelected;
        Role = role;
        IsAuthorized = false;
        Email = email;
        IsEmailConfirmed = isEmailConfirmed;
        EmailConfirmExpires = emailConfirmExpires;
        Inn = inn;
    }

    public UserDataModel() {

    }

    public UserDataModel(String name, String surname) {
        Name = name;
        Surname = surname;
    }

    /**
     * Copies through the full constructor, then restores IsAuthorized, which that constructor
     * resets.
     */
    @Override
    public UserDataModel clone() {
        UserDataModel clone = new UserDataModel(PatientId, Phone, Name, Surname, Patronymic, Birthdate, Gender, IsPhoneConfirmed, IsLastSelected, Role, Email, IsEmailConfirmed, EmailConfirmExpires, Inn);
        clone.IsAuthorized = IsAuthorized;
        return clone;
    }

    /**
     * Reformats a server date for display, so "1990-05-12" becomes "12.05.1990". Parsing reads
     * only a leading date, so trailing time text is ignored; if parsing fails, the raw string is
     * returned unchanged.
     */
    public String birthdateText() {
        DateFormat formatServer = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        DateFormat formatMy = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        Date date;
        String resultStr;
        try {
            date = formatServer.parse(Birthdate);
            resultStr = formatMy.format(date);
        } catch (ParseException e) {
            resultStr = Birthdate;
        }
        return resultStr;
    }

    /**
     * Tries yyyy-MM-dd first, then dd.MM.yyyy. For example, "12.05.1990" fails the first pattern
     * at the dot after 12 and is read by the second. If neither pattern parses, the current date
     * is returned, so callers never get null.
     */
    public Date getBirthdate() {
        Date date;
        DateFormat formatServer = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        DateFormat formatMy = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        try {
            date = formatServer.parse(Birthdate);
        } catch (ParseException e) {
            try {
                date = formatMy.parse(Birthdate);
            } catch (ParseException ex) {
                date = new Date();
            }
        }
        return date;
    }

    /**
     * Passes the result of getBirthdate to DateUtils.getAge, so an unparseable birthdate means
     * today's date is passed.
     */
    public int getAge() {
        return DateUtils.Companion.getAge(getBirthdate());
    }

    public void setPhoneConfirmed(boolean phoneConfirmed) {
        IsPhoneConfirmed = phoneConfirmed;
    }

    public boolean isPhoneConfirmed(){
        return IsPhoneConfirmed;
    }

    /**
     * Compares the name parts, authorization, role, email fields and Inn. Phone, PatientId,
     * Gender, MainPatientCode and the phone-confirmed and last-selected flags are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserDataModel that = (UserDataModel) o;
        //Если одна из дат рождения не задана, даты не сравниваются
        return Objects.equals(Name, that.Name) &&
                Objects.equals(Surname, that.Surname) &&
                Objects.equals(Patronymic, that.Patronymic) &&
                Objects.equals(IsAuthorized, that.IsAuthorized) &&
                Objects.equals(Role, that.Role) &&
                Objects.equals(Email, that.Email) &&
                Objects.equals(IsEmailConfirmed, that.IsEmailConfirmed) &&
                Objects.equals(EmailConfirmExpires, that.EmailConfirmExpires) &&
                Objects.equals(Inn, that.Inn) &&
                (Birthdate == null ||
                        that.Birthdate == null ||
                        Birthdate.equals(that.Birthdate) ||
                        datePart(Birthdate).equals(that.Birthdate) ||
                        Birthdate.equals(datePart(that.Birthdate)) ||
                        datePart(Birthdate).equals(datePart(that.Birthdate))
                );
    }

    /**
     * Keeps the first ten characters, which is the yyyy-MM-dd part, so "1990-05-12T00:00:00" and
     * "1990-05-12" compare equal in equals; strings of ten characters or fewer are returned as
     * they are.
     */
    private static String datePart(String date) {
        return date.length() > 10 ? date.substring(0, 10) : date;
    }

    /**
     * Uses only the name parts, all of which equals also compares, so equal users share a hash
     * code despite the lenient birthdate rule.
     */
    @Override
    public int hashCode() {
        return Objects.hash(Name, Surname, Patronymic);
    }

    @Override
    public String toString() {
        return Surname + " " + Name + " " + Patronymic;
    }

    public String FIO() {
        return Surname + " " + Name + " " + Patronymic;
    }

    /**
     * Only the first character counts, compared case-insensitively with the Cyrillic 'м'. Anything
     * else, an empty Gender too, gives "жен".
     */
    public String getSexString() {
        if (!Gender.isEmpty() && Character.toLowerCase(Gender.charAt(0)) == 'м') {
            return "муж";
        } else {
            return "жен";
        }
    }

    /**
     * Normalizes the birthdate to yyyy-MM-dd through getBirthdate, so "12.05.1990" gives
     * "1990-05-12"; an unparseable value gives today's date.
     */
    public String getBirthdateString() {
        DateFormat formatServer = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return formatServer.format(getBirthdate());
    }

    /**
     * True only when the expiry second is strictly before now; at the exact second the
     * confirmation still counts as valid.
     */
    public boolean isEmailConfirmationExpired() {  //Истекло ли подтверждение почты
        var currentUnixTime = System.currentTimeMillis() / 1000L;
        if (EmailConfirmExpires < currentUnixTime) {
            return true;
        }
        return false;
    }

    /**
     * Rounds the remaining seconds to the nearest minute but never reports less than 1 while not
     * expired: 90 s left gives 2, 20 s gives 1, and past expiry gives 0.
     */
    public int getMinutesToEmailConfirmExpiration() { //Количество минут до окончания подтверждения почты
        var currentUnixTime = System.currentTimeMillis() / 1000L;
        if (EmailConfirmExpires < currentUnixTime) {
            return 0;
        } else {
            return (int) Math.max(Math.round((EmailConfirmExpires - currentUnixTime) / 60d), 1);
        }
    }

}
