/*
 * Describes one service a doctor offers, with its price, duration, tax and preparation details, as
 * a Parcelable value. The Parcel constructor and writeToParcel share one field order, and CREATOR
 * rebuilds instances from that layout. clone, equals and hashCode each cover the same thirteen
 * fields, so a clone always equals its source and hashes the same.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class ServiceModel implements Parcelable {
    public int id;

    public int doct_id;

    public int serv_grp_id;

    public String name;

    public String code;

    public String description;

    public int duration;

    public String deadline;

    public double price;

    public int nds;

    public int serv_type_id;

    public int day_to_prepare;
    public String message_to_prepare;

    public ServiceModel() {
    }

    /**
     * Reads in the exact order writeToParcel writes; a mismatch in order or type would shift every
     * later field.
     */
    protected ServiceModel(Parcel in) {
        id = in.readInt();
        doct_id = in.readInt();
        serv_grp_id = in.readInt();
        name = in.readString();
        code = in.readString();
        description = in.readString();
        duration = in.readInt();
        deadline = in.readString();
        price = in.readDouble();
        nds = in.readInt();
        serv_type_id = in.readInt();
        day_to_prepare = in.readInt();
        message_to_prepare = in.readString();
    }

    /**
     * Android's factory for rebuilding instances from a parcel and allocating arrays of them.
     */
    public static final Creator<ServiceModel> CREATOR = new Creator<ServiceModel>() {
        @Override
        public ServiceModel createFromParcel(Parcel in) {
            return new ServiceModel(in);
        }

        @Override
        public ServiceModel[] newArray(int size) {
            return new ServiceModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fixes the parcel layout: three ints, three strings, an int, a string, a double, three ints,
     * then a string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(doct_id);
        dest.writeInt(serv_grp_id);
        dest.writeString(name);
        dest.writeString(code);
        dest.writeString(description);
        dest.writeInt(duration);
        dest.writeString(deadline);
        dest.writeDouble(price);
        dest.writeInt(nds);
        dest.writeInt(serv_type_id);
        dest.writeInt(day_to_prepare);
        dest.writeString(message_to_prepare);
    }


    /**
     * Field-by-field copy; the strings are immutable, so sharing them still gives an independent
     * copy. DoctorModel.clone calls this for each of its services.
     */
    @Override
    public ServiceModel clone() {
        ServiceModel clone = new ServiceModel();
        clone.id = id;
        clone.doct_id = doct_id;
        clone.serv_grp_id = serv_grp_id;
        clone.name = name;
        clone.code = code;
        clone.description = description;
        clone.duration = duration;
        clone.deadline = deadline;
        clone.price = price;
        clone.nds = nds;
        clone.serv_type_id = serv_type_id;
        clone.day_to_prepare = day_to_prepare;
        clone.message_to_prepare = message_to_prepare;
        return clone;
    }

    /**
     * Compares all thirteen fields. Double.compare is used for price, so NaN equals NaN and 0.0
     * differs from -0.0, unlike with ==.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ServiceModel that = (ServiceModel) o;
        return id == that.id &&
                doct_id == that.doct_id &&
                serv_grp_id == that.serv_grp_id &&
                duration == that.duration &&
                Double.compare(that.price, price) == 0 &&
                nds == that.nds &&
                serv_type_id == that.serv_type_id &&
                Objects.equals(name, that.name) &&
                Objects.equals(code, that.code) &&
                Objects.equals(description, that.description) &&
                Objects.equals(deadline, that.deadline) &&
                day_to_prepare == that.day_to_prepare &&
                Objects.equals(message_to_prepare, that.message_to_prepare);
    }

    /**
     * Hashes the same fields that equals compares, keeping equal services in the same hash bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, doct_id, serv_grp_id, name, code, description, duration, deadline, price, nds, serv_type_id, day_to_prepare, message_to_prepare);
    }

    @Override
    public String toString() {
        return "ServiceModel{" +
                "id=" + id +
                ", doct_id=" + doct_id +
                ", serv_grp_id=" + serv_grp_id +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", description='" + description + '\'' +
                ", duration=" + duration +
                ", deadline='" + deadline + '\'' +
                ", price=" + price +
                ", nds=" + nds +
                ", serv_type_id=" + serv_type_id +
                '}';
    }
}
