/*
 * Represents a clinic worker with name parts, profile texts, booking rules, linked doctor entries
 * and branch ids, and turns that data into display strings and a photo bitmap. The photo arrives
 * as a base64 string, optionally with a prefix before a comma, and GetLogo decodes it, falling
 * back to the bundled profile drawable. postType is kept as a raw int and mapped to WorkerPostType
 * on request. equals and hashCode skip the lists and the free-day fields.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Objects;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.constants.WorkerPostType;

public class WorkerDataModel {

    public int id;
    public int medorgId;
    public int workerId;
    public String surname;
    public String name;
    public String patronimic;
    /**
     * toString walks this list through getStringDoctor, so it must not be null when toString is
     * called.
     */
    public List<DoctorModel> doctors;

    public String photo;
    public String description;
    public String specialization;
    public String qualification;
    public String workWith;
    public boolean recordPrepaidOnly;
    public boolean denyRecordCancel;//Запретить отмену записи
    public String postName;
    public int postType;

    public boolean workWithAdult;
    public boolean workWithPediatrician;
    public String workWithPediatricianFrom;
    public String workWithPediatricianTo;
    public String experience;

    public String services;

    public List<Integer> branchIDs;

    private String freeDay;

    public boolean freeDayChecked = false;

    /**
     * Compares identity, name, profile, photo and booking fields; id, doctors, services,
     * branchIDs, freeDay and freeDayChecked are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        WorkerDataModel that = (WorkerDataModel) o;
        return medorgId == that.medorgId &&
                workerId == that.workerId &&
                Objects.equals(surname, that.surname) &&
                Objects.equals(name, that.name) &&
                Objects.equals(patronimic, that.patronimic) &&
                Objects.equals(photo, that.photo) &&
                Objects.equals(description, that.description) &&
                Objects.equals(specialization, that.specialization) &&
                Objects.equals(qualification, that.qualification) &&
                Objects.equals(workWith, that.workWith) &&
                workWithAdult == that.workWithAdult &&
                workWithPediatrician == that.workWithPediatrician &&
                Objects.equals(workWithPediatricianFrom, that.workWithPediatricianFrom) &&
                Objects.equals(workWithPediatricianTo, that.workWithPediatricianTo) &&
                recordPrepaidOnly == that.recordPrepaidOnly &&
                denyRecordCancel == that.denyRecordCancel &&
                Objects.equals(postName, that.postName) &&
                postType == that.postType &&
                Objects.equals(experience, that.experience);
    }

    /**
     * Hashes a subset of the fields that equals compares, so equal workers always share a hash
     * code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(medorgId, workerId, surname, name, patronimic, photo, description, specialization, qualification, postName, experience);
    }

    /**
     * A null name or patronymic is left out together with its space, so surname "Surname", name
     * "Anna" and a null patronymic give "Surname Anna".
     */
    public String GetFIO() {
        return surname + (name == null ? "" : " " + name) + (patronimic == null ? "" : " " + patronimic);
    }

    /**
     * Reduces the name and patronymic to their first letter plus a dot and skips null or empty
     * parts, so "Surname", "Anna" and "Borisovna" give "Surname A. B.".
     */
    public String getInitials() {
        return surname + (name == null || name.isEmpty() ? "" : " " + name.charAt(0) + ".") + (patronimic == null || patronimic.isEmpty() ? "" : " " + patronimic.charAt(0) + ".");
    }

    @Override
    public String toString() {
        return "WorkerDataModel{" +
                "id=" + id +
                ", medorgId=" + medorgId +
                ", workerId=" + workerId +
                ", surname='" + surname + '\'' +
                ", name='" + name + '\'' +
                ", patronimic='" + patronimic + '\'' +
                ", doctors=" + getStringDoctor(doctors) + "'" +
                ", branchIDs=" + branchIDs +
                '}';
    }

    /**
     * Joins each entry's id and name with no separator between entries, so doctors 3 "A" and 5 "B"
     * give "[3 A5 B]".
     */
    public String getStringDoctor(List<DoctorModel> doctor) {
        String doc = "[";
        for (DoctorModel m : doctor) {
            doc += m.id + " " + m.name;
        }
        doc += "]";
        return doc;
    }

    /**
     * Returns the bundled profile drawable when there is no photo or when decoding throws;
     * otherwise it decodes the base64 text, downsampled when fullSize is false. BitmapFactory
     * returns null for bytes it cannot read as an image, so the result can be null.
     */
    public Bitmap GetLogo(Context context, boolean fullSize) {
        if (photo == null || photo.isEmpty()) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
        }

        //Если в строке есть запятая, данные base64 идут после неё
        String base64EncodedImage;
        // For a data URI such as "data:image/png;base64,AAAA", only the part after the comma is
        // decoded.
        if (photo.contains(",")) {
            base64EncodedImage = photo.split(",")[1];
        }
        else {
            base64EncodedImage = photo;
        }

        Bitmap bitmap = null;
        try {
            byte[] decodedBytes = Base64.decode(base64EncodedImage, Base64.DEFAULT);
            System.gc();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // An inSampleSize of 4 decodes at a quarter of the width and height, a sixteenth of
            // the pixels; 1 keeps full resolution.
            if (fullSize)
                options.inSampleSize = 1;
            else
                options.inSampleSize = 4;
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(decodedBytes), null, options);
        } catch (Exception e) {
            Log.e("WorkerDataModel", "Не удалось отобразить лого врача");
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile);
        }
        return bitmap;

    }

    public String getFreeDay() {
        return freeDay;
    }
    public void setFreeDay(String freeDay) {
        this.freeDay = freeDay;
    }

    /**
     * Converts the stored int through WorkerPostType's companion fromInt.
     */
    public WorkerPostType getWorkerPostType(){
        return WorkerPostType.Companion.fromInt(postType);
    }
}
