/*
 * Describes a doctor entry by id, name and a no-time booking flag, together with the services
 * offered, and supports deep copying and value comparison.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DoctorModel {
    public int id;
    public String name;
    public boolean recordWithoutTime;
    public int serviceKind;
    public List<ServiceModel> service;

    public DoctorModel() {
        recordWithoutTime = false;
        serviceKind = 0;
    }

    public DoctorModel(String name) {
        recordWithoutTime = false;
        serviceKind = 0;
        this.id = 0;
        this.name = name;

    }

    public DoctorModel(int id, String name, boolean recordWithoutTime) {
        serviceKind = 0;
        this.id = id;
        this.name = name;
        this.recordWithoutTime = recordWithoutTime;
    }

    /**
     * Deep copy: each ServiceModel is cloned, so changing the copy's services leaves the
     * original's untouched. The copy's service list is never null, even when this one's is.
     */
    @Override
    public DoctorModel clone() {
        DoctorModel clone = new DoctorModel(id, name, recordWithoutTime);
        clone.service = new ArrayList<>();
        if (service != null) {
            for (var s : service) {
                clone.service.add(s.clone());
            }
        }
        return clone;
    }

    /**
     * Equality uses id, name and recordWithoutTime only; the service list is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DoctorModel that = (DoctorModel) o;
        return id == that.id &&
                Objects.equals(name, that.name) && recordWithoutTime == that.recordWithoutTime;
    }

    /**
     * Hashes a subset of the fields that equals compares, so equal doctors always share a hash
     * code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
