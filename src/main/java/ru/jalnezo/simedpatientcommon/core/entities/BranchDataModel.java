/*
 * Holds one clinic branch's contact, location and description data and carries it between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle the fields in
 * the same order, and CREATOR is what the platform uses to rebuild instances and arrays from a
 * parcel. IsEquals gives a field-by-field comparison, since equals and hashCode are not overridden
 * here.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import ru.jalnezo.simedpatientcommon.core.helpers.StringHelper;

public class BranchDataModel implements Parcelable {
    public int branchId;
    public int medorgId;
    public String name;

    public String town;
    public String address;
    public String phone;
    public String clinicName;
    public boolean isAuthorized;

    /**
     * Not written to or read from the parcel, so an instance rebuilt from a parcel has a null
     * logo; transient also keeps it out of Java serialization.
     */
    public transient Bitmap clinicLogo;

    public String description;
    public String email;
    public String working_period;

    public double latitude;
    public double longitude;
    public String yandexMapUrl;

    public BranchDataModel() {
    }

    /**
     * Compares the ids, coordinates and text fields one by one and stops at the first difference;
     * StringHelper.Equals handles the string fields. clinicName, isAuthorized and clinicLogo are
     * not part of the comparison. Passing null throws a NullPointerException on the first field
     * access.
     */
    public boolean IsEquals(BranchDataModel branchForCheck)
    {
        if(branchId != branchForCheck.branchId) return  false;
        if(medorgId != branchForCheck.medorgId) return  false;
        if (!StringHelper.Equals(name, branchForCheck.name))  return  false;
        if (!StringHelper.Equals(town, branchForCheck.town))  return  false;;
        if (!StringHelper.Equals(address, branchForCheck.address))  return  false;;
        if (!StringHelper.Equals(phone, branchForCheck.phone))  return  false;;
        if (!StringHelper.Equals(description, branchForCheck.description))  return  false;;
        if (!StringHelper.Equals(email, branchForCheck.email))  return  false;;
        if (!StringHelper.Equals(working_period, branchForCheck.working_period))  return  false;;
        // Exact double comparison, so 55.75 and 55.750000001 count as different coordinates.
        if (latitude != branchForCheck.latitude || longitude != branchForCheck.longitude)  return  false;;
        if (!StringHelper.Equals(yandexMapUrl, branchForCheck.yandexMapUrl))  return  false;;

        return  true;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added on one side
     * must be added at the same position on the other, or every later value is read out of place.
     */
    public BranchDataModel(Parcel in) {
        branchId = in.readInt();
        medorgId = in.readInt();
        name = in.readString();
        town = in.readString();
        address = in.readString();
        phone = in.readString();
        clinicName = in.readString();
        isAuthorized = in.readInt() != 0;
        description =  in.readString();
        email = in.readString();
        working_period = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        yandexMapUrl = in.readString();
    }

    @Override
    public String toString() {
        return "BranchDataModel{" +
                "branchId=" + branchId +
                ", medorgId=" + medorgId +
                ", name=" + name +
                ", town=" + town +
                ", address=" + address +
                ", phone=" + phone +
                ", clinicName=" + clinicName +
                ", isAuthorized=" + isAuthorized +
                ", clinicLogo=" + clinicLogo +
                ", description=" + description +
                ", email=" + email +
                ", working_period=" + working_period +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(branchId);
        dest.writeInt(medorgId);
        dest.writeString(name);
        dest.writeString(town);
        dest.writeString(address);
        dest.writeString(phone);
        dest.writeString(clinicName);
        dest.writeByte((byte) (isAuthorized ? 1 : 0));
        dest.writeString(description);
        dest.writeString(email);
        dest.writeString(working_period);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(yandexMapUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Android framework calls this to recreate instances from a parcel and to allocate typed
     * arrays of them.
     */
    public static final Creator<BranchDataModel> CREATOR = new Creator<BranchDataModel>() {
        @Override
        public BranchDataModel createFromParcel(Parcel in) {
            return new BranchDataModel(in);
        }

        @Override
        public BranchDataModel[] newArray(int size) {
            return new BranchDataModel[size];
        }
    };
}
