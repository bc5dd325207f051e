/*
 * Holds one clinic setting row as plain public fields; the empty constructor lets the fields be
 * filled one by one, and the full one sets all five at once.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Настройка клиники в БД (таблица CLINIC_SETTINGS).
 */
public class MobileSettingsEntity {
    public int id;
    public int clinicId;
    public String name;
    public String value;
    public boolean system;

    public MobileSettingsEntity() {
    }

    public MobileSettingsEntity(int id, int clinicId, String name, String value, boolean system) {
        this.id = id;
        this.clinicId = clinicId;
        this.name = name;
        this.value = value;
        this.system = system;
    }
}
