/*
 * Reads and writes settings for each clinic in the CLINIC_SETTINGS table, using the database taken
 * from the ApplicationDataManager singleton. Reads query by clinic id and turn rows into
 * MobileSettingsEntity objects through readAllSettings. Writes insert a new row and store the
 * generated id on the entity. Updates change only the value of the row matched by clinic id and
 * name, then read that row back for its id. The MobileSetting overloads build a fresh entity and
 * delegate to the entity versions.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.MobileSetting;
import ru.jalnezo.simedpatientcommon.core.entities.MobileSettingsEntity;

public class SettingsDBHelper {
    /**
     * Set once in the constructor from the shared data manager.
     */
    private volatile DBHelper _db;

    public SettingsDBHelper(Context context){
        _db = ApplicationDataManager.Companion.getInstance(context).getDatabase();
    }

    public List<MobileSettingsEntity> readClinicSettings(int clinicId){

        SQLiteDatabase settingsBaseConnection = _db.getReadableDatabase();
        // The clinic id is passed as text because selection arguments are strings.
        String[] selectionArgs = { "" + clinicId };

        Cursor cPrimary = settingsBaseConnection.query("CLINIC_SETTINGS",
                DBContract.CLINIC_SETTINGS.allColumns,
                "setting_clinic_id" + "=?",
                selectionArgs,
                null,
                null,
                null);


        return readAllSettings(cPrimary);
    }

    public MobileSettingsEntity readClinicSettingsAtName(int clinicId, String settingName){

        // Loads all of the clinic's settings and scans them in order; the first entry whose name
        // equals settingName wins, and null means no match.
        List<MobileSettingsEntity> settings = readClinicSettings(clinicId);
        for(MobileSettingsEntity entity : settings){

            if(entity.name.equals(settingName))
                return entity;
        }

        return null;
    }

    public MobileSettingsEntity writeSetting(MobileSettingsEntity setting){

        SLogger.i(this.getClass().getSimpleName(), "Сохранение настройки для клиники " + setting.clinicId + ": " + setting.name + "=" + setting.value);
        SQLiteDatabase db = _db.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("setting_clinic_id", setting.clinicId);
        values.put("setting_name", setting.name);
        values.put("setting_value", setting.value);
        // The flag is stored as 1 or 0, and readAllSettings reads any value above 0 as true.
        values.put("setting__system", setting.system ? 1 : 0);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("CLINIC_SETTINGS", null, values);

        // insert returns -1 on failure, and the entity is then returned with its id as it was.
        if(newRowId == -1)
            return setting;
        else
        {
            // The row id is narrowed to int before it is stored on the entity.
            setting.id = (int)newRowId;
            return setting;
        }
    }

    /**
     * Обновление настройки в БД
     */
    public synchronized MobileSettingsEntity updateSetting(MobileSettingsEntity setting)

    {
        SLogger.i(this.getClass().getSimpleName(), "Изменение настройки для клиники " + setting.clinicId + ": " + setting.name + "=" + setting.value);
        SQLiteDatabase db = _db.getWritableDatabase();
        // New value for one column
        ContentValues values = new ContentValues();
        // Only the value column changes; the stored system flag and name stay as they are.
        values.put("setting_value", setting.value);

        // Row is selected by clinic ID and setting name
        long count = db.update(
                "CLINIC_SETTINGS",
                values,
                "setting_clinic_id" + "= ? and " +
                        "setting_name" + "= ?",
                new String[]{String.valueOf(setting.clinicId), setting.name});
        // After a matching update the row is read back to copy its database id onto the entity;
        // when nothing matched, the id is left as it was.
        if(count > 0) {
            List<MobileSettingsEntity> stored = readAllSettings(db.query("CLINIC_SETTINGS",
                    DBContract.CLINIC_SETTINGS.allColumns,
                    "setting_clinic_id" + "= ? and " +
                            "setting_name" + "= ?",
                    new String[]{String.valueOf(setting.clinicId), setting.name},
                    null,
                    null,
                    null));
            if(!stored.isEmpty())
                setting.id = stored.get(0).id;
        }

        return setting;

    }

    /**
     * Сохранение настройки в базу данных
     */
    public synchronized MobileSettingsEntity writeSetting(MobileSetting responseSetting, int clinicId, boolean system){

        MobileSettingsEntity setting = new MobileSettingsEntity();
        setting.name = responseSetting.getName();
        setting.clinicId = clinicId;
        setting.value = responseSetting.getValue();
        setting.system = system;
        return writeSetting(setting);
    }

    /**
     * Обновление настройки в базе данных
     */
    public MobileSettingsEntity updateSetting(MobileSetting responseSetting, int clinicId, boolean system){

        // The entity is new, so its id is set only by the read-back inside updateSetting.
        MobileSettingsEntity setting = new MobileSettingsEntity();
        setting.name = responseSetting.getName();
        setting.clinicId = clinicId;
        setting.value = responseSetting.getValue();
        setting.system = system;
        return updateSetting(setting);
    }

    private List<MobileSettingsEntity> readAllSettings(Cursor cursor)
    {
        List<MobileSettingsEntity> settings = new ArrayList<>();

        while(cursor.moveToNext()) {

            // Columns are read by position as id, clinic id, name, value and system flag, which
            // relies on allColumns listing them in that order.
            int id = cursor.getInt(0);
            int clinicId = cursor.getInt(1);
            String name = cursor.getString(2);
            String value = cursor.getString(3);
            boolean isSystem = cursor.getInt(4) > 0;


            MobileSettingsEntity entity = new MobileSettingsEntity(id, clinicId, name, value, isSystem);
            settings.add(entity);

        }

        // Closing here also covers the cursor that updateSetting passes in directly from its
        // query.
        cursor.close();

        return settings;
    }


}
