/*
 * Stores the patient app's local data in one SQLite database through SQLiteOpenHelper. onCreate
 * builds the whole schema for a fresh install, and onUpgrade moves an older file forward one
 * threshold at a time. The other methods read and write clinics, branches, patients and their
 * clinic links, notifications, sign-in records, workers, doctors, services and their link tables,
 * and per-patient request records: identity documents, contracts, reception signing, DMS policies,
 * taxation and EGISZ consent. Each accessor opens the database, runs one query or write, maps
 * cursor columns by position into an entity model and closes the cursor. Request records are tied
 * together by guids: a PATIENT_ACTION row names the request, a status table row holds its outcome,
 * and RECEPTION_DOCUMENT rows point to that guid through reception_guid.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.util.ArrayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kotlin.Triple;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType;
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus;
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType;
import ru.jalnezo.simedpatientcommon.core.entities.ActionEntity;
import ru.jalnezo.simedpatientcommon.core.entities.AuthenticationDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.Clinic_PatientDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.DMSPolicy;
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel;
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument;
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization;
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy;
import ru.jalnezo.simedpatientcommon.core.entities.MedOrganizationData;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel;
import ru.jalnezo.simedpatientcommon.core.entities.ServiceSearchModel;
import ru.jalnezo.simedpatientcommon.core.entities.TaxCertificate;
import ru.jalnezo.simedpatientcommon.core.entities.TaxationOrderType;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.UserEGISZStatus;
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.core.models.SignDocumentType;
import ru.jalnezo.simedpatientcommon.utils.DateUtils;

/**
 * One helper over the database named DATABASE_NAME. Most public methods are synchronized on the
 * helper instance, so calls on the same object never overlap. Calls on two different DBHelper
 * objects are serialized only where a method also enters __lock.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Kept for two uses: updateReceptionDocumentTable resolves the app files directory from it,
     * and getUserIdentityDocument resolves document type names through its resources.
     */
    private final Context mContext;
    /**
     * Static, so one monitor is shared by every DBHelper instance, unlike the per-instance monitor
     * of synchronized methods. Worker, doctor, service and worker-link methods enter it around
     * their database work.
     */
    private static final Object __lock = new Object();

    public static final String DATABASE_NAME = "simedPatient";
    /**
     * SQLiteOpenHelper compares this number with the one stored in the file and calls onUpgrade
     * with the stored value as oldVersion. Raising it therefore needs a new guarded block at the
     * end of onUpgrade. The CREATE statements in onCreate must be updated to the same final shape,
     * because a fresh install runs only onCreate.
     */
    public static final int DATABASE_VERSION = 96;

    private static final String TAG = "DB";

    /**
     * The cursor factory is null, so default cursors are used. The database file is not opened
     * here, only on the first getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * Runs once, for a file that has no schema yet. The statements here must give the same tables
     * and columns that onUpgrade reaches from any older schema. For example, WORKER is created
     * here with experience already present, while an upgraded file gets that column from the last
     * ALTER in onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // _id has no AUTOINCREMENT because AddClinic writes the clinic id explicitly. As an
        // INTEGER PRIMARY KEY it is the rowid, so insert returns that same id.
        String createClinic = "CREATE TABLE CLINIC(_id INTEGER PRIMARY KEY, name TEXT, legalName TEXT, address TEXT, phones TEXT, payment_rules TEXT, payment_return TEXT, person_policy TEXT, privacy_policy TEXT, person_agreement TEXT, user_agreement TEXT, clinic_documents TEXT, user_domain TEXT, ogrn TEXT, kpp TEXT, website TEXT, telegram TEXT, allow_access BOOLEAN);";

        // last_selected marks the current user, set by SelectUser and read by getCurrentUser.
        // send_to_egisz is left NULL until set, so getUserSendToEGISZ can tell "not chosen" apart
        // from 0 and 1.
        String createPatient = "CREATE TABLE PATIENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, sName TEXT NOT NULL, mName TEXT NOT NULL, birthdate TEXT NOT NULL, gender TEXT NOT NULL, last_selected INTEGER NOT NULL DEFAULT 0, phone_confirmed INTEGER NOT NULL DEFAULT 0, phone TEXT NOT NULL, role INTEGER NULL, email TEXT NULL, email_confirmed INTEGER DEFAULT 0 NOT NULL,email_confirm_expires INTEGER DEFAULT 0 NOT NULL,send_to_egisz INTEGER DEFAULT NULL,inn TEXT DEFAULT NULL);";

        // Links a patient to a clinic and holds that patient's barcode there. Nothing makes
        // (clinic_id, patient_id) unique, so the single-row lookups below take the first matching
        // row.
        String createClinicPatient = "CREATE TABLE CLINIC_PATIENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, barcode TEXT NULL, patient_id INTEGER NOT NULL, clinic_id INTEGER NOT NULL, role TEXT NULL, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE, FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE);";

        // notification_type holds the enum name written by AddNotification, and the readers parse
        // it back with valueOf. remote_id holds the server message id used by
        // NotAddedRemoteMessageIDs to skip messages already stored.
        String createNotification = "CREATE TABLE NOTIFICATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT NOT NULL, content TEXT NOT NULL, date_start TEXT NOT NULL, date_end TEXT NULL, is_shown INTEGER NOT NULL DEFAULT 0, is_need_push INTEGER NOT NULL DEFAULT 0, clinic_id INTEGER NOT NULL, notification_type TEXT NOT NULL, memorandum TEXT NULL, remote_id INTEGER NULL, image_exists INTEGER NOT NULL DEFAULT 0, image TEXT NULL, object_type INTEGER NULL, object_id TEXT NULL, user_barcode TEXT NULL, allowRecord INTEGER NOT NULL DEFAULT 0, recordObjectType INTEGER NULL, recordObjectID INTEGER NULL, FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id));";

        // The key is the pair (_id, clinic_id), so the same branch id may appear under several
        // clinics. EditClinic and EditBranch match on both values.
        String createBranch = "CREATE TABLE BRANCH (_id INTEGER NOT NULL, name TEXT NOT NULL, town TEXT  NULL, address TEXT  NULL, phone TEXT NULL, description TEXT NULL, email TEXT NULL, working_period TEXT NULL, latitude REAL NULL, longitude REAL NULL, clinic_id INTEGER NOT NULL, map_url TEXT NULL, CONSTRAINT BRANCH_pk PRIMARY KEY (_id,clinic_id), FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id));";

        String createRecord_History = "CREATE TABLE RECEPTION_RECORD_HISTORY (_id INTEGER PRIMARY KEY AUTOINCREMENT, rec_date TEXT NOT NULL, rec_time TEXT NOT NULL, rec_worker TEXT NOT NULL, rec_doctor TEXT NOT NULL, rec_duration INTEGER NOT NULL DEFAULT 0, rec_evaluation REAL NULL, rec_comment TEXT NULL, clinic_id INTEGER NOT NULL, branch_id INTEGER NOT NULL, patient_id INTEGER NOT NULL, original_id INTEGER NOT NULL, is_sent_evaluetion INTEGER NOT NULL DEFAULT 0, FOREIGN KEY (branch_id) REFERENCES BRANCH(_id) ON DELETE CASCADE, FOREIGN KEY (clinic_id) REFERENCES BRANCH(clinic_id) ON DELETE CASCADE, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE );";

        // clinic_id and patient_id are NOT NULL without defaults, so an insert that leaves either
        // out fails. AddAuthenticationInformation depends on this rule.
        String createAuthenticationInformation = "CREATE TABLE IF NOT EXISTS AUTHENTICATION_INFORMATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, date_time TEXT NOT NULL, clinic_id INTEGER NOT NULL, is_success INTEGER NOT NULL DEFAULT 0, is_finished INTEGER NOT NULL DEFAULT 0, patient_id INTEGER NOT NULL, patient_phone TEXT  NOT NULL, action_guid TEXT NULL, source TEXT NOT NULL, message TEXT NULL, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE, FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE);";

        String createClinic_Setting = "CREATE TABLE CLINIC_SETTINGS (_id INTEGER PRIMARY KEY AUTOINCREMENT, setting_clinic_id INTEGER NOT NULL, setting_name TEXT NOT NULL, setting_value TEXT NOT NULL, setting__system INTEGER NOT NULL, FOREIGN KEY (setting_clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE);";

        // UNIQUE(document_guid) keeps one row per document. reception_guid groups documents under
        // the guid of a contract, a signing action or a taxation request.
        String createReceptionDocuments = "CREATE TABLE IF NOT EXISTS RECEPTION_DOCUMENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_guid TEXT NOT NULL,reception_guid TEXT NOT NULL,document_title TEXT NOT NULL,document_file_name TEXT NOT NULL,document_data BLOB NULL,document_hash TEXT NOT NULL,document_path TEXT NULL,document_status INTEGER DEFAULT 0 NOT NULL,UNIQUE(document_guid)); ";

        // remote_id holds the server worker id, and WORKER_BRANCH and WORKER_DOCTOR link through
        // remote_id, not through _id. Nothing makes remote_id unique.
        String createWorkers = "CREATE TABLE IF NOT EXISTS WORKER (_id INTEGER PRIMARY KEY AUTOINCREMENT, clinic_id INTEGER NOT NULL, worker_doctor_id INTEGER NULL, surname TEXT NOT NULL, name TEXT NOT NULL, patronimic TEXT NULL, photo TEXT NULL, description TEXT NOT NULL, specialization TEXT NOT NULL, qualification TEXT NOT NULL, services TEXT NOT NULL, work_with TEXT NULL, work_with_pediatrician_from TEXT NULL, work_with_pediatrician_to TEXT NULL, is_work_with_adult INTEGER NOT NULL, is_work_with_pediatrician INTEGER NOT NULL, remote_id INTEGER NOT NULL, record_prepaid_only INTEGER NOT NULL, deny_record_canel INTEGER NOT NULL, post_name TEXT, post_type INTEGER NOT NULL, experience TEXT NULL, FOREIGN KEY (worker_doctor_id) REFERENCES WORKER_DOCTOR(_id) ON DELETE CASCADE, FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE);";

        // _ID is written explicitly by addService from the model id, so a second insert of the
        // same id fails on the primary key.
        String createService = "CREATE TABLE IF NOT EXISTS SERVICE (_ID INTEGER PRIMARY KEY AUTOINCREMENT, serv_type_id INTEGER NOT NULL, doct_id INTEGER NOT NULL, serv_grp_id INTEGER NOT NULL, name TEXT NOT NULL, code TEXT NULL, description TEXT NULL, duration INTEGER NULL, deadline TEXT NULL, NDS INTEGER NULL, PRICE REAL NULL, day_to_prepare INTEGER, message_to_prepare TEXT NULL, FOREIGN KEY (doct_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE);";

        String createDoctor = "CREATE TABLE IF NOT EXISTS DOCTOR (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, record_without_time INTEGER NOT NULL);";

        // The composite key (worker_id, branch_id) rejects a duplicate link. The insert then
        // returns -1 instead of adding a second row.
        String createWorkerBranches = "CREATE TABLE IF NOT EXISTS WORKER_BRANCH (worker_id INTEGER NOT NULL, branch_id INTEGER NOT NULL, constraint _id primary key (worker_id, branch_id))";

        // Same composite-key rule as WORKER_BRANCH, for links between workers and doctors.
        String createWorkerDoctors = "CREATE TABLE IF NOT EXISTS WORKER_DOCTOR (worker_id INTEGER NOT NULL, doctor_id INTEGER NOT NULL, constraint _id primary key (worker_id, doctor_id))";

        // Identical to createDoctor. Because of IF NOT EXISTS, the second execSQL leaves the
        // existing DOCTOR table as it is.
        String createDoctors = "CREATE TABLE IF NOT EXISTS DOCTOR (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, record_without_time INTEGER NOT NULL);";

        String createDoctorBranches = "CREATE TABLE IF NOT EXISTS DOCTOR_BRANCH (branch_id INTEGER NOT NULL, doctor_id INTEGER NOT NULL, constraint _id primary key (branch_id, doctor_id), FOREIGN KEY (doctor_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE, FOREIGN KEY (branch_id) REFERENCES BRANCH(_id) ON DELETE CASCADE);";

        // UNIQUE(patient_id) allows at most one identity document per patient. setIdentityDocument
        // therefore deletes the old row before inserting the new one.
        String createIdentityDocuments = "CREATE TABLE IF NOT EXISTS IDENTITY_DOCUMENT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, doctype INTEGER NOT NULL, serial TEXT NOT NULL, number TEXT NOT NULL, date INTEGER NOT NULL, organization TEXT NOT NULL, organizationcode TEXT NULL, patient_id INTEGER NOT NULL, snils TEXT, status INTEGER NOT NULL, error TEXT, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, UNIQUE(patient_id));";

        // One contract row per patient, replaced as a whole by addUserContract. end_date is read
        // by getUserContractStatus to hide expired contracts.
        String createPatientContracts = "CREATE TABLE IF NOT EXISTS PATIENT_CONTRACT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, patient_id INTEGER NOT NULL, status INTEGER NOT NULL, error TEXT, end_date TEXT, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, UNIQUE(patient_id));";

        // guid is the request id. type holds a PatientActionType code, and ref_guid optionally
        // points at the object the request concerns, for example a reception guid for a medical
        // data request.
        String createPatientAction = "CREATE TABLE IF NOT EXISTS PATIENT_ACTION (guid TEXT PRIMARY KEY, type INTEGER NOT NULL, patient_id INTEGER NOT NULL, ref_guid TEXT NULL, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE);";

        // Holds the main user's patient id. setMainUser keeps it to a single row by clearing the
        // table before each insert.
        String createMainPatient = "CREATE TABLE IF NOT EXISTS PATIENT_MAIN (patient_id INTEGER PRIMARY KEY, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE);";

        // guid identifies the signing entry. action_guid is the reception_guid under which its
        // signed documents are stored in RECEPTION_DOCUMENT.
        String createReceptionSigning = "CREATE TABLE IF NOT EXISTS RECEPTION_SIGNING (guid TEXT PRIMARY KEY, action_guid TEXT NOT NULL, patient_id INTEGER NOT NULL, status INTEGER, is_repeat BOOLEAN NOT NULL, error TEXT, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE);";

        // The primary key is the request guid action_id, because the server id in id is unknown
        // until the request completes and may stay NULL.
        String createDMSPolicy = "CREATE TABLE IF NOT EXISTS DMS_POLICY (id INTEGER, action_id TEXT PRIMARY KEY, patient_id INTEGER NOT NULL, company_id INTEGER NOT NULL, number TEXT, date_start TEXT, date_end TEXT, status INTEGER NOT NULL, error TEXT, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE);";

        // deleted is a soft-delete flag: removeInsuranceOrganization sets it and
        // getInsuranceOrganizations filters on it. Rows are never physically removed here.
        String createDMSOrganization = "CREATE TABLE IF NOT EXISTS DMS_ORGANIZATION (id INTEGER PRIMARY KEY, name TEXT NOT NULL, inn TEXT, address TEXT, deleted BOOLEAN NOT NULL);";

        // UNIQUE(action_id) lets each request guid be added once, and the status, sum and remove
        // methods all select by action_id.
        String createTaxation = "CREATE TABLE IF NOT EXISTS PATIENT_TAXATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, action_id TEXT NOT NULL, patient_id INTEGER NOT NULL, order_type INTEGER, year INTEGER NOT NULL, sum REAL DEFAULT 0, payer_fio TEXT NOT NULL, payer_birthdate TEXT NOT NULL, status INTEGER NOT NULL, error TEXT, timestamp INTEGER DEFAULT 0, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE UNIQUE (action_id));";
        // Index on action_id, which the status, sum and remove methods for taxation requests
        // filter on.
        String createTaxationIndex = "CREATE INDEX index_PATIENT_TAXATION_action_id ON PATIENT_TAXATION(action_id);";

        // type holds the ordinal of SignDocumentType, so the order of that enum's constants is
        // part of the stored data. UNIQUE(patient_id, type) allows one row per patient and
        // document type.
        String createReceptionEGISZ = "CREATE TABLE IF NOT EXISTS PATIENT_EGISZ_STATUS (_ID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, patient_id INTEGER NOT NULL, status INTEGER NOT NULL, error TEXT, type INTEGER NOT NULL, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, UNIQUE(patient_id,type));";

        db.execSQL(createClinic);
        db.execSQL(createPatient);
        db.execSQL(createClinicPatient);
        db.execSQL(createNotification);
        db.execSQL(createBranch);
        db.execSQL(createRecord_History);
        db.execSQL(createAuthenticationInformation);
        db.execSQL(createClinic_Setting);
        db.execSQL(createReceptionDocuments);
        db.execSQL(createWorkers);
        db.execSQL(createService);
        db.execSQL(createDoctor);
        db.execSQL(createWorkerBranches);
        db.execSQL(createWorkerDoctors);
        db.execSQL(createDoctors);
        db.execSQL(createDoctorBranches);
        db.execSQL(createIdentityDocuments);
        db.execSQL(createPatientContracts);
        db.execSQL(createPatientAction);
        db.execSQL(createMainPatient);
        db.execSQL(createReceptionSigning);
        db.execSQL(createDMSPolicy);
        db.execSQL(createDMSOrganization);
        db.execSQL(createTaxation);
        // The index must come after PATIENT_TAXATION is created, because CREATE INDEX names that
        // table.
        db.execSQL(createTaxationIndex);
        db.execSQL(createReceptionEGISZ);
    }

    //обнуление всей БД
    public void onDrop() {
        // Drops every table and does not recreate them, so the database is empty until the schema
        // is built again. The statements have no IF EXISTS, so a table that is already missing
        // throws and stops the drops that follow.
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL("DROP TABLE CLINIC");
        db.execSQL("DROP TABLE PATIENT");
        db.execSQL("DROP TABLE CLINIC_PATIENT");
        db.execSQL("DROP TABLE NOTIFICATION");
        db.execSQL("DROP TABLE BRANCH");
        db.execSQL("DROP TABLE RECEPTION_RECORD_HISTORY");
        db.execSQL("DROP TABLE AUTHENTICATION_INFORMATION");
        db.execSQL("DROP TABLE CLINIC_SETTINGS");
        db.execSQL("DROP TABLE RECEPTION_DOCUMENT");
        db.execSQL("DROP TABLE WORKER");
        db.execSQL("DROP TABLE SERVICE");
        db.execSQL("DROP TABLE DOCTOR");
        db.execSQL("DROP TABLE WORKER_BRANCH");
        db.execSQL("DROP TABLE WORKER_DOCTOR");
        db.execSQL("DROP TABLE DOCTOR_BRANCH");
        db.execSQL("DROP TABLE IDENTITY_DOCUMENT");
        db.execSQL("DROP TABLE PATIENT_CONTRACT");
        db.execSQL("DROP TABLE PATIENT_ACTION");
        db.execSQL("DROP TABLE PATIENT_MAIN");
        db.execSQL("DROP TABLE RECEPTION_SIGNING");
        db.execSQL("DROP TABLE DMS_POLICY");
        db.execSQL("DROP TABLE DMS_ORGANIZATION");
        db.execSQL("DROP TABLE PATIENT_TAXATION");
        db.execSQL("DROP TABLE PATIENT_EGISZ_STATUS");
    }

    /**
     * The blocks are cumulative: each runs when oldVersion is at or below its threshold. Starting
     * from 80, every block from 80 through 95 runs in order and the earlier ones are skipped. Some
     * blocks also need oldVersion above a lower bound. This keeps an ALTER from adding a column to
     * a table that an earlier block in the same run has just created with that column already.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        SLogger.w("SQLite", "Обновление БД с версии " + oldVersion + " на версию " + newVersion);

        // Adds the object reference columns that the notification readers map to objectType and
        // objectId.
        if(oldVersion <= 65)
        {
            SLogger.w("SQLite", "Добавление столбца OBJECT_TYPE в таблицу NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN object_type INTEGER DEFAULT 0 NULL; ");
            SLogger.w("SQLite", "Добавление столбца OBJECT_ID в таблицу NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN object_id TEXT NULL; ");
        }

        // Plain CREATE TABLE without IF NOT EXISTS. The block runs only when the stored schema
        // predates CLINIC_SETTINGS, so the table cannot exist yet.
        if(oldVersion <= 66){
            SLogger.w("SQLite", "Создание таблицы CLINIC_SETTINGS");
            String createClinicSetting = "CREATE TABLE CLINIC_SETTINGS (_id INTEGER PRIMARY KEY AUTOINCREMENT, setting_clinic_id INTEGER NOT NULL, setting_name TEXT NOT NULL, setting_value TEXT NOT NULL, setting__system INTEGER NOT NULL, FOREIGN KEY (setting_clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE);";
            db.execSQL(createClinicSetting);
        }

        // Creates the table already holding document_status and UNIQUE(document_guid). This is why
        // the later document_status ALTER and the table rebuild are limited to oldVersion above
        // 68.
        if(oldVersion <= 68){
            SLogger.w("SQLite", "Создание таблицы RECEPTION_DOCUMENT");
            String createReceptionDocuments = "CREATE TABLE IF NOT EXISTS RECEPTION_DOCUMENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_guid TEXT NOT NULL,reception_guid TEXT NOT NULL,document_title TEXT NOT NULL,document_file_name TEXT NOT NULL,document_data BLOB NULL,document_hash TEXT NOT NULL,document_path TEXT NULL,document_status INTEGER DEFAULT 0 NOT NULL,UNIQUE(document_guid)); ";
            db.execSQL(createReceptionDocuments);
        }

        if(oldVersion <= 74){
            SLogger.w("SQLite", "Добавление столбца ROLE в PATIENT");
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN role INTEGER NULL; ");
            SLogger.w("SQLite", "Добавление столбца USER_BARCODE в NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN user_barcode TEXT NULL; ");
        }

        if(oldVersion <= 75){
            SLogger.w("SQLite", "Добавление столбца ALLOW_RECORD в NOTIFICATION");
            SLogger.w("SQLite", "Добавление столбца RECORD_OBJECT_TYPE в NOTIFICATION");
            SLogger.w("SQLite", "Добавление столбца RECORD_OBJECT_ID в NOTIFICATION");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN allowRecord INTEGER DEFAULT 0 NULL; ");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN recordObjectType INTEGER NULL; ");
            db.execSQL("ALTER TABLE NOTIFICATION ADD COLUMN recordObjectID INTEGER NULL; ");
        }

        // The two coordinates are added as separate nullable columns. The branch readers load them
        // with getDouble.
        if (oldVersion<=76){
            SLogger.w("SQLite", "Добавление столбца LONGITUDE в BRANCH");
            db.execSQL("ALTER TABLE BRANCH ADD COLUMN longitude REAL NULL; ");
            SLogger.w("SQLite", "Добавление столбца LATITUDE в BRANCH");
            db.execSQL("ALTER TABLE BRANCH ADD COLUMN latitude REAL NULL; ");
        }

        // Creates WORKER, SERVICE, DOCTOR and the worker link tables in their final column sets.
        // Every later ALTER on WORKER or SERVICE is therefore guarded by oldVersion above 77.
        // Starting from 70, WORKER is created here with experience, and the experience block near
        // the end is skipped.
        if(oldVersion <= 77)
        {
            String createWorkers = "CREATE TABLE IF NOT EXISTS WORKER (_id INTEGER PRIMARY KEY AUTOINCREMENT, clinic_id INTEGER NOT NULL, worker_doctor_id INTEGER NULL, surname TEXT NOT NULL, name TEXT NOT NULL, patronimic TEXT NULL, photo TEXT NULL, description TEXT NOT NULL, specialization TEXT NOT NULL, qualification TEXT NOT NULL, services TEXT NOT NULL, work_with TEXT NULL, work_with_pediatrician_from TEXT NULL, work_with_pediatrician_to TEXT NULL, is_work_with_adult INTEGER NOT NULL, is_work_with_pediatrician INTEGER NOT NULL, remote_id INTEGER NOT NULL, record_prepaid_only INTEGER NOT NULL, deny_record_canel INTEGER NOT NULL, post_name TEXT, post_type INTEGER NOT NULL, experience TEXT NULL, FOREIGN KEY (worker_doctor_id) REFERENCES WORKER_DOCTOR(_id) ON DELETE CASCADE, FOREIGN KEY (clinic_id) REFERENCES CLINIC(_id) ON DELETE CASCADE);";

            String createService = "CREATE TABLE IF NOT EXISTS SERVICE (_ID INTEGER PRIMARY KEY AUTOINCREMENT, serv_type_id INTEGER NOT NULL, doct_id INTEGER NOT NULL, serv_grp_id INTEGER NOT NULL, name TEXT NOT NULL, code TEXT NULL, description TEXT NULL, duration INTEGER NULL, deadline TEXT NULL, NDS INTEGER NULL, PRICE REAL NULL, day_to_prepare INTEGER, message_to_prepare TEXT NULL, FOREIGN KEY (doct_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE);";

            String createDoctor = "CREATE TABLE IF NOT EXISTS DOCTOR (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, record_without_time INTEGER NOT NULL);";

            String createWorkerBranches = "CREATE TABLE IF NOT EXISTS WORKER_BRANCH (worker_id INTEGER NOT NULL, branch_id INTEGER NOT NULL, constraint _id primary key (worker_id, branch_id))";

            String createWorkerDoctors = "CREATE TABLE IF NOT EXISTS WORKER_DOCTOR (worker_id INTEGER NOT NULL, doctor_id INTEGER NOT NULL, constraint _id primary key (worker_id, doctor_id))";

            db.execSQL(createWorkers);
            db.execSQL(createService);
            db.execSQL(createDoctor);
            db.execSQL(createWorkerBranches);
            db.execSQL(createWorkerDoctors);
        }

        // Creates the per-patient request tables and PATIENT_MAIN in their final shape. Later
        // ALTERs on PATIENT_CONTRACT and PATIENT_ACTION are guarded by oldVersion above 78.
        if(oldVersion <= 78){
            String createIdentityDocuments = "CREATE TABLE IF NOT EXISTS IDENTITY_DOCUMENT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, doctype INTEGER NOT NULL, serial TEXT NOT NULL, number TEXT NOT NULL, date INTEGER NOT NULL, organization TEXT NOT NULL, organizationcode TEXT NULL, patient_id INTEGER NOT NULL, snils TEXT, status INTEGER NOT NULL, error TEXT, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, UNIQUE(patient_id));";

            String createPatientContracts = "CREATE TABLE IF NOT EXISTS PATIENT_CONTRACT (_ID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, patient_id INTEGER NOT NULL, status INTEGER NOT NULL, error TEXT, end_date TEXT, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, UNIQUE(patient_id));";

            String createPatientAction = "CREATE TABLE IF NOT EXISTS PATIENT_ACTION (guid TEXT PRIMARY KEY, type INTEGER NOT NULL, patient_id INTEGER NOT NULL, ref_guid TEXT NULL, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE);";

            String createMainPatient = "CREATE TABLE IF NOT EXISTS PATIENT_MAIN (patient_id INTEGER PRIMARY KEY, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE);";

            db.execSQL(createIdentityDocuments);
            db.execSQL(createPatientContracts);
            db.execSQL(createPatientAction);
            db.execSQL(createMainPatient);

            Cursor cursor;
            int mainPatientId = -1;
            // min(_id) is an aggregate, so the query yields exactly one row even for an empty
            // PATIENT table. The loop therefore always replaces the -1 start value with whatever
            // that row holds.
            cursor = db.rawQuery("select min(_id) from PATIENT", null);
            while (cursor.moveToNext()) {
                mainPatientId = cursor.getInt(0);
            }
            cursor.close();

            // Seeds the main user with the oldest patient row, meaning the smallest _id, so
            // getMainUser has a value straight after the upgrade.
            ContentValues contentValues = new ContentValues();
            contentValues.put("patient_id", mainPatientId);
            db.insert("PATIENT_MAIN", null, contentValues);
        }

        if(oldVersion <= 79){
            String createReceptionSigning = "CREATE TABLE IF NOT EXISTS RECEPTION_SIGNING (guid TEXT PRIMARY KEY, action_guid TEXT NOT NULL, patient_id INTEGER NOT NULL, status INTEGER, is_repeat BOOLEAN NOT NULL, error TEXT, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE);";
            db.execSQL(createReceptionSigning);
        }

        // Adds preparation columns to SERVICE and ref_guid to PATIENT_ACTION only when those
        // tables were created by an earlier schema. From 78, block 78 has just created
        // PATIENT_ACTION with ref_guid, so only the SERVICE columns are added.
        if(oldVersion <= 80){
            if(oldVersion > 77){
                db.execSQL("ALTER TABLE SERVICE ADD COLUMN day_to_prepare INTEGER NULL;");
                db.execSQL("ALTER TABLE SERVICE ADD COLUMN message_to_prepare TEXT NULL;");
            }

            if(oldVersion > 78){
                db.execSQL("ALTER TABLE PATIENT_ACTION ADD COLUMN ref_guid TEXT NULL;");
            }
        }

        // Removes two tables no longer in the schema, using IF EXISTS so a file without them
        // passes. Then it adds the doctor-branch link table.
        if(oldVersion <= 81){
            db.execSQL("DROP TABLE IF EXISTS ACTION;");

            db.execSQL("DROP TABLE IF EXISTS CLIENT_INFORMATION;");

            String createDoctorBranches = "CREATE TABLE IF NOT EXISTS DOCTOR_BRANCH (branch_id INTEGER NOT NULL, doctor_id INTEGER NOT NULL, constraint _id primary key (branch_id, doctor_id), FOREIGN KEY (doctor_id) REFERENCES DOCTOR(_id) ON DELETE CASCADE, FOREIGN KEY (branch_id) REFERENCES BRANCH(_id) ON DELETE CASCADE);";

            db.execSQL(createDoctorBranches);
        }

        if(oldVersion <= 82){
            String createDMSPolicy = "CREATE TABLE IF NOT EXISTS DMS_POLICY (id INTEGER, action_id TEXT PRIMARY KEY, patient_id INTEGER NOT NULL, company_id INTEGER NOT NULL, number TEXT, date_start TEXT, date_end TEXT, status INTEGER NOT NULL, error TEXT, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE);";
            db.execSQL(createDMSPolicy);

            String createDMSOrganization = "CREATE TABLE IF NOT EXISTS DMS_ORGANIZATION (id INTEGER PRIMARY KEY, name TEXT NOT NULL, inn TEXT, address TEXT, deleted BOOLEAN NOT NULL);";
            db.execSQL(createDMSOrganization);
        }

        // Upper bound 83 lets older files gain the column. Lower bound 68 skips files whose
        // RECEPTION_DOCUMENT was just built with document_status in block 68.
        if(oldVersion <= 83 && oldVersion > 68){
            db.execSQL("ALTER TABLE RECEPTION_DOCUMENT ADD COLUMN document_status INTEGER DEFAULT 0 NOT NULL;");
        }

        if(oldVersion <= 84){
            String createTaxation = "CREATE TABLE IF NOT EXISTS PATIENT_TAXATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, action_id TEXT NOT NULL, patient_id INTEGER NOT NULL, order_type INTEGER, year INTEGER NOT NULL, sum REAL DEFAULT 0, payer_fio TEXT NOT NULL, payer_birthdate TEXT NOT NULL, status INTEGER NOT NULL, error TEXT, timestamp INTEGER DEFAULT 0, FOREIGN KEY (patient_id) REFERENCES PATIENT(_id) ON DELETE CASCADE UNIQUE (action_id));";
            String createTaxationIndex = "CREATE INDEX index_PATIENT_TAXATION_action_id ON PATIENT_TAXATION(action_id);";
            db.execSQL(createTaxation);
            db.execSQL(createTaxationIndex);
        }

        // Runs the clinic conversion scripts from DBContract.CLINIC one by one, in array order, on
        // this same connection.
        if(oldVersion <= 85){
            for (String script : DBContract.CLINIC.SQL_UPDATE_TO_MEDORG_FORMAT) {
                db.execSQL(script);
            }
        }

        // Lower bound 84 skips files where block 84 has just created PATIENT_TAXATION with
        // timestamp.
        if(oldVersion <= 86 && oldVersion > 84){
            db.execSQL("ALTER TABLE PATIENT_TAXATION ADD COLUMN timestamp INTEGER default 0;");
        }

        // The NOT NULL email flags get DEFAULT 0. SQLite needs a non-null default to add a NOT
        // NULL column to a table that already has rows.
        if(oldVersion <= 87){
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN email TEXT NULL");
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN email_confirmed INTEGER DEFAULT 0 NOT NULL");
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN email_confirm_expires INTEGER DEFAULT 0 NOT NULL");

        }

        if (oldVersion <= 88) {
            db.execSQL("ALTER TABLE BRANCH ADD COLUMN map_url TEXT NULL;");
        }

        // deny_record_canel is added only when WORKER predates block 77. telegram is added to
        // CLINIC for every file older than 90.
        if(oldVersion <= 89){
            if(oldVersion > 77) {
                db.execSQL("ALTER TABLE WORKER ADD COLUMN deny_record_canel INTEGER NOT NULL DEFAULT 0;");
            }
            db.execSQL("ALTER TABLE CLINIC ADD COLUMN telegram TEXT default null;");
        }

        // end_date is added only when PATIENT_CONTRACT predates block 78. send_to_egisz and the
        // EGISZ status table apply to every file older than 91.
        if(oldVersion <= 90){
            if(oldVersion > 78) {
                db.execSQL("ALTER TABLE PATIENT_CONTRACT ADD COLUMN end_date TEXT NULL;");
            }

            db.execSQL("ALTER TABLE PATIENT ADD COLUMN send_to_egisz INTEGER DEFAULT NULL");
            String createReceptionEGISZ = "CREATE TABLE IF NOT EXISTS PATIENT_EGISZ_STATUS (_ID INTEGER PRIMARY KEY AUTOINCREMENT, guid TEXT, patient_id INTEGER NOT NULL, status INTEGER NOT NULL, error TEXT, type INTEGER NOT NULL, FOREIGN KEY (patient_id) REFERENCES CLINIC_PATIENT(patient_id) ON DELETE CASCADE, UNIQUE(patient_id,type));";
            db.execSQL(createReceptionEGISZ);
        }

        // post_type gets DEFAULT 0 so the NOT NULL column can be added to a WORKER table that
        // already has rows.
        if(oldVersion <= 91 && oldVersion > 77){
            db.execSQL("ALTER TABLE WORKER ADD COLUMN post_name TEXT DEFAULT NULL;");
            db.execSQL("ALTER TABLE WORKER ADD COLUMN post_type INTEGER NOT NULL DEFAULT 0;");
        }

        if(oldVersion <= 92){
            db.execSQL("ALTER TABLE CLINIC ADD COLUMN user_agreement TEXT default null;");
            db.execSQL("ALTER TABLE CLINIC ADD COLUMN clinic_documents TEXT default null;");
        }

        if(oldVersion <= 93){
            db.execSQL("ALTER TABLE PATIENT ADD COLUMN inn TEXT DEFAULT NULL");
        }

        // Rebuilds RECEPTION_DOCUMENT only when it existed before this run. A table just created
        // in block 68 already has the unique constraint.
        if (oldVersion<=94 && oldVersion > 68){
            updateReceptionDocumentTable(db);
        }

        if (oldVersion<=95 && oldVersion > 77){
            db.execSQL("ALTER TABLE WORKER ADD COLUMN experience TEXT DEFAULT NULL;");
        }
    }

    /**
     * Rebuilds RECEPTION_DOCUMENT with one row per document_guid. It reads one row per guid, drops
     * and recreates the table, then writes each document back through
     * ReceptionRecordDocumentsDBHelper on the same connection db. A document whose write throws is
     * logged and skipped, so it is not copied into the new table.
     */
    public void updateReceptionDocumentTable(SQLiteDatabase db){
        ReceptionRecordDocumentsDBHelper receptionRecordDocumentsDBHelper = new ReceptionRecordDocumentsDBHelper(this);
        // With min(_id) as the only aggregate, SQLite takes the other selected columns from the
        // row that has the smallest _id in each group. Each guid therefore keeps its earliest row.
        Cursor c = db.rawQuery("select *, min(_id) from RECEPTION_DOCUMENT group by document_guid", new String[0]);
        List<ReceptionDocumentEntity> documents = receptionRecordDocumentsDBHelper.readAllDocuments(c);
        // The cursor is read fully and closed before the DROP, because the rows come from the
        // table about to be dropped.
        c.close();
        db.execSQL("DROP TABLE RECEPTION_DOCUMENT");
        db.execSQL("CREATE TABLE IF NOT EXISTS RECEPTION_DOCUMENT (_id INTEGER PRIMARY KEY AUTOINCREMENT, document_guid TEXT NOT NULL,reception_guid TEXT NOT NULL,document_title TEXT NOT NULL,document_file_name TEXT NOT NULL,document_data BLOB NULL,document_hash TEXT NOT NULL,document_path TEXT NULL,document_status INTEGER DEFAULT 0 NOT NULL,UNIQUE(document_guid)); ");
        // Documents are looked up as files named by their guid inside the docs folder under the
        // app files directory.
        String filePath = mContext.getFilesDir().toString() + "/docs/";
        for (ReceptionDocumentEntity document: documents) {
            try{
                // A document stored with Error status whose file already exists on disk is written
                // back as Success. For guid G, the check is whether docs/G is present.
                if (document.status == ReceptionDocumentStatus.Error && (new File(filePath, document.documentGUID)).exists()){
                    document.status = ReceptionDocumentStatus.Success;
                }
                receptionRecordDocumentsDBHelper.writeDocument(document, db);
            }catch (Exception e){
                Log.e(TAG, "Failed to copy document to RECEPTION_DOCUMENT table: " + e.getMessage());
            }
        }
    }

    /**
     * Reads by column index, so the columns array order must match the getInt and getString
     * positions below. allow_access comes first and is read as true for any value above 0. The
     * branch list is left empty; branches are loaded separately by ReadClinicBranches.
     */
    public List<MedOrganizationData> ReadClinics() {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {
                "allow_access",
                "_id",
                "name",
                "legalName",
                "address",
                "phones",
                "payment_rules",
                "payment_return",
                "person_policy",
                "privacy_policy",
                "person_agreement",
                "user_agreement",
                "clinic_documents",
                "user_domain",
                "ogrn",
                "kpp",
                "website",
                "telegram"
        };
        Cursor c = db.query("CLINIC", columns, null, null, null, null, null);
        List<MedOrganizationData> result = new ArrayList<>();
        while(c.moveToNext()) {
            result.add(new MedOrganizationData(
                    c.getInt(0) > 0, //allow_access
                    c.getInt(1),  //clinic_id
                    c.getString(2), //Name
                    c.getString(3), //LegalName
                    c.getString(4), //Address
                    c.getString(5), //Phones
                    c.getString(6), //PAYMENT_RULES
                    c.getString(7), //PAYMENT_RETURN
                    c.getString(8), //PERSON_POLICY
                    c.getString(9), //PRIVACY_POLICY
                    c.getString(10), //PERSON_AGREEMENT
                    c.getString(11), //USER_AGREEMENT
                    c.getString(12), //CLINIC_DOCUMENTS
                    c.getString(13), //USER_DOMAIN
                    c.getString(14), //OGRN
                    c.getString(15), //KPP
                    c.getString(16), //WEBSITE
                    c.getString(17), //TELEGRAM
                    Collections.emptyList() //Branches
            ));
        }
        c.close();

        return result;
    }

    /**
     * Returns every stored clinic id in the order the query yields them. The list is empty when no
     * clinic exists.
     */
    public synchronized List<Integer> getClinicIds(){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {
                "_id"
        };
        Cursor c = db.query("CLINIC", columns, null, null, null, null, null);
        List<Integer> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getInt(0));
        }
        c.close();

        return ids;
    }


    /**
     * The columns array must keep the order ReadPatient(Cursor) reads by index. The same array
     * appears in both single-patient readers below.
     */
    public List<UserDataModel> ReadPatients() {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {
                "_id",
                "name",
                "sName",
                "mName",
                "gender",
                "last_selected",
                "phone",
                "birthdate",
                "phone_confirmed",
                "role",
                "email",
                "email_confirmed",
                "email_confirm_expires",
                "inn"
        };
        Cursor c = db.query("PATIENT", columns, null, null, null, null, null);
        List<UserDataModel> result = new ArrayList<>();
        while(c.moveToNext()) {
            result.add(ReadPatient(c));
        }
        c.close();

        return result;
    }

    /**
     * count() always yields one row, so the loop runs once. The result is 0 for an empty PATIENT
     * table.
     */
    public synchronized int getUserCount(){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {"count(_id)"};
        Cursor c = db.query("PATIENT", columns, null, null, null, null, null);
        int count = 0;
        while (c.moveToNext()){
            count = c.getInt(0);
        }
        c.close();
        return count;
    }

    /**
     * Takes the patient marked last_selected=1 and falls back to the PATIENT_MAIN user when none
     * is marked. It returns null when neither exists.
     */
    public synchronized UserDataModel getCurrentUser(){
        UserDataModel selectedUser = ReadPatient("last_selected=?", new String[]{"1"});
        if (selectedUser == null){
            selectedUser = getMainUser();
        }
        return selectedUser;
    }

    /**
     * Looks up one patient by _id and returns null when there is no such row.
     */
    public UserDataModel ReadPatient(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {
                "_id",
                "name",
                "sName",
                "mName",
                "gender",
                "last_selected",
                "phone",
                "birthdate",
                "phone_confirmed",
                "role",
                "email",
                "email_confirmed",
                "email_confirm_expires",
                "inn"
        };
        Cursor c = db.query("PATIENT", columns, "_id=?", new String[] {String.valueOf(id)}, null, null, null);
        UserDataModel result = null;
        if (c.moveToNext()) {
            result = ReadPatient(c);
        }
        c.close();

        return result;
    }

    /**
     * The argument order differs from the column order. Phone (index 6) is the second argument,
     * and birthdate (index 7) is the sixth. Flags are read as true above 0, and
     * email_confirm_expires is read as a long.
     */
    private UserDataModel ReadPatient(Cursor c) {
        return new UserDataModel(c.getInt(0), //id
                c.getString(6),
                c.getString(1),
                c.getString(2),
                c.getString(3),
                c.getString(7),
                c.getString(4),
                c.getInt(8) > 0,
                c.getInt(5) > 0,
                c.getInt(9),
                c.getString(10),
                c.getInt(11) > 0,
                c.getLong(12),
                c.getString(13)
        );
    }

    /**
     * Shared by getCurrentUser and FindPatient. It returns the first row matching the caller's
     * selection, or null when none matches.
     */
    private UserDataModel ReadPatient(String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {
                "_id",
                "name",
                "sName",
                "mName",
                "gender",
                "last_selected",
                "phone",
                "birthdate",
                "phone_confirmed",
                "role",
                "email",
                "email_confirmed",
                "email_confirm_expires",
                "inn"
        };
        Cursor c = db.query("PATIENT", columns, selection, selectionArgs, null, null, null);
        UserDataModel result = null;
        if (c.moveToNext()) {
            result = ReadPatient(c);
        }
        c.close();

        return result;
    }

    /**
     * medorgId is set from the clinic_id parameter rather than from column 1. Both are equal
     * because the query filters on clinic_id.
     */
    public List<BranchDataModel> ReadClinicBranches(int clinic_id) {
        List<BranchDataModel> branches = new ArrayList<>();
        String[] columns = {
                "_id",
                "clinic_id",
                "address",
                "name",
                "phone",
                "town",
                "description",
                "email",
                "working_period",
                "latitude",
                "longitude",
                "map_url"
        };
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.query("BRANCH", columns, "clinic_id=?", new String[] {"" + clinic_id}, null, null, null);
        while (cur.moveToNext()) {
            BranchDataModel currentBranch = new BranchDataModel();
            int branch_id = cur.getInt(0);
            String address = cur.getString(2);
            String name = cur.getString(3);
            String phone = cur.getString(4);
            String town = cur.getString(5);
            String description = cur.getString(6);
            String email = cur.getString(7);
            String workingPeriod = cur.getString(8);
            double latitude = cur.getDouble(9);
            double longitude = cur.getDouble(10);
            String yandexMapUrl = cur.getString(11);

            currentBranch.branchId = branch_id;
            currentBranch.medorgId = clinic_id;
            currentBranch.name = name;
            currentBranch.address = address;
            currentBranch.phone = phone;
            currentBranch.town = town;
            currentBranch.description = description;
            currentBranch.email = email;
            currentBranch.working_period = workingPeriod;
            currentBranch.latitude = latitude;
            currentBranch.longitude = longitude;
            currentBranch.yandexMapUrl = yandexMapUrl;

            branches.add(currentBranch);
        }
        cur.close();
        return branches;
    }

    /**
     * Always returns a BranchDataModel, never null. When no branch matches, the object is returned
     * with its fields unset, so callers cannot use null to detect a missing branch.
     */
    public BranchDataModel ReadClinicBranch(int clinic_id, int branch_id) {
        BranchDataModel currentBranch = new BranchDataModel();
        String[] columns = {
                "_id",
                "clinic_id",
                "address",
                "name",
                "phone",
                "town",
                "description",
                "email",
                "working_period",
                "latitude",
                "longitude",
                "map_url"
        };
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.query("BRANCH", columns, "clinic_id=? AND _id=?", new String[] {"" + clinic_id, "" + branch_id}, null, null, null);
        if (cur.moveToNext()) {
            int branchID = cur.getInt(0);
            String address = cur.getString(2);
            String name = cur.getString(3);
            String phone = cur.getString(4);
            String town = cur.getString(5);
            String description = cur.getString(6);
            String email = cur.getString(7);
            String workingPeriod = cur.getString(8);
            double latitude = cur.getDouble(9);
            double longitude = cur.getDouble(10);
            String yandexMapUrl = cur.getString(11);

            currentBranch.branchId = branchID;
            currentBranch.medorgId = clinic_id;
            currentBranch.name = name;
            currentBranch.address = address;
            currentBranch.phone = phone;
            currentBranch.town = town;
            currentBranch.description = description;
            currentBranch.email = email;
            currentBranch.working_period = workingPeriod;
            currentBranch.latitude = latitude;
            currentBranch.longitude = longitude;
            currentBranch.yandexMapUrl = yandexMapUrl;

        }
        cur.close();
        return currentBranch;
    }

    /**
     * Returns every link row for one clinic, each carrying the patient id and that patient's
     * barcode in this clinic.
     */
    public synchronized List<Clinic_PatientDataModel> ReadClinic_Patients(int clinic_id) {
        List<Clinic_PatientDataModel> items = new ArrayList<>();
        String[] columns = {
                "_id",
                "clinic_id",
                "patient_id",
                "barcode"
        };
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.query("CLINIC_PATIENT", columns, "clinic_id=?", new String[] {"" + clinic_id}, null, null, null);
        while (cur.moveToNext()) {
            Clinic_PatientDataModel clinic_patient = new Clinic_PatientDataModel();
            int id = cur.getInt(0);
            int clinic_id_db = cur.getInt(1);
            int patient_id_db = cur.getInt(2);
            String barcode_db = cur.getString(3);

            clinic_patient.Id = id;
            clinic_patient.ClinicId = clinic_id_db;
            clinic_patient.PatientId = patient_id_db;
            clinic_patient.Barcode = barcode_db;
            items.add(clinic_patient);
        }
        cur.close();
        return items;
    }

    /**
     * Returns the barcode of the first matching link row, or null when the patient is not linked
     * to that clinic.
     */
    public synchronized String getUserBarcode(int clinicId, int patientId){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {
                "barcode"
        };
        Cursor c = db.query("CLINIC_PATIENT", columns, "clinic_id=? AND patient_id=?", new String[]{String.valueOf(clinicId), String.valueOf(patientId)}, null, null, null);
        String barcode = null;
        if (c.moveToNext()) {
            barcode = c.getString(0);
        }
        c.close();
        return barcode;
    }

    /**
     * Returns one pair per CLINIC_PATIENT row across all clinics. A patient linked to two clinics
     * appears twice, once with each barcode.
     */
    public synchronized List<Pair<Integer, String>> getUserBarcodes(){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {
                "patient_id",
                "barcode"
        };
        Cursor c = db.query("CLINIC_PATIENT", columns, null, null, null, null, null);
        List<Pair<Integer, String>> barcodes = new ArrayList<>();
        while (c.moveToNext()) {
            barcodes.add(Pair.create(c.getInt(0), c.getString(1)));
        }
        c.close();
        return barcodes;
    }

    /**
     * Returns -1 when no link row has this barcode in this clinic.
     */
    public synchronized int getUserIdByBarcode(int clinicId, String barcode){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {
                "patient_id"
        };
        Cursor c = db.query("CLINIC_PATIENT", columns, "clinic_id=? AND barcode=?", new String[]{String.valueOf(clinicId), barcode}, null, null, null);
        int patientId = -1;
        if (c.moveToNext()) {
            patientId = c.getInt(0);
        }
        c.close();
        return patientId;
    }

    public synchronized UserDataModel getUserFromBarcode(int clinicId, String barcode){
        int patientId = getUserIdByBarcode(clinicId, barcode);
        // Any id not above 0 (the -1 "not found" value, or 0) gives null without reading PATIENT.
        return patientId > 0 ? ReadPatient(patientId) : null;
    }

    /**
     * The loop sets the flag on the first row, so the result is true when at least one link row
     * exists for the pair.
     */
    public synchronized boolean isRegisteredInClinic(int clinicId, int patientId){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {
                "patient_id"
        };
        Cursor c = db.query("CLINIC_PATIENT", columns, "clinic_id=? AND patient_id=?", new String[]{String.valueOf(clinicId), String.valueOf(patientId)}, null, null, null);
        boolean isRegistered = false;
        while (c.moveToNext()) {
            isRegistered = true;
        }
        c.close();
        return isRegistered;
    }

    /**
     * Clears last_selected on every patient, then sets it on patientId. Each step is a separate
     * update outside a transaction. setUserSelection logs its own failures, and the results of the
     * clearing calls are not checked. If no row ends up marked, getCurrentUser falls back to the
     * main user.
     */
    public boolean SelectUser(int patientId) {
        boolean result = false;
        try {
            List<UserDataModel> patients = ReadPatients();
            for (UserDataModel patient : patients) {
                setUserSelection(patient.PatientId, false);
            }
            result = setUserSelection(patientId, true);
        }catch (Exception e) {
            Log.e("DB", e.toString());
        }
        return result;
    }

    /**
     * true means the update ran without an exception. It does not mean a row with that id exists,
     * because the affected-row count is not checked.
     */
    public boolean setUserSelection(int patientId, boolean isSelected) {
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("last_selected", (isSelected ? 1 : 0));
            SQLiteDatabase db = this.getWritableDatabase();
            db.update("PATIENT", values, "_id= ?", new String[]{patientId + ""});
            result = true;
        }catch (Exception e) {
            Log.e("DB", e.toString());
        }

        return result;
    }

    /**
     * Updates the clinic row, then applies the incoming branches by (branchId, medorgId). A branch
     * already stored is edited and a new one is inserted, and stored branches missing from the
     * incoming list stay. With stored branches 1 and 2 and incoming 2 and 3, branch 2 is updated,
     * 3 is inserted and 1 is kept. Incoming branches must carry medorgId equal to the clinic id to
     * be matched.
     */
    public void EditClinic(MedOrganizationData medOrganizationData){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("allow_access", medOrganizationData.getAllowAccess());
        values.put("name", medOrganizationData.getName());
        values.put("legalName", medOrganizationData.getLegalName());
        values.put("address", medOrganizationData.getLegalAddress());
        values.put("phones", medOrganizationData.getPhones());
        values.put("payment_rules", medOrganizationData.getPaymentRulesLink());
        values.put("payment_return", medOrganizationData.getPaymentReturnRulesLink());
        values.put("person_policy", medOrganizationData.getPersonPolicyLink());
        values.put("privacy_policy", medOrganizationData.getPrivacyPolicyLink());
        values.put("person_agreement", medOrganizationData.getPersonAgreementLink());
        values.put("user_agreement", medOrganizationData.getUserAgreementLink());
        values.put("clinic_documents", medOrganizationData.getClinicDocumentsLink());
        values.put("user_domain", medOrganizationData.getUserDomain());
        values.put("ogrn", medOrganizationData.getOgrn());
        values.put("kpp", medOrganizationData.getKpp());
        values.put("website", medOrganizationData.getWebSiteLink());
        values.put("telegram", medOrganizationData.getTelegram());
        db.update("CLINIC", values, "_id= ?", new String[]{String.valueOf(medOrganizationData.getMedOrgId())});

        List<BranchDataModel> oldBranches = ReadClinicBranches(medOrganizationData.getMedOrgId());
        boolean branchAlreadyExist = false;
        for (BranchDataModel branchModel : medOrganizationData.getBranches()) {
            if (oldBranches != null && !oldBranches.isEmpty()) {
                for (BranchDataModel oldBranch : oldBranches) {
                    if ((oldBranch.branchId == branchModel.branchId)
                            && (oldBranch.medorgId == branchModel.medorgId)) {
                        branchAlreadyExist = true;
                        break;
                    }
                }
            }
            // The flag is reset after each edit, so the next incoming branch starts its search as
            // "not found".
            if (branchAlreadyExist) {
                EditBranch(branchModel);
                branchAlreadyExist = false;
            } else {
                AddBranchToClinic(branchModel, medOrganizationData.getMedOrgId());
            }
        }
    }

    /**
     * The phone column is not updated. phone_confirmed stays 1 only when the incoming model is
     * confirmed and its phone equals the stored one. A stored "A" with an incoming confirmed "B"
     * writes 0. Nothing is written when the patient id is unknown.
     */
    public void EditPatient(UserDataModel patient) {
        UserDataModel oldPatient = ReadPatient(patient.PatientId);
        if (oldPatient == null) { return; }
        ContentValues values = new ContentValues();
        values.put("birthdate", patient.Birthdate);
        values.put("phone_confirmed", patient.isPhoneConfirmed() && oldPatient.Phone.equals(patient.Phone) ? 1 : 0);
        values.put("gender", patient.Gender);
        values.put("name", patient.Name);
        values.put("mName", patient.Patronymic);
        values.put("sName", patient.Surname);
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("PATIENT", values, "_id= ?", new String[]{"" + oldPatient.PatientId});
    }

    /**
     * Writes the same fields as EditPatient but without reading the stored row. phone_confirmed is
     * copied from the model as it is, regardless of any phone change.
     */
    public void updatePatient(int id, UserDataModel model){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("sName", model.Surname);
        values.put("name", model.Name);
        values.put("mName", model.Patronymic);
        values.put("birthdate", model.Birthdate);
        values.put("gender", model.Gender);
        values.put("phone_confirmed", model.isPhoneConfirmed());
        db.update("PATIENT", values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Convenience form that passes no connection, so the three-argument overload opens its own
     * writable database.
     */
    private void AddBranchToClinic(BranchDataModel branch, int clinic_id) {
        AddBranchToClinic(branch, clinic_id, null);
    }

    /**
     * Taking a connection lets AddClinic insert branches inside its own transaction. A failed
     * insert, such as a duplicate (_id, clinic_id) pair, makes insert return -1, and that value is
     * not checked here.
     */
    private void AddBranchToClinic(BranchDataModel branch, int clinic_id, SQLiteDatabase db) {
        if(db == null) { db = this.getWritableDatabase(); }

        ContentValues values = new ContentValues();
        values.put("name", branch.name);
        values.put("address", branch.address);
        values.put("clinic_id", clinic_id);
        values.put("_id", branch.branchId);
        values.put("phone", branch.phone);
        values.put("town", branch.town);
        values.put("description", branch.description);
        values.put("email", branch.email);
        values.put("working_period", branch.working_period);
        values.put("latitude", branch.latitude);
        values.put("longitude", branch.longitude);
        values.put("map_url", branch.yandexMapUrl);

        db.insert("BRANCH", null, values);
    }

    /**
     * _id and clinic_id are written with the same values used in the selection, so they stay
     * unchanged. Every other branch field is overwritten, including with nulls.
     */
    private void EditBranch (BranchDataModel branch) {
        ContentValues values = new ContentValues();
        values.put("town", branch.town);
        values.put("address", branch.address);
        values.put("phone", branch.phone);
        values.put("_id", branch.branchId);
        values.put("clinic_id", branch.medorgId);
        values.put("name", branch.name);
        values.put("description", branch.description);
        values.put("email", branch.email);
        values.put("working_period", branch.working_period);
        values.put("latitude", branch.latitude);
        values.put("longitude", branch.longitude);
        values.put("map_url", branch.yandexMapUrl);

        //Choose which row to update
        String selection = "_id = ? AND clinic_id = ?";
        String[] selectionArgs = { branch.branchId + "", branch.medorgId + "" };

        SQLiteDatabase db = this.getWritableDatabase();
        db.update("BRANCH", values, selection, selectionArgs);
    }

    /**
     * The clinic and its branches are written in one transaction, so an exception anywhere rolls
     * back the clinic together with its branches.
     */
    public void AddClinic(MedOrganizationData medOrganizationData) {
        // The clinic id is written explicitly into CLINIC._id, the rowid. A successful insert
        // therefore returns that same id, and the branches are stored under it.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("allow_access", medOrganizationData.getAllowAccess());
        values.put("_id", medOrganizationData.getMedOrgId());
        values.put("name", medOrganizationData.getName());
        values.put("legalName", medOrganizationData.getLegalName());
        values.put("address", medOrganizationData.getLegalAddress());
        values.put("phones", medOrganizationData.getPhones());
        values.put("payment_rules", medOrganizationData.getPaymentRulesLink());
        values.put("payment_return", medOrganizationData.getPaymentReturnRulesLink());
        values.put("person_policy", medOrganizationData.getPersonPolicyLink());
        values.put("privacy_policy", medOrganizationData.getPrivacyPolicyLink());
        values.put("person_agreement", medOrganizationData.getPersonAgreementLink());
        values.put("user_agreement", medOrganizationData.getUserAgreementLink());
        values.put("clinic_documents", medOrganizationData.getClinicDocumentsLink());
        values.put("user_domain", medOrganizationData.getUserDomain());
        values.put("ogrn", medOrganizationData.getOgrn());
        values.put("kpp", medOrganizationData.getKpp());
        values.put("website", medOrganizationData.getWebSiteLink());
        values.put("telegram", medOrganizationData.getTelegram());

        long newRowId;
        db.beginTransaction();
        try {
            newRowId = db.insert("CLINIC", null, values);
            // A failed clinic insert returns -1, so no branches are added. The transaction is
            // still marked successful, which leaves the database unchanged.
            if (newRowId >= 0) {
                for (BranchDataModel branchDataModel : medOrganizationData.getBranches()) {
                    // newRowId equals the clinic id given above, so clinic 12 gets its branches
                    // with clinic_id 12.
                    AddBranchToClinic(branchDataModel, (int)newRowId, db);
                }
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Only the names, birth date, gender, phone state, phone and role are written. email, inn and
     * the flags take their column defaults. On success the same model is returned with PatientId
     * set to the new row id; on failure the result is null.
     */
    public UserDataModel AddPatient(UserDataModel userData) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("sName", userData.Surname);
        values.put("name", userData.Name);
        values.put("mName", userData.Patronymic);
        values.put("birthdate", userData.Birthdate);
        values.put("gender", userData.Gender);
        values.put("phone_confirmed", userData.isPhoneConfirmed());
        values.put("phone", userData.Phone);
        values.put("role", userData.Role);

        long newRowId = db.insert("PATIENT", null, values);
        if(newRowId == -1) {
            SLogger.i("DB", "Не удалось добавить пользователя (пациента)");
            return null;
        }
        userData.PatientId = Integer.parseInt(newRowId + "");
        SLogger.i("DB", "Добавлен пользователь в систему. "  + userData.toString());
        return userData;
    }

    /**
     * The result is only logged, so the caller cannot tell whether the link row was added. A 0 row
     * id is treated as a failure, like -1.
     */
    public void AddPatientInClinic(int patient_id, int clinic_id, String barcode, boolean foreign) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("clinic_id", clinic_id);
        values.put("patient_id", patient_id);
        values.put("barcode", barcode);

        long newRowId = db.insert("CLINIC_PATIENT", null, values);
        if (newRowId == -1 || newRowId == 0) {
            SLogger.i("DB", "Не удалось добавить пользователя (пациента) к клинике");
            return;
        }
        SLogger.i("DB", "Добавлена запись в БД о авторизации пользователя в клинике (" + newRowId + ")" +
                "Id пациента: " + patient_id  + " Id клиники: " + clinic_id);
    }

    /**
     * Finds a patient by exact phone match and returns the first match or null. Only
     * userData.Phone is used from the model.
     */
    public UserDataModel FindPatient(UserDataModel userData) {
        return ReadPatient("phone=? ", new String[]{userData.Phone});
    }

    /**
     * true only when exactly one PATIENT row had its role changed.
     */
    public synchronized boolean setPatientRole(int id, int role){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("role", role);
        int count = db.update("PATIENT", values, "_id=?", new String[]{String.valueOf(id)});
        return count == 1;
    }

    /**
     * Returns the new row id. It returns 0 for a null notification and -1 when the insert fails.
     * clinic_id is written only when above 0, and the column is NOT NULL without a default, so a
     * notification without a clinic is rejected by the insert.
     */
    public synchronized long AddNotification(NotificationApp notification) {
        if (notification == null) { return 0; }
        // A notification already marked shown is never stored as needing a push. Shown with push
        // requested gives 0; not shown with push requested gives 1.
        int isNeedPush = (!notification.isShown && notification.isNeedPush) ? 1:0;
        int isShown = notification.isShown ? 1:0;
        int isImageExist = notification.isImageExist ? 1:0;

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        if (notification.clinicId > 0) {
            values.put("clinic_id", notification.clinicId);
        }
        values.put("title", notification.title);
        values.put("content", notification.content);
        values.put("date_start", notification.dateStart);
        values.put("date_end", notification.dateEnd);
        values.put("is_need_push", isNeedPush );
        values.put("is_shown", isShown );
        values.put("image_exists", isImageExist );
        values.put("notification_type", notification.type.toString());
        values.put("object_type", notification.objectType);
        values.put("object_id", notification.objectId);
        values.put("user_barcode", notification.userBarcode);
        values.put("allowRecord", notification.allowRecord);
        values.put("recordObjectType", notification.recordObjectType);
        values.put("recordObjectID", notification.recordObjectID);

        // memorandum and remote_id are written only when present. Otherwise they stay NULL, which
        // keeps a 0 or missing remote id from matching the remote_id lookups.
        if (notification.memorandumValue != null) {
            values.put("memorandum", notification.memorandumValue);
        }
        if (notification.remoteMessageId > 0) {
            values.put("remote_id", notification.remoteMessageId);
        }

        long newRowId;
        newRowId = db.insert("NOTIFICATION", null, values);
        if (newRowId == -1 || newRowId == 0) {
            SLogger.i("DB", "Не удалось добавить уведомление");
        } else {
            SLogger.i("DB", "Добавлена запись в БД о новом уведомлении (" + newRowId + ")");
        }

        return newRowId;
    }

    /**
     * Counts rows with is_shown=0 across all clinics and patients. count() yields a single row, so
     * the result is 0 when nothing is unread.
     */
    public synchronized int getUnreadNotificationsCount(){
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {
                "count(_id)"
        };
        String selection = "is_shown=?";
        String[] selectionArgs = {
                "0"
        };
        int count = 0;
        Cursor c = db.query("NOTIFICATION", columns, selection, selectionArgs, null, null, null);
        while(c.moveToNext()) {
            count = c.getInt(0);
        }
        c.close();
        return count;
    }

    /**
     * Returns the ids from messageIDs that have no NOTIFICATION row with that remote_id yet. With
     * input [5, 7, 9] and a stored remote_id 7, the result is [5, 9]. A null or empty input gives
     * an empty list.
     */
    public synchronized List<Integer> NotAddedRemoteMessageIDs(List<Integer> messageIDs) {
        if (messageIDs == null || messageIDs.size() == 0 ) { return new ArrayList<> (); }
        List<Integer> result = new ArrayList<>(messageIDs);
        String[] columns = {
                "_id",
                "remote_id"
        };
        SQLiteDatabase db = this.getReadableDatabase();
        for (Integer messageId : messageIDs) {
            String selection = "remote_id=?";
            String[] selectionArgs = {
                    ""+messageId
            };
            Cursor c = db.query("NOTIFICATION", columns, selection, selectionArgs, null, null, null);
            while(c.moveToNext()) {
                int storedMessageId = c.getInt(1);
                if (result.contains(storedMessageId)) {
                    // The Integer cast selects remove(Object) rather than remove(int index), so
                    // the value is removed, not the element at that position. Each matching stored
                    // row removes one occurrence. Input [7, 7] with one stored 7 gives an empty
                    // list, because both iterations find that row.
                    result.remove((Integer)storedMessageId);
                }
            }
            c.close();
        }
        return result;
    }

    /**
     * Finds the first row with this object_id and then loads it in full through ReadNotification.
     * It returns null when nothing matches.
     */
    public synchronized NotificationApp getNotificationByObjectId(String object_id) {
        NotificationApp result = null;

        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {
                "_id"
        };
        String selection = "object_id=?";
        String[] selectionArgs = {
                object_id
        };
        int db_id = -1;
        Cursor c = db.query("NOTIFICATION", columns, selection, selectionArgs, null, null, null);
        if (c.moveToNext()) {
            db_id = c.getInt(0);
        }
        c.close();
        if(db_id > 0){
            result = ReadNotification(db_id);
        }
        return result;
    }

    /**
     * Unlike ReadNotification, it leaves out image_exists and image, so those fields keep their
     * defaults in the returned models. Several rows may share a remote_id, and all of them are
     * returned.
     */
    public synchronized List<NotificationApp> ReadNotificationsAtRemoteMessageId(int remote_id) {
        List<NotificationApp> result = new ArrayList<>();
        String[] columns = {
                "_id",
                "clinic_id",
                "date_start",
                "date_end",
                "title",
                "content",
                "notification_type",
                "is_need_push",
                "is_shown",
                "memorandum",
                "remote_id",
                "object_type",
                "object_id",
                "user_barcode",
                "allowRecord",
                "recordObjectType",
                "recordObjectID"
        };
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = "remote_id=?";
        String[] selectionArgs = {
                remote_id+""
        };
        Cursor cur = db.query("NOTIFICATION", columns, selection, selectionArgs, null, null, null);
        while(cur.moveToNext()) {
            NotificationApp notification = new NotificationApp();


            int id = cur.getInt(0);
            int clinicId = cur.getInt(1);
            String dateStart = cur.getString(2);
            String dateEnd = cur.getString(3);
            String title = cur.getString(4);
            String content = cur.getString(5);
            String typeValue = cur.getString(6);
            int isNeedPushValue = cur.getInt(7);
            int isShownValue = cur.getInt(8);
            String memorandumValue = cur.getString(9);
            int remoteId = cur.getInt(10);
            int objectType = cur.getInt(11);
            String objectId = cur.getString(12);
            String userBarcode = cur.getString(13);
            int allowRecord = cur.getInt(14);
            int recordObjectType = cur.getInt(15);
            int recordObjectID = cur.getInt(16);

            notification.notificationId = id;
            notification.clinicId = clinicId;
            notification.dateStart = dateStart;
            notification.dateEnd = dateEnd;
            notification.title = title;
            notification.content = content;
            notification.type = NotificationType.valueOf(typeValue);
            notification.isNeedPush = isNeedPushValue > 0;
            notification.isShown = isShownValue > 0;
            notification.memorandumValue = memorandumValue;
            notification.remoteMessageId = remoteId;
            notification.objectType = objectType;
            notification.objectId = objectId;
            notification.userBarcode = userBarcode;
            notification.allowRecord = allowRecord > 0;
            notification.recordObjectType = recordObjectType;
            notification.recordObjectID = recordObjectID;
            result.add(notification);
        }
        cur.close();
        return result;
    }

    /**
     * Returns a new, empty NotificationApp when the id is unknown, never null. _id is the primary
     * key, so the loop sets the fields at most once.
     */
    public synchronized NotificationApp ReadNotification(int _id) {
        String[] columns = {
                "_id",
                "clinic_id",
                "date_start",
                "date_end",
                "title",
                "content",
                "notification_type",
                "is_need_push",
                "is_shown",
                "memorandum",
                "remote_id",
                "image_exists",
                "image",
                "object_type",
                "object_id",
                "user_barcode",
                "allowRecord",
                "recordObjectType",
                "recordObjectID"
        };
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = "_id=?";
        String[] selectionArgs = {
                _id+""
        };
        Cursor cur = db.query("NOTIFICATION", columns, selection, selectionArgs, null, null, null);
        NotificationApp notification = new NotificationApp();
        while(cur.moveToNext()) {


            int id = cur.getInt(0);
            int clinicId = cur.getInt(1);
            String dateStart = cur.getString(2);
            String dateEnd = cur.getString(3);
            String title = cur.getString(4);
            String content = cur.getString(5);
            String typeValue = cur.getString(6);
            int isNeedPushValue = cur.getInt(7);
            int isShownValue = cur.getInt(8);
            String memorandumValue = cur.getString(9);
            int remoteId = cur.getInt(10);
            int imageExist = cur.getInt(11);
            String imageString = cur.getString(12);
            int objectType = cur.getInt(13);
            String objectId = cur.getString(14);
            String userBarcode = cur.getString(15);
            int allowRecord = cur.getInt(16);
            int recordObjectType = cur.getInt(17);
            int recordObjectID = cur.getInt(18);

            notification.notificationId = id;
            notification.clinicId = clinicId;
            notification.dateStart = dateStart;
            notification.dateEnd = dateEnd;
            notification.title = title;
            notification.content = content;
            notification.type = NotificationType.valueOf(typeValue);
            notification.isNeedPush = isNeedPushValue > 0;
            notification.isShown = isShownValue > 0;
            notification.memorandumValue = memorandumValue;
            notification.remoteMessageId = remoteId;
            notification.image = imageString;
            notification.isImageExist = imageExist != 0;
            notification.objectType = objectType;
            notification.objectId = objectId;
            notification.userBarcode = userBarcode;
            notification.allowRecord = allowRecord > 0;
            notification.recordObjectType = recordObjectType;
            notification.recordObjectID = recordObjectID;

        }
        cur.close();
        return notification;
    }

    public synchronized void DeleteNotification(int notification_id) {
        SLogger.i("DB", "DeleteNotification(notificationId = " + notification_id + "). ");
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("NOTIFICATION", "_id = ?", new String[]{"" + notification_id});
    }

    /**
     * A failure to open the database is logged and gives an empty list. Errors from the query
     * itself are not caught. image is not read here, only the image_exists flag.
     */
    public synchronized List<NotificationApp> ReadAllNotifications() {
        List<NotificationApp> result = new ArrayList<>();
        String[] columns = {
                "_id",
                "clinic_id",
                "date_start",
                "date_end",
                "title",
                "content",
                "notification_type",
                "is_need_push",
                "is_shown",
                "memorandum",
                "remote_id",
                "object_type",
                "object_id",
                "user_barcode",
                "allowRecord",
                "recordObjectType",
                "recordObjectID",
                "image_exists"
        };

        SQLiteDatabase db = null;
        try {
            db = this.getReadableDatabase();
        } catch (Exception e) {
            SLogger.e("DB", e.getMessage());
            return new ArrayList<> ();
        }
            Cursor cur = db.query("NOTIFICATION", columns, null, null, null, null, null);
            while (cur.moveToNext()) {
                NotificationApp notification = new NotificationApp();

                int id = cur.getInt(0);
                int clinicId = cur.getInt(1);
                String dateStart = cur.getString(2);
                String dateEnd = cur.getString(3);
                String title = cur.getString(4);
                String content = cur.getString(5);
                String typeValue = cur.getString(6);
                int isNeedPushValue = cur.getInt(7);
                int isShownValue = cur.getInt(8);
                String memorandumValue = cur.getString(9);
                int remoteId = cur.getInt(10);
                int objectType = cur.getInt(11);
                String objectId  = cur.getString(12);
                String userBarcode = cur.getString(13);
                int allowRecord = cur.getInt(14);
                int recordObjectType = cur.getInt(15);
                int recordObjectID = cur.getInt(16);
                int isImageExit = cur.getInt(17);

                notification.notificationId = id;
                notification.clinicId = clinicId;
                notification.dateStart = dateStart;
                notification.dateEnd = dateEnd;
                notification.title = title;
                notification.content = content;
                notification.type = NotificationType.valueOf(typeValue);
                notification.isNeedPush = isNeedPushValue > 0;
                notification.isShown = isShownValue > 0;
                notification.isImageExist = isImageExit > 0;
                notification.memorandumValue = memorandumValue;
                notification.remoteMessageId = remoteId;
                notification.objectType = objectType;
                notification.objectId = objectId;
                notification.userBarcode = userBarcode;
                notification.allowRecord = allowRecord > 0;
                notification.recordObjectType = recordObjectType;
                notification.recordObjectID = recordObjectID;
                result.add(notification);
            }
            cur.close();
            return result;
    }

    /**
     * Назначение оповещению признака "прочитано" (is_shown)
     * @param offMessageID - глобальный ID оповещения на сервере
     */
    public synchronized void setNotificationIsShownByRemoteId(int offMessageID, boolean status) {
        // Updates every row carrying this remote_id, since the column is not unique.
        ContentValues values = new ContentValues();
        values.put("is_shown", status ? 1:0);
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("NOTIFICATION", values, "remote_id= ?", new String[]{""+offMessageID});
    }

    /**
     * Назначение оповещению признака "прочитано" (is_shown)
     * @param notificationId - локальный ID оповещения
     */
    public synchronized void EditNotificationIsShown(int notificationId, boolean status)  {
        // Selects by the local _id, so at most one row changes.
        ContentValues values = new ContentValues();
        values.put("is_shown", status ? 1:0);
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("NOTIFICATION", values, "_id= ?", new String[]{notificationId+""});
    }

    /**
     * A null memorandum clears the stored text.
     */
    public synchronized void EditNotificationMemorandum(int notificationId, String memorandum)  {
        ContentValues values = new ContentValues();
        values.put("memorandum", memorandum);
        this.getWritableDatabase().update("NOTIFICATION", values, "_id= ?", new String[]{notificationId+""});
    }

    public synchronized void EditNotificationIsNeedPush(int notificationId, boolean status)  {
        ContentValues values = new ContentValues();
        values.put("is_need_push", status ? 1:0);
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("NOTIFICATION", values, "_id= ?", new String[]{notificationId+""});
    }

    /**
     * Both flags become true only for a stored value of exactly 1. A value of 2 reads as false,
     * unlike the readers elsewhere in this class that test above 0.
     */
    public synchronized List<AuthenticationDataModel> ReadAllAuthenticationData() {
        List<AuthenticationDataModel> result = new ArrayList<>();
        String[] columns = {
                "_id",
                "clinic_id",
                "patient_id",
                "date_time",
                "is_finished",
                "is_success",
                "source",
                "action_guid",
                "patient_phone",
                "message"
        };
        SQLiteDatabase db = this.getReadableDatabase();
            Cursor cur = db.query("AUTHENTICATION_INFORMATION", columns, null, null, null, null, null);
            while (cur.moveToNext()) {
                AuthenticationDataModel data = new AuthenticationDataModel();

                int id = cur.getInt(0);
                int clinic_id = cur.getInt(1);
                int patient_id = cur.getInt(2);
                String datetime = cur.getString(3);
                int isFinishedValue = cur.getInt(4);
                int isSuccessValue = cur.getInt(5);
                String source = cur.getString(6);
                String guid = cur.getString(7);
                String patient_phone = cur.getString(8);
                String message = cur.getString(9);

                data.id = id;
                data.clinicId = clinic_id;
                data.patientId = patient_id;
                data.datetime = datetime;
                data.actionGUID = guid;
                if (isFinishedValue == 1) { data.isFinished = true; } else { data.isFinished = false; }
                if (isSuccessValue == 1) { data.isSuccess = true; } else { data.isSuccess = false; }
                data.source = source;
                data.phone = patient_phone;
                data.message = message;
                result.add(data);
            }
            cur.close();
            return result;
    }

    /**
     * Добавление записи об авторизации пользователя в клинике
     */
    public synchronized void AddAuthenticationInformation(String source, int patient_id, int clinic_id,
                                                          String patientPhone, boolean is_finished,
                                                          boolean is_success, String requestId, String message){
        // Если запись успешно авторизована, то удаляем из бд все другие записи для этого пользователя
        if (is_success) {
            // Runs as its own delete before the insert below. The two steps are not one
            // transaction, so an insert that fails after it leaves the pair with no rows.
            DeleteAuthenticationInformation(clinic_id, patient_id);
        }

        // A failure to open the writable database is logged and ends the call without inserting.
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
        }catch (Exception e) {
            Log.e("DB", e.toString());
            return;
        }
            DateTimeHelper datetime = new DateTimeHelper();
            ContentValues values = new ContentValues();
            // Both ids are written only when both are above 0. Otherwise the NOT NULL columns are
            // left out and the insert fails. Clinic 3 with patient 0 writes neither id, the insert
            // returns -1 and the failure is logged.
            if (clinic_id > 0 && patient_id>0) {
                values.put("clinic_id", clinic_id);
                values.put("patient_id", patient_id);
            }
            values.put("source", source);
            values.put("patient_phone", patientPhone);
            // date_time is the text form of a DateTimeHelper created at this moment.
            values.put("date_time", datetime.toString());
            values.put("is_finished", (is_finished ? 1 : 0));
            values.put("is_success", (is_success ? 1 : 0));
            values.put("action_guid", requestId);
            values.put("message", message);

            long newRowId = db.insert("AUTHENTICATION_INFORMATION", null, values);
            if (newRowId == -1 || newRowId == 0) {
                SLogger.i("DB", "Не удалось добавить AUTHENTICATION_INFORMATION");
                return;
            }
            SLogger.i("DB", "Добавлена запись в БД AUTHENTICATION_INFORMATION (" + newRowId + ") " + requestId);
    }

    /**
     * Updates every sign-in row for the clinic and patient pair, not just the latest. An empty
     * message is logged as an error but still written.
     */
    public synchronized void EditAuthenticationInformationAt(int clinic_id, int patient_id, boolean is_finished,
                                                  boolean is_success, String message){
        ContentValues values = new ContentValues();
        values.put("is_finished", (is_finished ? 1 : 0));
        values.put("is_success", (is_success ? 1 : 0));
        values.put("message", message);
        if (TextUtils.isEmpty(message)) {
            Log.e(TAG, "Принудительное сохранение пустого сообщения при редактировании информации об авторизации");
        }
        SQLiteDatabase db = this.getWritableDatabase();

        int updRows = db.update("AUTHENTICATION_INFORMATION", values, "clinic_id= ? AND patient_id = ?",
                new String[]{"" + clinic_id, ""+patient_id});

        SLogger.i("DB", "EditAuthenticationInformationAt(clinicId = " + clinic_id + ", patientId = " + patient_id + "). " +
                "isFinished = " + is_finished + " Сообщение: " + message + "  Изменено строк:" + updRows);
    }

    /**
     * Removes every sign-in row for the clinic and patient pair.
     */
    public synchronized void DeleteAuthenticationInformation(int clinic_id,int patient_id  ){
        SLogger.i("DB", "DeleteAuthenticationInformation(clinicId = " + clinic_id + ", patientId = " + patient_id + "). ");
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("AUTHENTICATION_INFORMATION", "clinic_id= ? AND patient_id = ?", new String[]{"" + clinic_id, ""+patient_id});
    }

    /**
     * Deletes the PATIENT row only. This method does not delete rows in other tables that hold the
     * same patient id.
     */
    public synchronized void DeletePatientData(int patient_id){
        SLogger.i("DB", "DeletePatientData(patientId = " + patient_id + "). ");
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("PATIENT", "_id = ?", new String[]{"" + patient_id});
    }

    /**
     * Same column mapping as ReadAllAuthenticationData, limited to one clinic and patient pair.
     * The number of rows found is logged.
     */
    public synchronized List<AuthenticationDataModel> ReadAuthenticationInformationAt(int clinic_id, int patient_id) {
        List<AuthenticationDataModel> result = new ArrayList<>();
        String[] columns = {
                "_id",
                "clinic_id",
                "patient_id",
                "date_time",
                "is_finished",
                "is_success",
                "source",
                "action_guid",
                "patient_phone",
                "message"
        };
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.query("AUTHENTICATION_INFORMATION", columns, "clinic_id=? AND patient_id =? ",
                new String[] {"" + clinic_id, ""+patient_id}, null, null, null);
        while (cur.moveToNext()) {
            AuthenticationDataModel data = new AuthenticationDataModel();

            int id = cur.getInt(0);
            int clinic_id_local = cur.getInt(1);
            int patient_id_local = cur.getInt(2);
            String datetime = cur.getString(3);
            int isFinishedValue = cur.getInt(4);
            int isSuccessValue = cur.getInt(5);
            String  source = cur.getString(6);
            String guid = cur.getString(7);
            String patient_phone = cur.getString(8);
            String message = cur.getString(9);

            data.id = id;
            data.clinicId = clinic_id_local;
            data.patientId = patient_id_local;
            data.datetime = datetime;
            data.actionGUID = guid;
            if (isFinishedValue == 1) { data.isFinished = true; } else { data.isFinished = false; }
            if (isSuccessValue == 1) { data.isSuccess = true; } else { data.isSuccess = false; }
            data.source = source;
            data.phone = patient_phone;
            data.message = message;
            result.add(data);
        }
        cur.close();
        SLogger.i("DB", "ReadAuthenticationInformationAt(clinicId = " + clinic_id + ", patientId = " + patient_id + "). Size = " + result.size());
        return result;
    }

    /**
     * Loads only the three name parts of the first worker with this remote_id. workerId is set to
     * that remote id, and all other fields keep their defaults. It returns null when there is no
     * match.
     */
    public synchronized WorkerDataModel getWorkerFIO(int remoteId) {
        SQLiteDatabase db = this.getReadableDatabase();
        String[] columns = {
                "name", "surname", "patronimic"
        };

        String selection = "remote_id = ?";
        Cursor c = db.query("WORKER", columns, selection, new String[] {String.valueOf(remoteId)}, null, null, null);
        WorkerDataModel res = null;
        if (c.moveToNext()) {
            res = new WorkerDataModel();
            res.workerId = remoteId;
            res.name = c.getString(0);
            res.surname = c.getString(1);
            res.patronimic = c.getString(2);
        }
        c.close();
        return res;
    }

    /**
     * Holds the instance monitor and __lock together. photo is written only when present, so the
     * column stays NULL otherwise. remote_id comes from workerId, and nothing stops a second row
     * with the same remote_id; getWorkerHashSet returns the remote ids already stored.
     */
    public synchronized long addWorker(WorkerDataModel worker) {
        synchronized (__lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("clinic_id", worker.medorgId);
            values.put("surname", worker.surname);
            values.put("name", worker.name);
            values.put("patronimic", worker.patronimic);
            if (worker.photo != null){
                values.put("photo", worker.photo);
            }
            values.put("description", worker.description);
            values.put("specialization", worker.specialization);
            values.put("qualification", worker.qualification);
            values.put("services", worker.services);
            values.put("work_with", worker.workWith);
            values.put("work_with_pediatrician_from", worker.workWithPediatricianFrom);
            values.put("work_with_pediatrician_to", worker.workWithPediatricianTo);
            values.put("is_work_with_adult", worker.workWithAdult);
            values.put("is_work_with_pediatrician", worker.workWithPediatrician);
            values.put("remote_id", worker.workerId);
            values.put("record_prepaid_only", worker.recordPrepaidOnly);
            values.put("deny_record_canel", worker.denyRecordCancel);
            values.put("post_name", worker.postName);
            values.put("post_type", worker.postType);
            values.put("experience", worker.experience);

            long newRowId = db.insert("WORKER", null, values);
            if (newRowId == -1 || newRowId == 0) {
                SLogger.i("DB", "Не удалось добавить врача");
            } else {
                SLogger.i("DB", "Добавлена запись в БД о враче (" + newRowId + ")");
            }
            return newRowId;
        }
    }

    /**
     * Selects by remote_id, so every row with that server id is updated and remote_id itself is
     * left unchanged. A null photo leaves the stored photo as it is.
     */
    public synchronized void editWorker(WorkerDataModel worker) {
        if (worker == null) { return; }
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("clinic_id", worker.medorgId);
        values.put("surname", worker.surname);
        values.put("name", worker.name);
        values.put("patronimic", worker.patronimic);
        if (worker.photo != null){
            values.put("photo", worker.photo);
        }
        values.put("description", worker.description);
        values.put("specialization", worker.specialization);
        values.put("qualification", worker.qualification);
        values.put("services", worker.services);
        values.put("work_with", worker.workWith);
        values.put("work_with_pediatrician_from", worker.workWithPediatricianFrom);
        values.put("work_with_pediatrician_to", worker.workWithPediatricianTo);
        values.put("is_work_with_adult", worker.workWithAdult);
        values.put("is_work_with_pediatrician", worker.workWithPediatrician);
        values.put("record_prepaid_only", worker.recordPrepaidOnly);
        values.put("deny_record_canel", worker.denyRecordCancel);
        values.put("post_name", worker.postName);
        values.put("post_type", worker.postType);
        values.put("experience", worker.experience);

        db.update("WORKER", values, "remote_id= ?", new String[] {String.valueOf(worker.workerId)});
    }

    /**
     * Reads columns 0 to 20 by index, so the cursor must start with DBContract.WORKER.COLUMNS in
     * that order. It runs two more queries for each worker, one for linked doctors and one for
     * branches, both keyed by the remote id. Reading N workers therefore costs 2N extra queries.
     */
    private WorkerDataModel readWorker(Cursor c) {
        int _id = c.getInt(0);
        int clinicId = c.getInt(1);
        String surname = c.getString(2);
        String name = c.getString(3);
        String patronimic = c.getString(4);
        String photo = c.getString(5);
        String description = c.getString(6);
        String specialization = c.getString(7);
        String qualification = c.getString(8);
        String services = c.getString(9);
        String workWith = c.getString(10);
        String workWithPediatricianFrom = c.getString(11);
        String workWithPediatricianTo = c.getString(12);
        int workWithAdult = c.getInt(13);
        int workWithPediatric = c.getInt(14);
        int remoteId = c.getInt(15);
        int recordPrepaidOnly = c.getInt(16);
        int denyRecordCanel = c.getInt(17);
        String postName = c.getString(18);
        int postType = c.getInt(19);
        String experience = c.getString(20);

        WorkerDataModel _worker = new WorkerDataModel();
        _worker.id = _id;
        _worker.medorgId = clinicId;
        _worker.surname = surname;
        _worker.name = name;
        _worker.patronimic = patronimic;
        _worker.photo = photo;
        _worker.description = description;
        _worker.specialization = specialization;
        _worker.qualification = qualification;
        _worker.services = services;
        _worker.workWith = workWith;
        _worker.workWithPediatricianFrom = workWithPediatricianFrom;
        _worker.workWithPediatricianTo = workWithPediatricianTo;
        _worker.workWithAdult = workWithAdult > 0;
        _worker.workWithPediatrician = workWithPediatric > 0;
        _worker.workerId = remoteId;
        _worker.doctors = getWorkerDoctor(_worker.workerId);
        _worker.branchIDs = getWorkerBranch(_worker.workerId);
        _worker.recordPrepaidOnly = recordPrepaidOnly > 0;
        _worker.denyRecordCancel = denyRecordCanel > 0;
        _worker.postName = postName;
        _worker.postType = postType;
        _worker.experience = experience;

        return _worker;
    }

    /**
     * Returns the first worker with this remote id, fully loaded with doctors and branches, or
     * null when none matches.
     */
    public synchronized WorkerDataModel getWorker(int workerId) {
        SQLiteDatabase db = getReadableDatabase();
        WorkerDataModel worker = null;
        String selection = "remote_id = ?";
        Cursor c = db.query("WORKER", DBContract.WORKER.COLUMNS, selection,
                new String[] {String.valueOf(workerId)}, null,null, null);
        if (c.moveToNext()) {
            worker = readWorker(c);
        }
        c.close();
        return worker;
    }

    /**
     * All workers sorted by surname, each loaded through readWorker with its doctor and branch
     * lists.
     */
    public synchronized ArrayList<WorkerDataModel> getWorkers(){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("WORKER", DBContract.WORKER.COLUMNS, null, null, null,null, "surname");
        ArrayList<WorkerDataModel> workers = new ArrayList<>();
        while (c.moveToNext()) { workers.add(readWorker(c)); }
        c.close();
        return workers;
    }

    /**
     * Returns the set of remote ids present in WORKER, with duplicates collapsed.
     */
    public synchronized HashSet<Integer> getWorkerHashSet(){
        HashSet<Integer> remoteIds = new HashSet<>();
        SQLiteDatabase db = getReadableDatabase();
        String[] columns = {
                "remote_id"
        };
        Cursor c = db.query("WORKER", columns, null, null, null,null, null);
        while (c.moveToNext()) {remoteIds.add(c.getInt(0));}
        c.close();
        return remoteIds;
    }

    /**
     * Deletes the WORKER rows with this remote id. WORKER_BRANCH and WORKER_DOCTOR links are
     * removed separately through removeWorkerBranch and removeWorkerDoctor.
     */
    public synchronized void removeWorker(int remoteId){
        SLogger.i("DB", "DeleteNotification(notificationId = " + remoteId + "). ");
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("WORKER", "remote_id = ?", new String[]{"" + remoteId});
        Log.d("DB", "remove worker " + remoteId);
    }

    /**
     * Deletes every doctor link of the worker, selected by worker_id, which holds the remote id.
     */
    public synchronized void removeWorkerDoctor(int workerId){
        SLogger.i("DB", "DeleteNotification(notificationId = " + workerId + "). ");
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("WORKER_DOCTOR", "worker_id = ?", new String[]{"" + workerId});
    }

    /**
     * Добавляет связь между врачом и отделением
     * @param idBranch Id отделения
     * @param idWorker Id работника
     * Возвращает Id добавленной связи
     */
    public synchronized long addWorkerBranch(int idWorker, int idBranch){

        // Returns -1 without writing when the link already exists. The check runs before __lock is
        // taken, so two helper instances can both pass it. In that case the composite primary key
        // rejects the second insert, and it also returns -1.
        if (findWorkerBranch(idWorker, idBranch)) { return -1; }

        synchronized (__lock) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("worker_id", idWorker);
            contentValues.put("branch_id", idBranch);
            return db.insert("WORKER_BRANCH", null, contentValues);
        }
    }

    /**
     * Удаляет все связи работника с отделениями
     * @param idWorker Id работника
     */
    public synchronized void removeWorkerBranch(int idWorker){
        // Deletes every branch link for the worker, under __lock.
        synchronized (__lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("WORKER_BRANCH", "worker_id = ?", new String[]{"" + idWorker});
        }
    }

    /**
     * Удаляет связь между врачом и отделением
     * @param idWorker Id работника
     * @param idBranch Id отделения
     */
    public synchronized void removeWorkerBranch(int idWorker, int idBranch){
        // Deletes only the one link for this worker and branch pair.
        synchronized (__lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            String where = "worker_id = ? AND branch_id = ?";
            db.delete("WORKER_BRANCH", where, new String[]{"" + idWorker, "" + idBranch});
        }
    }

    /**
     * Selects every column but only tests whether a first row exists.
     */
    public synchronized boolean findWorkerBranch(int idWorker, int idBranch){
        SQLiteDatabase db = this.getReadableDatabase();
        synchronized (__lock) {
            Cursor c = db.query("WORKER_BRANCH", null, "branch_id=? AND worker_id=?", new String[]{"" + idBranch, "" + idWorker},
                    null, null, null);
            if (c.moveToNext()) {
                c.close();
                return true;
            }
            c.close();
            return false;
        }
    }

    /**
     * Joins WORKER.remote_id to the link's worker_id. branch_id is appended after
     * DBContract.WORKER.COLUMNS, so the positions readWorker reads from 0 to 20 are unchanged.
     */
    public synchronized List<WorkerDataModel> getWorkerBranchForBranch(int branch_id){
        SQLiteDatabase db = getReadableDatabase();
        String tables = "WORKER INNER JOIN WORKER_BRANCH ON remote_id = worker_id";
        String [] columns = ArrayUtils.concat(DBContract.WORKER.COLUMNS, new String []{"branch_id"});

        String selection = "branch_id=? ";
        Cursor c = db.query(tables, columns, selection, new String[]{""+branch_id}, null, null, "surname");
        List<WorkerDataModel> res = new ArrayList<>();
        while (c.moveToNext()) {
            WorkerDataModel worker = readWorker(c);
            res.add(worker);
        }
        c.close();
        return res;
    }

    /**
     * Returns the branch ids linked to a worker remote id. The list is empty when there are none.
     */
    public synchronized List<Integer> getWorkerBranch(int workerId){
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("WORKER_BRANCH", new String[]{"branch_id"},
                "worker_id=? ", new String[]{String.valueOf(workerId)},
                null, null, null);
        List<Integer> res = new ArrayList<>();
        while (c.moveToNext()) {
            res.add(c.getInt(0));
        }
        c.close();
        return res;
    }

    /**
     * No existence check. A duplicate worker and doctor pair is rejected by the composite key, and
     * the insert returns -1.
     */
    public synchronized long addWorkerDoctor(int idWorker, int idDoctor){
        synchronized (__lock) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("worker_id", idWorker);
            contentValues.put("doctor_id", idDoctor);

            long newRowId = db.insert("WORKER_DOCTOR", null, contentValues);
            if (newRowId == -1 || newRowId == 0) {
                Log.d("WorkerRepository", "Не удалось добавить врача");
            } else {
                Log.d("WorkerRepository", "Добавлена запись в БД о враче (" + newRowId + ")");
            }
            return newRowId;
        }
    }

    /**
     * The doctor id is read from the link column doctor_id, which equals DOCTOR._id through the
     * join condition. The name and record flag come from DOCTOR.
     */
    public synchronized List<DoctorModel> getWorkerDoctor(int workerId){
        synchronized (__lock) {
            List<DoctorModel> result = new ArrayList<>();
            String tables = "WORKER_DOCTOR INNER JOIN DOCTOR ON doctor_id = DOCTOR._id";
            String[] columns = {
                    "worker_id", "doctor_id", "_id", "name", "record_without_time"
            };
            String selection = "worker_id=? ";
            SQLiteDatabase db = this.getReadableDatabase();

            Cursor c = db.query(tables, columns, selection, new String[]{"" + workerId}, null, null, null);
            while (c.moveToNext()) {
                int docId = c.getInt(1);
                String name = c.getString(3);
                boolean record_without_time = c.getInt(4) > 0;

                result.add(new DoctorModel(docId, name, record_without_time));
            }
            c.close();
            return result;
        }
    }

    /**
     * Returns -1 when a doctor with this id is already stored. Otherwise it inserts with the given
     * id as _id and returns that row id, or -1 on failure.
     */
    public synchronized long addDoctor(DoctorModel doctor){
        if (findDoctor(doctor.id) != null) { return -1; }

        synchronized (__lock) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("_id", doctor.id);
            contentValues.put("name", doctor.name);
            contentValues.put("record_without_time", doctor.recordWithoutTime);

            long newRowId = db.insert("DOCTOR", null, contentValues);

            if (newRowId == -1 || newRowId == 0) {
                SLogger.i("DB", "Не удалось добавить doctor");
            } else {
                SLogger.i("DB", "Добавлена запись в БД о doctor (" + newRowId + ")");
            }
            return newRowId;
        }
    }

    /**
     * Updates the name and record flag of the doctor with this id. The id itself does not change.
     */
    public synchronized void updateDoctor(DoctorModel doctor){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("name", doctor.name);
        contentValues.put("record_without_time", doctor.recordWithoutTime);

        db.update("DOCTOR", contentValues, "_id=?",
                new String[]{String.valueOf(doctor.id)});
    }

    /**
     * Привязка врача к отделению
     * @param doctorId ид доктора
     * @param branchId ид отделения
     * @return привязан ли
     */
    public synchronized boolean addDoctorBranch(int doctorId, int branchId){

        // Success is a row id above 0. The table has a composite key and no INTEGER PRIMARY KEY,
        // so SQLite assigns a separate rowid. A duplicate pair fails on the key and gives false.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("doctor_id", doctorId);
        contentValues.put("branch_id", branchId);

        long newRowId = db.insert("DOCTOR_BRANCH", null, contentValues);
        return newRowId > 0;
    }

    /**
     * Отвязка врача от отделения
     * @param doctorId ид доктора
     * @param branchId ид отделения
     * @return отвязан ли
     */
    public synchronized boolean removeDoctorBranch(int doctorId, int branchId){

        // true when at least one link row was deleted, so false means the pair was not linked.
        SQLiteDatabase db = this.getWritableDatabase();

        int delete = db.delete("DOCTOR_BRANCH",
                "branch_id = ? AND doctor_id =? ",
                new String[]{String.valueOf(branchId), String.valueOf(doctorId)});
        return delete > 0;
    }

    /**
     * Вывод врачей отделения (при branchID == 0 — всех врачей)
     * @param branchID id отделения
     * @return возвращает List<DoctorModel>
     */
    public synchronized List<DoctorModel> getBranchDoctors(int branchID){
        // Joins DOCTOR to DOCTOR_BRANCH and returns the doctors linked to the branch, sorted by
        // name. A branch with no links gives an empty list.
        if (branchID == 0) { return getDoctors(); }
        SQLiteDatabase db = this.getReadableDatabase();
        List<DoctorModel> doctors = new ArrayList<>();
        String condition = "DOCTOR_BRANCH.branch_id=? ";

        String columns[] = {
                "DOCTOR._id",
                "name",
                "record_without_time"
        };
        String table = "DOCTOR JOIN DOCTOR_BRANCH ON DOCTOR._id = DOCTOR_BRANCH.doctor_id";

        Cursor cur = db.query(table, columns, condition, new String[]{String.valueOf(branchID)},
                null,null, "name");
        while (cur.moveToNext()) {
            doctors.add(new DoctorModel(cur.getInt(0), cur.getString(1), cur.getInt(2)>0));
        }

        cur.close();
        return doctors;
    }

    /**
     * _id is the primary key, so the list holds at most one doctor. The result is that doctor or
     * null.
     */
    public synchronized DoctorModel findDoctor(int doctorID){
        DoctorModel result;
        synchronized (__lock) {
            List<DoctorModel> doctors = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            String condition = "_id=? ";
            String columns[] = {
                    "_id",
                    "name",
                    "record_without_time"
            };
            Cursor cur = db.query("DOCTOR", columns, condition, new String[]{"" + doctorID},
                    null, null, "name");
            while (cur.moveToNext()) {
                int _id = cur.getInt(0);
                String name = cur.getString(1);
                boolean record_without_time = cur.getInt(2) > 0;

                doctors.add(new DoctorModel(_id, name, record_without_time));
            }
            cur.close();
            result = doctors.size() > 0 ? doctors.get(0) : null;
        }
        return result;
    }

    /**
     * Every stored doctor sorted by name, read under __lock.
     */
    public synchronized List<DoctorModel> getDoctors(){
        synchronized (__lock) {
            List<DoctorModel> heap = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            String columns[] = {
                    "_id",
                    "name",
                    "record_without_time",
            };
            Cursor cur = db.query("DOCTOR", columns, null, null, null,
                    null, "name");
            while (cur.moveToNext()) {
                int _id = cur.getInt(0);
                String name = cur.getString(1);
                boolean record_without_time = cur.getInt(2) > 0;
                heap.add(new DoctorModel(_id, name, record_without_time));
            }
            cur.close();
            return heap;
        }
    }

    /**
     * Same lookup as findDoctor, but without entering __lock. It returns the doctor or null.
     */
    public synchronized DoctorModel getDoctor(int id){
        SQLiteDatabase db = this.getReadableDatabase();

        String columns[] = {
                "_id",
                "name",
                "record_without_time",
        };
        Cursor cur = db.query("DOCTOR", columns,
                "_id=?", new String[]{String.valueOf(id)}, null,
                null, "name");
        DoctorModel doctor = null;
        if (cur.moveToNext()){
            int _id = cur.getInt(0);
            String name = cur.getString(1);
            boolean record_without_time = cur.getInt(2) > 0;
            doctor = new DoctorModel(_id, name, record_without_time) ;
        }
        cur.close();
        return doctor;
    }

    public synchronized void removeWorkerDoctor(int workerId, int doctorId){
        SQLiteDatabase db = this.getWritableDatabase();

        String selection = "worker_id = ? AND doctor_id =? ";
        db.delete("WORKER_DOCTOR", selection, new String[] {String.valueOf(workerId), String.valueOf(doctorId)} );
    }

    /**
     * Deletes only the DOCTOR row. SERVICE rows and link rows naming this doctor are not deleted
     * here.
     */
    public synchronized void removeDoctor(int doctorId) {
        SQLiteDatabase db = this.getWritableDatabase();

        String condition = "_id = ? ";
        db.delete("DOCTOR", condition, new String[] {String.valueOf(doctorId)} );
    }

    /**
     * Deletes by the primary key _ID, so at most one service row goes.
     */
    public synchronized void removeService(int serviceId) {
        SQLiteDatabase db = this.getWritableDatabase();

        String condition = "_ID = ? ";
        db.delete("SERVICE", condition, new String[] { serviceId+"" } );
        SLogger.i("DB", "Удалена запись в БД о сервисе (" + serviceId  + ")");
    }

    /**
     * _ID is taken from the model, so adding an id already stored fails on the primary key and
     * returns -1.
     */
    public synchronized long addService(ServiceModel service) {
        synchronized (__lock) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("_ID", service.id);
            contentValues.put("serv_type_id", service.serv_type_id);
            contentValues.put("doct_id", service.doct_id);
            contentValues.put("serv_grp_id", service.serv_grp_id);
            contentValues.put("name", service.name);
            contentValues.put("code", service.code);
            contentValues.put("description", service.description);
            contentValues.put("duration", service.duration);
            contentValues.put("deadline", service.deadline);
            contentValues.put("NDS", service.nds);
            contentValues.put("PRICE", service.price);
            contentValues.put("day_to_prepare", service.day_to_prepare);
            contentValues.put("message_to_prepare", service.message_to_prepare);


            long newRowId = db.insert("SERVICE", null, contentValues);

            if (newRowId == -1 || newRowId == 0) {
                SLogger.i("DB", "Не удалось добавить о сервисе");
            } else {
                SLogger.i("DB", "Добавлена запись в БД о сервисе (" + newRowId + ")");
            }
            return newRowId;
        }
    }

    /**
     * Overwrites every service column of the row whose _ID equals service.id. _ID is written with
     * the same value, so it does not change.
     */
    public synchronized void updateService(ServiceModel service) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("_ID", service.id);
        contentValues.put("serv_type_id", service.serv_type_id);
        contentValues.put("doct_id", service.doct_id);
        contentValues.put("serv_grp_id", service.serv_grp_id);
        contentValues.put("name", service.name);
        contentValues.put("code", service.code);
        contentValues.put("description", service.description);
        contentValues.put("duration", service.duration);
        contentValues.put("deadline", service.deadline);
        contentValues.put("NDS", service.nds);
        contentValues.put("PRICE", service.price);
        contentValues.put("day_to_prepare", service.day_to_prepare);
        contentValues.put("message_to_prepare", service.message_to_prepare);

        db.update("SERVICE", contentValues, "_ID= ?",
                new String[]{"" + service.id});
    }

    /**
     * _ID is the primary key, so at most one service is read. It returns null when the id is
     * unknown.
     */
    public synchronized ServiceModel getService(int servSystemId) {
        ServiceModel service;
        synchronized (__lock) {
            List<ServiceModel> heap = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();

            String columns[] = {
                    "_ID",
                    "serv_type_id",
                    "doct_id",
                    "serv_grp_id",
                    "name",
                    "code",
                    "description",
                    "duration",
                    "deadline",
                    "NDS",
                    "PRICE",
                    "day_to_prepare",
                    "message_to_prepare"
            };
            String condition = "_ID=? ";
            Cursor cur = db.query("SERVICE", columns, condition, new String[]{"" + servSystemId},
                    null, null, "name");
            if (cur.moveToNext()) {
                ServiceModel service_item = new ServiceModel();

                int _id = cur.getInt(0);
                int serv_type_id = cur.getInt(1);
                int doct_id = cur.getInt(2);
                int serv_grp_id = cur.getInt(3);
                String name = cur.getString(4);
                String code = cur.getString(5);
                String description = cur.getString(6);
                int duration = cur.getInt(7);
                String deadline = cur.getString(8);
                int nds = cur.getInt(9);
                double price = cur.getDouble(10);
                int day_to_prepare = cur.getInt(11);
                String message_to_prepare = cur.getString(12);

                service_item.id = _id;
                service_item.serv_type_id = serv_type_id;
                service_item.doct_id = doct_id;
                service_item.serv_grp_id = serv_grp_id;
                service_item.name = name;
                service_item.code = code;
                service_item.description = description;
                service_item.duration = duration;
                service_item.deadline = deadline;
                service_item.nds = nds;
                service_item.price = price;
                service_item.day_to_prepare = day_to_prepare;
                service_item.message_to_prepare = message_to_prepare;

                heap.add(service_item);
            }
            if (servSystemId == 96369) {
                System.out.println();
            }
            cur.close();
            service = heap.size() > 0 ? heap.get(0) : null;
        }
        return service;
    }

    /**
     * All services of one doctor, sorted by name, with the same column-to-field mapping as
     * getService.
     */
    public synchronized ArrayList<ServiceModel> getServiceDoctor(int doctorId) {
        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<ServiceModel> services = new ArrayList<>();

        String condition = "doct_id=? ";
        String columns[] = {
                "_ID",
                "serv_type_id",
                "doct_id",
                "serv_grp_id",
                "name",
                "code",
                "description",
                "duration",
                "deadline",
                "NDS",
                "PRICE",
                "day_to_prepare",
                "message_to_prepare"
        };
        Cursor cur = db.query("SERVICE", columns, condition, new String[]{"" + doctorId},
                null,null, "name");
        while (cur.moveToNext()) {
            ServiceModel service = new ServiceModel();

            int _id = cur.getInt(0);
            int serv_type_id = cur.getInt(1);
            int doct_id = cur.getInt(2);
            int serv_grp_id = cur.getInt(3);
            String name = cur.getString(4);
            String code = cur.getString(5);
            String description = cur.getString(6);
            int duration = cur.getInt(7);
            String deadline = cur.getString(8);
            int nds = cur.getInt(9);
            double price = cur.getDouble(10);
            int day_to_prepare = cur.getInt(11);
            String message_to_prepare = cur.getString(12);

            service.id = _id;
            service.serv_type_id = serv_type_id;
            service.doct_id = doct_id;
            service.serv_grp_id = serv_grp_id;
            service.name = name;
            service.code = code;
            service.description = description;
            service.duration = duration;
            service.deadline = deadline;
            service.nds = nds;
            service.price = price;
            service.day_to_prepare = day_to_prepare;
            service.message_to_prepare = message_to_prepare;

            services.add(service);
        }
        cur.close();
        return services;
    }

    /**
     * Every stored service sorted by name, mapped the same way as getServiceDoctor.
     */
    public synchronized ArrayList<ServiceModel> getServices() {
        SQLiteDatabase db = this.getReadableDatabase();

        ArrayList<ServiceModel> services = new ArrayList<>();

        String columns[] = {
                "_ID",
                "serv_type_id",
                "doct_id",
                "serv_grp_id",
                "name",
                "code",
                "description",
                "duration",
                "deadline",
                "NDS",
                "PRICE",
                "day_to_prepare",
                "message_to_prepare"
        };
        Cursor cur = db.query("SERVICE", columns, null, null, null, null,
                "name");
        while (cur.moveToNext()) {
            ServiceModel service = new ServiceModel();

            int _id = cur.getInt(0);
            int serv_type_id = cur.getInt(1);
            int doct_id = cur.getInt(2);
            int serv_grp_id = cur.getInt(3);
            String name = cur.getString(4);
            String code = cur.getString(5);
            String description = cur.getString(6);
            int duration = cur.getInt(7);
            String deadline = cur.getString(8);
            int nds = cur.getInt(9);
            double price = cur.getDouble(10);
            int day_to_prepare = cur.getInt(11);
            String message_to_prepare = cur.getString(12);

            service.id = _id;
            service.serv_type_id = serv_type_id;
            service.doct_id = doct_id;
            service.serv_grp_id = serv_grp_id;
            service.name = name;
            service.code = code;
            service.description = description;
            service.duration = duration;
            service.deadline = deadline;
            service.nds = nds;
            service.price = price;
            service.day_to_prepare = day_to_prepare;
            service.message_to_prepare = message_to_prepare;

            services.add(service);
        }
        cur.close();
        return services;
    }

    /**
     * Only column 0, _ID, is used. The set holds the ids of all stored services.
     */
    public synchronized HashSet<Integer> getHashSetServices(){
        HashSet<Integer> existService = new HashSet<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String columns[] = {
                "_ID",
                "serv_type_id",
                "doct_id",
                "serv_grp_id",
                "name",
                "code",
                "description",
                "duration",
                "deadline",
                "NDS",
                "PRICE",
        };
        Cursor cur = db.query("SERVICE", columns, null, null, null, null,
                "name");
        while (cur.moveToNext()) {
            existService.add(cur.getInt(0));
        }
        cur.close();
        return existService;
    }

    /**
     * Replaces the patient's identity document: the old row is deleted and the new one inserted in
     * one transaction with status Sent. If the insert fails, the transaction is not marked
     * successful and endTransaction rolls the delete back, so the previous document stays.
     */
    public synchronized Boolean setIdentityDocument(int clinicPatientId, IdentityDocument document, String snils){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("doctype", document.getDocType());
        values.put("serial", document.getSerial());
        values.put("number", document.getNumber());
        values.put("date", document.getDate());
        values.put("organization", document.getOrganization());
        values.put("organizationcode", document.getOrganizationCode());
        values.put("snils", snils);
        values.put("patient_id", clinicPatientId);
        values.put("status", ActionStatus.Sent.getStatus());

        db.beginTransaction();
        db.delete("IDENTITY_DOCUMENT", "patient_id= ?",
                new String[]{String.valueOf(clinicPatientId)});
        long id = db.insert("IDENTITY_DOCUMENT", null, values);

        if (id == -1) {
            SLogger.e(TAG, "Failed to add identity document");
        } else {
            db.setTransactionSuccessful();
        }

        db.endTransaction();
        return id != -1;
    }

    /**
     * Returns a pair of nulls when the patient has no document. The type name is resolved from
     * string resources through IdentityDocumentType, so the type code must map to a resource id
     * there.
     */
    public synchronized Pair<IdentityDocument, String> getUserIdentityDocument(int clinicPatientId){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("IDENTITY_DOCUMENT", new String[]{"doctype",
                        "serial", "number", "date",
                        "organization", "organizationcode",
                        "snils"},
                "patient_id=?",
                new String[]{String.valueOf(clinicPatientId)}, null, null, null);
        if (!c.moveToNext()) {
            c.close();
            return Pair.create(null, null);
        }
        int type = c.getInt(0);
        String typeName = mContext.getResources().getString(IdentityDocumentType.getTextId(type));
        IdentityDocument document = new IdentityDocument(type, typeName, c.getString(1),
                c.getString(2), c.getString(3), c.getString(4), c.getString(5));
        String snils = c.getString(6);
        c.close();
        return Pair.create(document, snils);
    }

    /**
     * UNIQUE(patient_id) allows at most one row, so the result is true only when that row exists
     * and was updated.
     */
    public synchronized boolean setUserIdentityDocumentStatus(int clinicPatientId, ActionStatus status, String error){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        int res = db.update("IDENTITY_DOCUMENT", values,
                "patient_id=?",
                new String[]{String.valueOf(clinicPatientId)});
        return res == 1;
    }

    /**
     * status stays null when there is no row or when the stored code does not map to an
     * ActionStatus, because that exception is swallowed. The error text is still read in the
     * second case.
     */
    public synchronized Pair<ActionStatus, String> getUserIdentityDocumentStatus(int clinicPatientId){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("IDENTITY_DOCUMENT",
                new String[]{"status", "error"},
                "patient_id=?",
                new String[]{String.valueOf(clinicPatientId)}, null, null, null);
        ActionStatus status = null;
        String error = null;
        if (c.moveToNext()) {
            try {
                status = ActionStatus.getActionStatus(c.getInt(0));
            } catch (Exception ignored) {}
            error = c.getString(1);
        }
        c.close();
        return Pair.create(status, error);
    }

    /**
     * Returns (barcode, action guid) pairs. The join is on patient_id, so an action of a patient
     * linked to two clinics appears twice, once with each barcode. An action with no link row is
     * left out.
     */
    public synchronized List<Pair<String, String>> getActiveActions(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT CLINIC_PATIENT.barcode, PATIENT_ACTION.guid FROM PATIENT_ACTION JOIN CLINIC_PATIENT ON PATIENT_ACTION.patient_id=CLINIC_PATIENT.patient_id",
                new String[0]);
        List<Pair<String, String>> result = new ArrayList<>();
        while (c.moveToNext()){
            result.add(Pair.create(c.getString(0), c.getString(1)));
        }
        c.close();
        return result;
    }

    /**
     * guid is the primary key, so adding a guid already stored fails and returns false.
     */
    public synchronized Boolean addAction(int clinicPatientId, String guid, PatientActionType type, String refGuid){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("ref_guid", refGuid);
        values.put("type", type.getPatientActionTypeCode());
        values.put("patient_id", clinicPatientId);
        long id = db.insert("PATIENT_ACTION", null, values);
        if (id == -1) {
            SLogger.e(TAG, "Failed to add identity document");
        }
        return id != -1;
    }

    /**
     * Returns the stored actions of one type. ref_guid is mapped to objectID and may be null.
     */
    public synchronized List<ActionEntity> getActiveActions(PatientActionType type){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("PATIENT_ACTION",
                new String[]{"guid", "ref_guid", "patient_id"},
                "type=?",
                new String[]{String.valueOf(type.getPatientActionTypeCode())},
                null, null, null);

        List<ActionEntity> result = new ArrayList<>();
        while (cursor.moveToNext()){
            ActionEntity action = new ActionEntity();
            action.actionType = type.getPatientActionTypeCode();
            action.guid = cursor.getString(0);
            action.objectID = cursor.getString(1);
            action.clinicPatientId = cursor.getInt(2);
            result.add(action);
        }
        cursor.close();
        return result;
    }

    /**
     * true only when exactly one action row with this guid was deleted.
     */
    public synchronized boolean deleteAction(String action){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("PATIENT_ACTION", "guid=?",
                new String[]{action}) == 1;
    }

    /**
     * The contract row is matched by guid, the same value as the action guid passed in by
     * deleteNotFoundAction.
     */
    private void setContractMissed(String guid, SQLiteDatabase db){
        ContentValues values = new ContentValues();
        values.put("status", ActionStatus.InternalError.getStatus());
        db.update("PATIENT_CONTRACT", values, "guid=?",
                new String[]{guid});
    }

    private void setIdentityDocumentMissed(int clinicPatientId, SQLiteDatabase db){
        ContentValues values = new ContentValues();
        values.put("status", ActionStatus.InternalError.getStatus());
        db.update("IDENTITY_DOCUMENT", values, "patient_id=?",
                new String[]{String.valueOf(clinicPatientId)});
    }

    /**
     * Unlike the contract and identity helpers, a signing entry is marked Error rather than
     * InternalError. It is matched on action_guid.
     */
    private void setReceptionDocumentMissed(String actionGUID, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("status", ActionStatus.Error.getStatus());
        db.update("RECEPTION_SIGNING", values,
                "action_guid=?",
                new String[]{actionGUID});
    }

    /**
     * Marks the object an unknown action refers to as failed, then deletes the action. A
     * sign_person_dogovor_request with guid G sets the PATIENT_CONTRACT row with guid G to
     * InternalError, deletes the action and returns true. An unknown guid returns false and
     * changes nothing. The two steps are not one transaction.
     */
    public synchronized boolean deleteNotFoundAction(String guid){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.query("PATIENT_ACTION", new String[]{"type",
                        "patient_id"}, "guid=?", new String[]{guid},
                null, null, null);
        PatientActionType type = null;
        int patientId = 0;
        if (c.moveToNext()) {
            type = PatientActionType.valueOf(c.getInt(0));
            patientId = c.getInt(1);
        }
        c.close();
        if (type == null) {
            return false;
        }
        switch (type) {
            case send_identity_data_request:
                setIdentityDocumentMissed(patientId, db);
                break;
            case sign_person_dogovor_request:
                setContractMissed(guid, db);
                break;
            case sign_reception_document_request:
                setReceptionDocumentMissed(guid, db);
            default:
                break;
        }
        return db.delete("PATIENT_ACTION", "guid=?",
                new String[]{guid}) == 1;
    }

    /**
     * Three states: null when the patient is missing or has not chosen, otherwise true or false.
     */
    public synchronized Boolean getUserSendToEGISZ(int patientId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("PATIENT",
                new String[]{"send_to_egisz"},
                "_id=?",
                new String[]{String.valueOf(patientId)},
                null, null, null);

        Boolean result = null;
        if (c.moveToNext() && !c.isNull(0)){
            result = c.getInt(0) > 0;
        }
        c.close();
        return result;
    }

    public synchronized boolean setUserSendToEGISZ(int patientId, Boolean value){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Keeps the three states: null stores NULL, true stores 1 and false stores 0.
        values.put("send_to_egisz", value == null ? null : value ? 1 : 0);

        int res = db.update("PATIENT", values, "_id=?", new String[]{String.valueOf(patientId)});
        return res == 1;
    }

    /**
     * In one transaction it reads the old contract guid, moves the documents under it to the new
     * guid with Loading status, then replaces the contract row. Old G1 and new G2 move the
     * documents from G1 to G2. A null guid stores Error status. A failed insert rolls everything
     * back, including the moved documents.
     */
    public synchronized boolean addUserContract(int clinicPatientId, String guid, String error){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("patient_id", clinicPatientId);
        values.put("guid", guid);
        values.put("status", (guid == null ? ActionStatus.Error : ActionStatus.Sent).getStatus());
        values.put("error", error);

        db.beginTransaction();
        String oldGUID = null;
        Cursor cursor = db.query("PATIENT_CONTRACT", new String[]{"guid"},
                "patient_id=?",
                new String[]{String.valueOf(clinicPatientId)}, null, null, null);
        if (cursor.moveToNext()) {
            oldGUID = cursor.getString(0);
        }
        cursor.close();
        if (oldGUID != null) {
            ContentValues updateValues = new ContentValues();
            updateValues.put("reception_guid", guid);
            updateValues.put("document_status", ReceptionDocumentStatus.Loading.getStatus());
            db.update("RECEPTION_DOCUMENT", updateValues,
                    "reception_guid=?",
                    new String[]{oldGUID});
        }
        db.delete("PATIENT_CONTRACT", "patient_id= ?",
                new String[]{String.valueOf(clinicPatientId)});
        long id = db.insert("PATIENT_CONTRACT", null, values);
        if (id != -1){
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        return !(id == -1);
    }

    /**
     * Updates the patient's single contract row and returns false when the patient has none. A
     * null endDate clears end_date.
     */
    public synchronized boolean setUserContractStatus(int clinicPatientId, ActionStatus status,
                                                      String error, String endDate){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        values.put("end_date", endDate);

        int res = db.update("PATIENT_CONTRACT", values,
                "patient_id=?",
                new String[]{String.valueOf(clinicPatientId)});
        return res == 1;
    }

    /**
     * Hides a contract that is successful but has no usable end date or has already expired.
     * Success with a NULL end_date returns three nulls, and Success with an end date before the
     * current date also returns three nulls. Success with an empty end_date returns the status and
     * error without a date. Every other status is returned as stored.
     */
    public synchronized Triple<ActionStatus, String, String> getUserContractStatus(int clinicPatientId){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("PATIENT_CONTRACT",
                new String[]{"status", "error", "end_date"},
                "patient_id=?",
                new String[]{String.valueOf(clinicPatientId)}, null, null, null);
        ActionStatus status = null;
        String error = null;
        String endDate = null;
        if (c.moveToNext()) {
            try {
                status = ActionStatus.getActionStatus(c.getInt(0));
            } catch (Exception ignored) {}
            error = c.getString(1);
            endDate = c.getString(2);
        }
        c.close();

        if (status == ActionStatus.Success){
            if (endDate == null){
                return new Triple<>(null, null, null);
            }else{
                if (!endDate.isEmpty()) {
                    DateTimeHelper contractEndDate = new DateTimeHelper();
                    contractEndDate.Parse(endDate);
                    if (contractEndDate.toDate().compareTo(DateUtils.Companion.getCurrentDate()) < 0) {
                        return new Triple<>(null, null, null);
                    }
                }else {
                    return new Triple<>(status, error, null);
                }
            }
        }

        return new Triple<>(status, error, endDate);
    }

    /**
     * Returns null when no contract guid is stored for that document type, otherwise the documents
     * stored under that guid.
     */
    public synchronized List<ReceptionDocumentEntity> getUserContractFiles(int clinicPatientId, SignDocumentType signType) {
        String contractGUID = getUserContractGUID(clinicPatientId, signType);
        if (contractGUID == null) { return null; }
        ReceptionRecordDocumentsDBHelper receptionRecordDocumentsDBHelper = new ReceptionRecordDocumentsDBHelper(this);
        return receptionRecordDocumentsDBHelper.readAllDocumentsAtReceptionRecordGUID(contractGUID);
    }

    public synchronized String getUserContractGUID(int clinicPatientId) {
        return getUserContractGUID(clinicPatientId, SignDocumentType.Contract);
    }

    /**
     * Contract reads PATIENT_CONTRACT and every other type reads PATIENT_EGISZ_STATUS. The second
     * query does not filter on the type column and takes the first row for the patient.
     */
    public synchronized String getUserContractGUID(int clinicPatientId, SignDocumentType signType){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c;
        if (signType == SignDocumentType.Contract) {
            c = db.query("PATIENT_CONTRACT", new String[]{"guid"},
                    "patient_id=?",
                    new String[]{String.valueOf(clinicPatientId)}, null, null, null);
        }else{
            c = db.query("PATIENT_EGISZ_STATUS", new String[]{"guid"},
                    "patient_id=?",
                    new String[]{String.valueOf(clinicPatientId)}, null, null, null);
        }
        String guid = null;
        if (c.moveToNext()) {
            guid = c.getString(0);
        }
        c.close();
        return guid;
    }

    /**
     * Looks up the contract guid, then the first document filed under it. The result is null when
     * either step finds nothing.
     */
    public synchronized String getUserContractFileGUID(int clinicPatientId){
        String contractGUID = getUserContractGUID(clinicPatientId, SignDocumentType.Contract);
        return contractGUID == null ? null : getUserContractFileGUID(contractGUID);
    }

    /**
     * Same two-step lookup as getUserContractFileGUID(int), starting from the EGISZ consent guid.
     */
    public synchronized String getUserEGISZContractFileGUID(int clinicPatientId){
        String contractGUID = getUserContractGUID(clinicPatientId, SignDocumentType.EGISZConsent);
        return contractGUID == null ? null : getUserContractFileGUID(contractGUID);
    }

    /**
     * Returns the guid of the first document filed under this guid, or null when there is none.
     */
    public synchronized String getUserContractFileGUID(String contractGUID){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("RECEPTION_DOCUMENT", new String[]{"document_guid"},
                "reception_guid=?",
                new String[]{contractGUID}, null, null, null);
        String guid = null;
        if (c.moveToNext()) {
            guid = c.getString(0);
        }
        c.close();
        return guid;
    }

    /**
     * Only contract documents are checked here, through the PATIENT_CONTRACT guid.
     */
    public synchronized ReceptionDocumentStatus getUserContractFileStatus(int clinicPatientId){
        String contractGUID = getUserContractGUID(clinicPatientId);
        return contractGUID == null ? null : getUserContractFileStatus(contractGUID);
    }

    /**
     * Maps the stored document_status of the first matching document through
     * ReceptionDocumentStatus.fromInt. It returns null when no document is filed under the guid.
     */
    public synchronized ReceptionDocumentStatus getUserContractFileStatus(String contractGUID){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.query("RECEPTION_DOCUMENT",
                new String[]{"document_status"},
                "reception_guid=?",
                new String[]{contractGUID}, null, null, null);
        ReceptionDocumentStatus status = null;
        if (c.moveToNext()) {
            status = ReceptionDocumentStatus.Companion.fromInt(c.getInt(0));
        }
        c.close();
        return status;
    }

    /**
     * Not synchronized, and the delete and insert are separate statements. On success the table
     * holds only this id. patient_id is the INTEGER PRIMARY KEY and equals the inserted row id, so
     * any id from 0 up counts as success.
     */
    public boolean setMainUser(int clinicPatientId){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("patient_id", clinicPatientId);
        db.execSQL("delete from PATIENT_MAIN");
        return db.insert("PATIENT_MAIN", null, values) >= 0;
    }

    /**
     * Column 0 of PATIENT_MAIN is patient_id, passed to ReadPatient(int). A missing row or an id
     * with no PATIENT row gives null. The try-with-resources block closes the cursor.
     */
    public synchronized UserDataModel getMainUser(){
        SQLiteDatabase db = this.getReadableDatabase();
        UserDataModel model = null;
        try (Cursor c = db.rawQuery("select * from PATIENT_MAIN", null)) {
            if (c.moveToNext()) {
                model = ReadPatient(c.getInt(0));
            }
        }
        return model;
    }

    /**
     * Returns the action_guid of the signing entry, which is the reception_guid its documents are
     * filed under, or null when none exists.
     */
    public synchronized String getReceptionSignedDocumentsGUID(String guid){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("RECEPTION_SIGNING",
                new String[]{"action_guid"},
                "guid=?",
                new String[]{guid},
                null, null, null);
        String actionGUID = null;
        if (cursor.moveToNext()) {
            actionGUID = cursor.getString(0);
        }
        cursor.close();
        return actionGUID;
    }

    /**
     * Returns null when there is no signing entry, otherwise the documents filed under its action
     * guid.
     */
    public synchronized List<ReceptionDocumentEntity> getReceptionSignedDocuments(String guid){
        String actionGUID = getReceptionSignedDocumentsGUID(guid);
        if (actionGUID == null) { return null; }
        ReceptionRecordDocumentsDBHelper receptionRecordDocumentsDBHelper = new ReceptionRecordDocumentsDBHelper(this);
        return receptionRecordDocumentsDBHelper.readAllDocumentsAtReceptionRecordGUID(actionGUID);
    }

    /**
     * Replaces the signing entry for guid in one transaction. If one exists, its documents are
     * moved from the old action guid to the new one and is_repeat is set. A first call (R, A1)
     * stores is_repeat false; a second call (R, A2) moves the documents from A1 to A2 and stores
     * is_repeat true. A failed insert rolls everything back.
     */
    public synchronized boolean addReceptionSignEntry(String guid, String actionGUID, int patientId) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.beginTransaction();
        Cursor cursor = db.query("RECEPTION_SIGNING", new String[]{"action_guid"},
                "guid=?",
                new String[]{guid}, null, null, null);
        boolean isRepeat = false;
        if (cursor.moveToNext()) {
            ContentValues updateValues = new ContentValues();
            updateValues.put("reception_guid", actionGUID);
            db.update("RECEPTION_DOCUMENT", updateValues,
                    "reception_guid=?",
                    new String[]{cursor.getString(0)});
        }
        cursor.close();

        isRepeat = db.delete("RECEPTION_SIGNING",
                "guid=?",
                new String[]{guid}) > 0;

        ContentValues values = new ContentValues();
        values.put("guid", guid);
        values.put("action_guid", actionGUID);
        values.put("patient_id", patientId);
        values.put("is_repeat", isRepeat);
        values.put("status", ActionStatus.Sent.getStatus());
        boolean result = db.insert("RECEPTION_SIGNING", null, values) >= 0;
        if (result){
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        return result;
    }

    public synchronized boolean setReceptionSignStatus(String guid, ActionStatus status, String error){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        return db.update("RECEPTION_SIGNING", values,
                "guid=?",
                new String[]{guid}) == 1;
    }

    /**
     * Returns (null, null, false) when there is no entry. A stored status code with no matching
     * ActionStatus is not caught here.
     */
    public synchronized Triple<ActionStatus, String, Boolean> getReceptionSignStatus(String guid){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("RECEPTION_SIGNING",
                new String[]{"status", "error", "is_repeat"},
                "guid=?",
                new String[]{guid}, null, null, null);
        Triple<ActionStatus, String, Boolean> result = new Triple<>(null, null, false);
        if (cursor.moveToNext()){
            result = new Triple<>(ActionStatus.getActionStatus(cursor.getInt(0)),
                    cursor.getString(1), cursor.getInt(2) != 0);
        }
        cursor.close();
        return result;
    }

    /**
     * Selects by action_guid rather than by guid, and returns true only when exactly one entry
     * changed.
     */
    public synchronized boolean setReceptionSignStatusAtAction(String action, ActionStatus status, String error){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        return db.update("RECEPTION_SIGNING", values,
                "action_guid=?",
                new String[]{action}) == 1;
    }

    /**
     * true when a get_medical_data_request action whose ref_guid equals this reception guid is
     * still stored.
     */
    public synchronized boolean isReceptionMedicalDataLoading(String guid){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("PATIENT_ACTION", new String[]{"guid"},
                "ref_guid=? AND type=?",
                new String[]{guid, String.valueOf(PatientActionType.get_medical_data_request.getPatientActionTypeCode())},
                null, null, null);
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }

    /**
     * Returns the reception_guid of the document, or null when the document is unknown.
     * document_guid is unique, so at most one row matches.
     */
    public synchronized String getReceptionGuidByDocumentGuid(String documentGuid){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("RECEPTION_DOCUMENT",
                new String[]{"reception_guid"},
                "document_guid=?",
                new String[]{documentGuid},
                null, null, null);
        String reception_guid = null;
        if (c.moveToNext()){
            reception_guid = c.getString(0);
        }
        c.close();
        return reception_guid;
    }

    /**
     * Only organizations not soft-deleted are returned.
     */
    public synchronized List<InsuranceOrganization> getInsuranceOrganizations(){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("DMS_ORGANIZATION",
                new String[]{"id", "name", "inn",
                        "address"},
                "deleted=0",
                null, null, null, null);
        List<InsuranceOrganization> organizations = new ArrayList<>();
        while (c.moveToNext()){
            organizations.add(new InsuranceOrganization(c.getInt(0), c.getString(1), c.getString(2),
                    c.getString(3)));
        }
        c.close();
        return organizations;
    }

    /**
     * id is the INTEGER PRIMARY KEY, so the row id equals the organization id. Success is
     * therefore reported only for ids above 0. An id already stored fails and gives false.
     */
    public synchronized boolean addInsuranceOrganization(InsuranceOrganization organization){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", organization.getId());
        values.put("name", organization.getName());
        values.put("inn", organization.getInn());
        values.put("address", organization.getAddress());
        values.put("deleted", false);

        long res = db.insert("DMS_ORGANIZATION", null, values);
        return res > 0;
    }

    /**
     * The deleted flag is not written, so a soft-deleted organization stays hidden from
     * getInsuranceOrganizations after an update.
     */
    public synchronized boolean updateInsuranceOrganization(InsuranceOrganization organization){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", organization.getName());
        values.put("inn", organization.getInn());
        values.put("address", organization.getAddress());

        int count = db.update("DMS_ORGANIZATION", values, "id=?",
                new String[]{String.valueOf(organization.getId())});
        return count == 1;
    }

    /**
     * Soft delete: the row stays so stored policies can still join to its name.
     */
    public synchronized boolean removeInsuranceOrganization(InsuranceOrganization organization){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deleted", true);

        int count = db.update("DMS_ORGANIZATION", values, "id=?",
                new String[]{String.valueOf(organization.getId())});
        return count == 1;
    }

    /**
     * action_id is the text primary key, so the return value is SQLite's separate rowid, or -1
     * when the insert fails, for example on a repeated action guid.
     */
    public synchronized long addDMSPolicy(InsurancePolicy policy) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", policy.getId());
        values.put("patient_id", policy.getUserId());
        values.put("company_id", policy.getCompany().getId());
        values.put("number", policy.getNumber());
        values.put("date_start", policy.getDateStart());
        values.put("date_end", policy.getDateEnd());
        values.put("action_id", policy.getActionGuid());
        values.put("status", policy.getStatus().getStatus());
        values.put("error", policy.getError());
        return db.insert("DMS_POLICY", null, values);
    }

    /**
     * Any other stored policy that already carries this server id is deleted first; the row found by
     * actionGUID then takes the new values. Returns true only when exactly one row was updated.
     */
    public synchronized boolean updateDMSPolicy(String actionGUID, DMSPolicy newPolicy){
        SQLiteDatabase db = this.getWritableDatabase();

        // A server id of 0 or below is not a real id yet, so no other policy is deleted for it.
        if (newPolicy.getId() > 0) {
            db.delete("DMS_POLICY", "id=? AND action_id<>?", new String[]{String.valueOf(newPolicy.getId()), actionGUID});
        }

        // Only the policy data is updated. patient_id, status and error of the row keep their
        // stored values.
        ContentValues values = new ContentValues();
        values.put("id", newPolicy.getId());
        values.put("company_id", newPolicy.getInsuranceOrganization().getId());
        values.put("number", newPolicy.getNumber());
        values.put("date_start", newPolicy.getBeginDate());
        values.put("date_end", newPolicy.getEndDate());

        int count = db.update("DMS_POLICY", values,
                "action_id=?", new String[]{actionGUID});
        return count == 1;
    }

    /**
     * true only when exactly one policy with this request guid was deleted.
     */
    public synchronized boolean deleteDMSPolicy(String actionGUID){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("DMS_POLICY", "action_id=?",
                new String[]{actionGUID}) == 1;
    }

    /**
     * Also writes the server policy id, so a null policyId stores NULL in id.
     */
    public synchronized boolean setDMSPolicyStatus(String actionGUID, ActionStatus status,
                                                   String error, Integer policyId){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        values.put("id", policyId);

        int count = db.update("DMS_POLICY", values,
                "action_id=?", new String[]{actionGUID});
        return count == 1;
    }

    /**
     * The LEFT JOIN keeps a policy whose company has no organization row. That policy, or one with
     * company_id 0 or below, gets a placeholder organization with id 0 instead of being dropped.
     * Soft-deleted organizations still supply their names, since the join does not filter on
     * deleted.
     */
    public synchronized List<InsurancePolicy> getDMSPolicies(int patientId){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.rawQuery(
                "SELECT DMS_POLICY.id, DMS_POLICY.action_id, DMS_POLICY.patient_id, DMS_POLICY.company_id, "
                        + "DMS_ORGANIZATION.name, DMS_POLICY.number, DMS_POLICY.date_start, DMS_POLICY.date_end, "
                        + "DMS_POLICY.status, DMS_POLICY.error FROM DMS_POLICY LEFT JOIN DMS_ORGANIZATION "
                        + "ON DMS_POLICY.company_id = DMS_ORGANIZATION.id WHERE DMS_POLICY.patient_id=?",
                new String[]{String.valueOf(patientId)});
        List<InsurancePolicy> policies = new ArrayList<>();
        while (c.moveToNext()){
            int companyId = c.getInt(3);
            String companyName = c.getString(4);
            InsuranceOrganization organization;
            if (companyId <= 0 || companyName == null) {
                organization = new InsuranceOrganization(0, "Ошибка", null, null);
            }else{
                organization = new InsuranceOrganization(companyId, companyName, null, null);
            }

            policies.add(new InsurancePolicy(c.getInt(0), c.getString(1), c.getInt(2),
                    organization, c.getString(5), c.getString(6), c.getString(7),
                    ActionStatus.getActionStatus(c.getInt(8)), c.getString(9)));
        }
        c.close();
        return policies;
    }

    /**
     * order_type is stored as NULL when the certificate has no order type. A repeated action guid
     * breaks UNIQUE(action_id) and returns false.
     */
    public synchronized boolean addTaxation(TaxCertificate certificate){
        SQLiteDatabase db = this.getWritableDatabase();
        Integer type = null;
        if (certificate.getOrderType() != null){
            type = certificate.getOrderType().getType();
        }
        ContentValues values = new ContentValues();
        values.put("action_id", certificate.getGuid());
        values.put("patient_id", certificate.getUserId());
        values.put("year", certificate.getYear());
        values.put("order_type", type);
        values.put("status", certificate.getStatus().getStatus());
        values.put("error", certificate.getError());
        values.put("payer_fio", certificate.getPayerFIO());
        values.put("payer_birthdate", certificate.getPayerBirthdate());
        values.put("sum", certificate.getSum());
        values.put("timestamp", certificate.getTimestamp());

        return db.insert("PATIENT_TAXATION", null, values) >= 0;
    }

    /**
     * Updates one request by action guid and returns true only when exactly one row changed.
     */
    public synchronized boolean setTaxationStatus(String action, ActionStatus status, String error){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        int count = db.update("PATIENT_TAXATION", values,
                "action_id=?", new String[]{action});
        return count == 1;
    }

    /**
     * Overwrites the payer name and sum of one request. The status is left as it is.
     */
    public synchronized boolean updateTaxationSum(String action, String fio, float sum){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("payer_fio", fio);
        values.put("sum", sum);
        int count = db.update("PATIENT_TAXATION", values,
                "action_id=?", new String[]{action});
        return count == 1;
    }

    /**
     * true only when exactly one request with this action guid was deleted.
     */
    public synchronized boolean removeTaxation(String action){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("PATIENT_TAXATION", "action_id=?",
                new String[]{action}) == 1;
    }

    /**
     * Counts requests of every user and every status. count() always yields one row.
     */
    public synchronized boolean hasTaxationRequests(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("PATIENT_TAXATION",
                new String[]{"COUNT(action_id)"},
                null, null, null, null, null);
        boolean result = false;
        if (cursor.moveToNext()){
            result = cursor.getInt(0) > 0;
        }
        cursor.close();
        return result;
    }

    /**
     * Matches only requests still in Sent status, with exact text equality on payer name and birth
     * date, so a name spelled differently counts as a separate request.
     */
    public synchronized boolean hasActiveTaxationRequest(int userId, int year, String fio, String birthdate){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("PATIENT_TAXATION",
                new String[]{"action_id"},
                "patient_id=? AND year=? AND payer_fio=? AND payer_birthdate=? AND status=?",
                new String[]{String.valueOf(userId), String.valueOf(year), fio, birthdate,
                        String.valueOf(ActionStatus.Sent.getStatus())},
                null, null, null);
        boolean result = cursor.moveToNext();
        cursor.close();
        return result;
    }

    /**
     * Reads the user's requests first. Each certificate whose guid has documents filed under it is
     * then replaced by a clone bound to the first of those documents. The cursor is closed before
     * the document lookups start.
     */
    public synchronized List<TaxCertificate> getTaxationForUser(int userId){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("PATIENT_TAXATION",
                new String[]{"_id", "action_id",
                        "year", "sum", "order_type",
                        "status", "error", "payer_fio",
                        "payer_birthdate", "timestamp"},
                "patient_id=?",
                new String[]{String.valueOf(userId)},
                null, null, null);

        List<TaxCertificate> result = new ArrayList<>();
        while (cursor.moveToNext()){
            result.add(new TaxCertificate(cursor.getInt(0), cursor.getString(1), userId,
                    cursor.getInt(2), cursor.getFloat(3), TaxationOrderType.Companion.fromInt(cursor.getInt(4)),
                    ActionStatus.Companion.getActionStatus(cursor.getInt(5)),
                    cursor.getString(6), cursor.getString(7), cursor.getString(8),
                    cursor.getLong(9),
                    null));
        }
        cursor.close();

        ReceptionRecordDocumentsDBHelper receptionRecordDocumentsDBHelper = new ReceptionRecordDocumentsDBHelper(this);
        for (int i = 0; i < result.size(); i++){
            TaxCertificate certificate = result.get(i);
            List<ReceptionDocumentEntity> documents = receptionRecordDocumentsDBHelper
                    .readAllDocumentsAtReceptionRecordGUID(certificate.getGuid());
            if (!documents.isEmpty()) {
                result.set(i, certificate.clone(documents.get(0)));
            }
        }
        return result;
    }

    /**
     * distinct with group by year gives each year once. No ORDER BY is given, so the order is
     * whatever SQLite returns.
     */
    public synchronized List<Integer> getTaxationYearsForUser(int userId){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(true, "PATIENT_TAXATION",
                new String[]{"year"},
                "patient_id=?", new String[]{String.valueOf(userId)},
                "year", null, null, null);
        List<Integer> years = new ArrayList<>();
        while (cursor.moveToNext()){
            years.add(cursor.getInt(0));
        }
        cursor.close();
        return years;
    }

    /**
     * Returns the barcode of the patient who owns the request, or null when the request or its
     * link row is missing. For a patient in several clinics, the first joined row's barcode is
     * used.
     */
    public synchronized String getTaxationUserBarcode(String action){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT CLINIC_PATIENT.barcode FROM PATIENT_TAXATION"
                        + " LEFT JOIN CLINIC_PATIENT ON PATIENT_TAXATION.patient_id = CLINIC_PATIENT.patient_id"
                        + " WHERE PATIENT_TAXATION.action_id=?",
                new String[]{action});
        String result = null;
        if (cursor.moveToNext()){
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Prefix search on the worker name parts or linked doctor names, with the query used as a LIKE
     * pattern. "Iv" becomes "Iv%", and % or _ typed by the user act as wildcards. The inner joins
     * drop workers with no doctor link. Rows are grouped per worker, and the doctor names are
     * joined with newlines and split again here. Only name, photo and ids are filled in.
     */
    public synchronized List<WorkerDataModel> searchWorkers(String query){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("WORKER JOIN WORKER_DOCTOR ON WORKER.remote_id = WORKER_DOCTOR.worker_id"
                        + " JOIN DOCTOR ON WORKER_DOCTOR.doctor_id = DOCTOR._id",
                new String[]{"WORKER._id",
                        "WORKER.remote_id",
                        "WORKER.name",
                        "WORKER.surname",
                        "WORKER.patronimic",
                        "WORKER.photo",
                        "group_concat(DOCTOR.name, \"\n\")"},
                "WORKER.name LIKE ? OR WORKER.surname LIKE ? OR WORKER.patronimic LIKE ? OR DOCTOR.name LIKE ?",
                new String[]{query + "%", query + "%", query + "%", query + "%"},
                "WORKER._id", null,
                "WORKER.surname",
                null);

        List<WorkerDataModel> workers = new ArrayList<>();
        while (cursor.moveToNext()) {
            WorkerDataModel worker = new WorkerDataModel();
            worker.id = cursor.getInt(0);
            worker.workerId = cursor.getInt(1);
            worker.name = cursor.getString(2);
            worker.surname = cursor.getString(3);
            worker.patronimic = cursor.getString(4);
            worker.photo = cursor.getString(5);
            worker.doctors = new ArrayList<>();
            // WHERE is applied before grouping. A worker matched by surname keeps all doctor
            // names, while a worker matched only through a doctor keeps just the matching doctor
            // names.
            String[] doctors = cursor.getString(6).split("\n");
            for (String doctor : doctors) {
                if (!doctor.isBlank()) {
                    worker.doctors.add(new DoctorModel(doctor));
                }
            }
            workers.add(worker);
        }
        cursor.close();
        return workers;
    }

    /**
     * Prefix match on the doctor name, with no ORDER BY, so the order is as SQLite returns it.
     */
    public synchronized List<DoctorModel> searchDoctors(String query){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("DOCTOR",
                new String[]{"_id", "name", "record_without_time"},
                "name LIKE ?",
                new String[]{query + "%"},
                null, null, null, null);

        List<DoctorModel> doctors = new ArrayList<>();

        while (cursor.moveToNext()){
            doctors.add(new DoctorModel(cursor.getInt(0), cursor.getString(1), cursor.getInt(2) > 0));
        }
        cursor.close();
        return doctors;
    }

    /**
     * Substring match on the service name, unlike the prefix searches above. "rent" matches
     * "X-rent scan". Services whose doctor has no DOCTOR row are dropped by the inner join.
     */
    public synchronized List<ServiceSearchModel> searchServices(String query){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("SERVICE INNER JOIN DOCTOR ON SERVICE.doct_id = DOCTOR._id",
                new String[]{"DOCTOR._id",
                        "DOCTOR.name",
                        "SERVICE._ID",
                        "SERVICE.name"},
                "SERVICE.name LIKE ?",
                new String[]{"%" + query + "%"},
                null, null, null);

        List<ServiceSearchModel> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            result.add(new ServiceSearchModel(cursor.getInt(0), cursor.getString(1),
                    cursor.getInt(2), cursor.getString(3)));
        }
        cursor.close();
        return result;
    }

    /**
     * A null confirmExpires leaves the stored expiry unchanged. Email and confirmation flag are
     * always written.
     */
    public synchronized boolean setUserEmail(int patientId, String email, boolean confirmed, Long confirmExpires){
        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("email_confirmed", confirmed ? 1 : 0);
        if (confirmExpires != null) {
            values.put("email_confirm_expires", confirmExpires);
        }
        return updatePatient(patientId, values);
    }

    public synchronized boolean setUserEmailConfirmed(int patientId, boolean confirmed){
        ContentValues values = new ContentValues();
        values.put("email_confirmed", confirmed ? 1 : 0);
        return updatePatient(patientId, values);
    }

    /**
     * Shared by the email and inn setters. It returns true only when exactly one PATIENT row
     * changed.
     */
    private boolean updatePatient(int patientId, ContentValues values){
        SQLiteDatabase db = this.getWritableDatabase();
        int result = db.update("PATIENT", values, "_id=?",
                new String[]{String.valueOf(patientId)});
        return result == 1;
    }

    /**
     * Searches the barcode across every clinic and returns the email of the first matching
     * patient, or null.
     */
    public synchronized String getUserEmailByBarcode(String barcode){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT email FROM PATIENT"
                        + " INNER JOIN CLINIC_PATIENT ON PATIENT._id = CLINIC_PATIENT.patient_id"
                        + " WHERE barcode=?;",
                new String[]{barcode});
        String result = null;
        if (cursor.moveToNext()){
            result = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Deletes every EGISZ row of the patient, of any type, before inserting the new one. Adding
     * type B therefore removes a stored type A row. The type is stored as the enum ordinal. A null
     * guid stores Error status. A failed insert rolls back the delete.
     */
    public synchronized boolean addUserEGISZContract(int clinicPatientId, String guid, String error, SignDocumentType signDocumentType){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("patient_id", clinicPatientId);
        values.put("guid", guid);
        values.put("status", (guid == null ? ActionStatus.Error : ActionStatus.Sent).getStatus());
        values.put("error", error);
        values.put("type", signDocumentType.ordinal());

        db.beginTransaction();
        db.delete("PATIENT_EGISZ_STATUS", "patient_id=?",
                new String[]{String.valueOf(clinicPatientId)});
        long id = db.insert("PATIENT_EGISZ_STATUS", null, values);
        if (id != -1){
            db.setTransactionSuccessful();
        }
        db.endTransaction();

        return !(id == -1);
    }

    /**
     * A null signDocumentType leaves the stored type unchanged. Every row of the patient is
     * updated, and the result is true only when exactly one changed.
     */
    public synchronized boolean setUserEGISZContractStatus(int clinicPatientId, ActionStatus status, String error, SignDocumentType signDocumentType){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", status.getStatus());
        values.put("error", error);
        if (signDocumentType != null) {
            values.put("type", signDocumentType.ordinal());
        }

        int res = db.update("PATIENT_EGISZ_STATUS", values,
                "patient_id=?",
                new String[]{String.valueOf(clinicPatientId)});
        return res == 1;
    }

    /**
     * The stored type is mapped back by position through SignDocumentType.getEntries(). Reordering
     * that enum's constants changes what existing rows mean. The result is null when the patient
     * has no row.
     */
    public synchronized UserEGISZStatus getUserEGISZContractStatus(int clinicPatientId){
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query("PATIENT_EGISZ_STATUS",
                new String[]{"status", "error", "guid", "type"},
                "patient_id=?",
                new String[]{String.valueOf(clinicPatientId)}, null, null, null);
        UserEGISZStatus result = null;
        if (c.moveToNext()) {
            result = new UserEGISZStatus(ActionStatus.getActionStatus(c.getInt(0)), c.getString(1), c.getString(2),
                    SignDocumentType.getEntries().get(c.getInt(3)));
        }
        c.close();
        return result;
    }

    /**
     * Not synchronized, unlike the email setters that share updatePatient. A null inn clears the
     * column.
     */
    public boolean setUserInn(int patientId, String inn) {
        ContentValues values = new ContentValues();
        values.put("inn", inn);
        return updatePatient(patientId, values);
    }

}
