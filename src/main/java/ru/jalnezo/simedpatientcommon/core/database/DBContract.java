/*
 * Holds the schema of a local relational database as string constants, one nested class per table.
 * Each class carries its column names, a CREATE TABLE statement, and often ALTER TABLE statements
 * that add columns to an existing table. Most classes also have a DROP statement, and a few add
 * canned queries or column projections. Tables are tied together by FOREIGN KEY clauses built from
 * other nested classes' constants, chiefly PATIENT._id and CLINIC._id, and most of these use ON
 * DELETE CASCADE. No code here executes any statement, so the order of creation and upgrade steps
 * is left to the caller. The SQL is written in SQLite's dialect, using AUTOINCREMENT, BOOLEAN
 * column types and bare columns beside min().
 */
package ru.jalnezo.simedpatientcommon.core.database;

/**
 * Final, so it cannot be subclassed. Every member is a static nested class, so callers reach
 * constants as DBContract.TABLE.CONSTANT. The String fields are static final and built only from
 * literals and other such constants, so they are compile-time constants and are inlined wherever
 * they are used.
 */
public final class DBContract {

    /**
     * Parent table for the clinic-id columns of NOTIFICATION, BRANCH, AUTHENTICATION_INFORMATION,
     * WORKER, CLINIC_PATIENT and CLINIC_SETTINGS, so the _id values stored here are what those
     * tables hold. _id is INTEGER PRIMARY KEY without AUTOINCREMENT, so in SQLite it aliases the
     * rowid: an insert that supplies an id keeps it, and a null id gets the next free value.
     */
    public static final class CLINIC {
        public static final String TABLE_NAME = "CLINIC";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_USER_DOMAIN = "user_domain";
        public static final String COLUMN_PAYMENT_RULES_LINK = "payment_rules";
        public static final String COLUMN_PERSON_POLICY_LINK = "person_policy";
        public static final String COLUMN_PERSON_AGREEMENT_LINK = "person_agreement";
        public static final String COLUMN_PRIVACY_POLICY_LINK = "privacy_policy";
        public static final String COLUMN_PAYMENT_RETURN_LINK = "payment_return";
        public static final String COLUMN_CLINIC_DOCUMENTS_LINK = "clinic_documents";
        public static final String COLUMN_OGRN = "ogrn";
        public static final String COLUMN_KPP = "kpp";
        public static final String COLUMN_LEGAL_NAME = "legalName";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_PHONES = "phones";
        public static final String COLUMN_WEBSITE_LINK = "website";
        public static final String COLUMN_ALLOW_ACCESS = "allow_access";
        public static final String COLUMN_TELEGRAM_LINK = "telegram";
        public static final String COLUMN_USER_AGREEMENT_LINK = "user_agreement";

        /**
         * Each element is one complete ALTER statement, so the elements are run one at a time.
         * Together with the three single statements below, they add 16 of the 18 columns in
         * SQL_CREATE_TABLE; only _id and name are never added by an ALTER here. Appended columns
         * go to the end, so column positions in an upgraded table differ from those in a freshly
         * created one. Running an element against a table that already has that column fails with
         * a duplicate column error. Existing rows read null for the text columns and true for
         * allow_access.
         */
        public static final String[] SQL_UPDATE_TO_MEDORG_FORMAT = {
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_LEGAL_NAME + " TEXT default null;",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ADDRESS + " TEXT default null;",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PHONES + " TEXT default null;",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PAYMENT_RULES_LINK + " TEXT default null;",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PAYMENT_RETURN_LINK + " TEXT default null;",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PERSON_POLICY_LINK + " TEXT default null;",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PRIVACY_POLICY_LINK + " TEXT default null;",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PERSON_AGREEMENT_LINK + " TEXT default null;",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USER_DOMAIN + " TEXT default null;",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_OGRN + " TEXT default null;",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_KPP + " TEXT default null;",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_WEBSITE_LINK + " TEXT default null;",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ALLOW_ACCESS + " BOOLEAN default true;",
        };

        /**
         * Each of these three is a separate string, so it can run on its own, apart from the array
         * above. Each adds one nullable text column, and every existing clinic row reads null in
         * it.
         */
        public static final String SQL_ADD_CLINIC_DOCUMENT_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_CLINIC_DOCUMENTS_LINK + " TEXT default null;";
        public static final String SQL_ADD_TELEGRAM_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TELEGRAM_LINK + " TEXT default null;";
        public static final String SQL_ADD_USER_AGREEMENT_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USER_AGREEMENT_LINK + " TEXT default null;";

        /**
         * Lists all 18 clinic columns, and only _id carries a constraint, so every other column
         * accepts null. It uses plain CREATE TABLE, so running it while CLINIC exists raises an
         * error instead of being skipped. Rebuilding the table therefore means running DROP_BD
         * first.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME +
                        "(" +
                        COLUMN_ID + " INTEGER PRIMARY KEY, " +
                        COLUMN_NAME + " TEXT, " +
                        COLUMN_LEGAL_NAME + " TEXT, " +
                        COLUMN_ADDRESS + " TEXT, " +
                        COLUMN_PHONES + " TEXT, " +
                        COLUMN_PAYMENT_RULES_LINK + " TEXT, " +
                        COLUMN_PAYMENT_RETURN_LINK + " TEXT, " +
                        COLUMN_PERSON_POLICY_LINK + " TEXT, " +
                        COLUMN_PRIVACY_POLICY_LINK + " TEXT, " +
                        COLUMN_PERSON_AGREEMENT_LINK + " TEXT, " +
                        COLUMN_USER_AGREEMENT_LINK + " TEXT, " +
                        COLUMN_CLINIC_DOCUMENTS_LINK + " TEXT, " +
                        COLUMN_USER_DOMAIN + " TEXT, " +
                        COLUMN_OGRN + " TEXT, " +
                        COLUMN_KPP + " TEXT, " +
                        COLUMN_WEBSITE_LINK + " TEXT, " +
                        COLUMN_TELEGRAM_LINK + " TEXT, " +
                        COLUMN_ALLOW_ACCESS + " BOOLEAN" +
                        ");";
        /**
         * DROP TABLE without IF EXISTS fails when the table is absent. In SQLite, when foreign-key
         * enforcement is on, dropping a table first performs an implicit DELETE of its rows, and
         * that delete cascades to child tables declared ON DELETE CASCADE.
         */
        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Each notification belongs to a clinic through clinic_id. is_shown starts at 0, and
     * SQL_SELECT_UNREAD_COUNT counts rows still holding that value.
     */
    public static final class NOTIFICATION {
        public static final String TABLE_NAME = "NOTIFICATION";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_CLINIC_ID = "clinic_id";
        public static final String COLUMN_TYPE = "notification_type";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_CONTENT = "content";
        public static final String COLUMN_DATE_START = "date_start";
        public static final String COLUMN_DATE_END = "date_end";
        public static final String COLUMN_IS_SHOWN = "is_shown";
        public static final String COLUMN_IS_NEED_PUSH = "is_need_push";
        public static final String COLUMN_REMOTE_ID = "remote_id";
        public static final String COLUMN_MEMORANDUM_VALUE = "memorandum";
        public static final String COLUMN_IS_IMAGE_EXIST = "image_exists";
        public static final String COLUMN_IMAGE_BASE64 = "image";
        public static final String COLUMN_OBJECT_TYPE = "object_type";
        public static final String COLUMN_OBJECT_ID = "object_id";
        public static final String COLUMN_USER_BARCODE = "user_barcode";
        public static final String COLUMN_ALLOW_RECORD = "allowRecord";
        public static final String COLUMN_RECORD_OBJECT_TYPE = "recordObjectType";
        public static final String COLUMN_RECORD_OBJECT_ID = "recordObjectID";

        /**
         * Each of these six statements adds one nullable column, so existing notifications stay
         * valid. On existing rows, object_type and allowRecord read 0, while object_id,
         * user_barcode, recordObjectType and recordObjectID read null.
         */
        public static final String SQL_ADD_OBJECT_TYPE_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_OBJECT_TYPE + " INTEGER DEFAULT 0 NULL; ";
        public static final String SQL_ADD_OBJECT_ID_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_OBJECT_ID + " TEXT NULL; ";
        public static final String SQL_ADD_USER_BARCODE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_USER_BARCODE + " TEXT NULL; ";
        public static final String SQL_ADD_ALLOW_RECORD = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ALLOW_RECORD + " INTEGER DEFAULT 0 NULL; ";
        public static final String SQL_ADD_RECORD_OBJECT_TYPE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_RECORD_OBJECT_TYPE + " INTEGER NULL; ";
        public static final String SQL_ADD_RECORD_OBJECT_ID = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_RECORD_OBJECT_ID + " INTEGER NULL; ";

        /**
         * Expands to "SELECT count(_id) FROM NOTIFICATION WHERE is_shown=0;", with the 0 joined in
         * as text. It always returns one row with one integer column, which is 0 on an empty
         * table. With no clinic_id filter, the count spans notifications of every clinic.
         */
        public static final String SQL_SELECT_UNREAD_COUNT = "SELECT count(" + COLUMN_ID + ")"
                + " FROM " + TABLE_NAME + " WHERE " + COLUMN_IS_SHOWN + "=" + 0 + ";";

        /**
         * AUTOINCREMENT makes SQLite never reuse an _id after deletes, at the cost of a
         * sqlite_sequence entry. title, content, date_start, clinic_id and notification_type are
         * NOT NULL with no default, so every insert must supply them; the three flag columns fall
         * back to 0. The clinic foreign key declares no ON DELETE action.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_TITLE + " TEXT NOT NULL, " +
                        COLUMN_CONTENT + " TEXT NOT NULL, " +
                        COLUMN_DATE_START + " TEXT NOT NULL, " +
                        COLUMN_DATE_END + " TEXT NULL, " +
                        COLUMN_IS_SHOWN + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_IS_NEED_PUSH + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_CLINIC_ID + " INTEGER NOT NULL, " +
                        COLUMN_TYPE + " TEXT NOT NULL, " +
                        COLUMN_MEMORANDUM_VALUE + " TEXT NULL, " +
                        COLUMN_REMOTE_ID + " INTEGER NULL, " +
                        COLUMN_IS_IMAGE_EXIST + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_IMAGE_BASE64 + " TEXT NULL, " +
                        COLUMN_OBJECT_TYPE + " INTEGER NULL, " +
                        COLUMN_OBJECT_ID + " TEXT NULL, " +
                        COLUMN_USER_BARCODE + " TEXT NULL, " +
                        COLUMN_ALLOW_RECORD + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_RECORD_OBJECT_TYPE + " INTEGER NULL, " +
                        COLUMN_RECORD_OBJECT_ID + " INTEGER NULL, " +
                        "FOREIGN KEY (" + COLUMN_CLINIC_ID + ") REFERENCES " + CLINIC.TABLE_NAME + "(" + CLINIC.COLUMN_ID + ")" +
                        ");";

        /**
         * Fails if NOTIFICATION does not exist, because it has no IF EXISTS.
         */
        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        /**
         * Returns the table name. Every other member is static, so this method is reached only
         * through an instance of the nested class.
         */
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * A branch id is unique only within its clinic. The primary key is the pair (_id, clinic_id),
     * so two clinics may each hold a branch 1. For that reason RECEPTION_RECORD_HISTORY references
     * both columns together.
     */
    public static final class BRANCH {
        public static final String TABLE_NAME = "BRANCH";

        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_TOWN = "town";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_PHONE = "phone";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_WORKING_PERIOD = "working_period";
        public static final String COLUMN_LATITUDE = "latitude";
        public static final String COLUMN_LONGITUDE = "longitude";
        public static final String COLUMN_MAP_URL = "map_url";
        public static final String COLUMN_CLINIC_ID = "clinic_id";


        /**
         * Latitude and longitude are added as nullable REAL, so existing branches read null
         * coordinates until they are written. Code reading these columns has to handle null as
         * well as numbers.
         */
        public static final String SQL_ADD_BRANCH_LATITUDE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_LATITUDE + " REAL NULL; ";
        public static final String SQL_ADD_BRANCH_LONGITUDE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_LONGITUDE + " REAL NULL; ";
        /**
         * Adds map_url as nullable text, so existing branches read null here.
         */
        public static final String SQL_ADD_MAP_URL  = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_MAP_URL+ " TEXT NULL;";

        /**
         * In this statement map_url follows clinic_id, whereas on an upgraded table the three
         * added columns sit at the end. Column positions can therefore differ between a fresh and
         * an upgraded table. The primary-key constraint is named by concatenating TABLE_NAME with
         * _pk, giving BRANCH_pk, so renaming the table also renames the constraint.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER NOT NULL, " +
                        COLUMN_NAME + " TEXT NOT NULL, " +
                        COLUMN_TOWN + " TEXT  NULL, " +
                        COLUMN_ADDRESS + " TEXT  NULL, " +
                        COLUMN_PHONE + " TEXT NULL, " +
                        COLUMN_DESCRIPTION + " TEXT NULL, " +
                        COLUMN_EMAIL + " TEXT NULL, " +
                        COLUMN_WORKING_PERIOD + " TEXT NULL, " +
                        COLUMN_LATITUDE + " REAL NULL, " +
                        COLUMN_LONGITUDE + " REAL NULL, " +
                        COLUMN_CLINIC_ID + " INTEGER NOT NULL, " +
                        COLUMN_MAP_URL + " TEXT NULL, " +
                        "CONSTRAINT " + TABLE_NAME + "_pk PRIMARY KEY (" + COLUMN_ID + "," + COLUMN_CLINIC_ID + "), " +
                        "FOREIGN KEY (" + COLUMN_CLINIC_ID + ") REFERENCES " + CLINIC.TABLE_NAME + "(" + CLINIC.COLUMN_ID + ")" +
                        ");";

        /**
         * Fails if BRANCH is absent; under foreign-key enforcement, its rows are deleted first,
         * and that cascades to RECEPTION_RECORD_HISTORY.
         */
        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        /**
         * Returns the table name, reached only through an instance, as for the other toString
         * methods here.
         */
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Each row ties a patient and a clinic to a date_time text, success and finished flags that
     * both default to 0, the phone used, a required source text, and an optional action_guid and
     * message. Both foreign keys cascade, so deleting the patient or the clinic also deletes its
     * rows here when enforcement is on.
     */
    public static final class AUTHENTICATION_INFORMATION {
        public static final String TABLE_NAME = "AUTHENTICATION_INFORMATION";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_DATETIME = "date_time";
        public static final String COLUMN_CLINIC_ID = "clinic_id";
        public static final String COLUMN_IS_SUCCESS = "is_success";
        public static final String COLUMN_IS_FINISHED = "is_finished";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_PHONE = "patient_phone";
        public static final String COLUMN_ACTION_GUID = "action_guid";
        public static final String COLUMN_SOURCE = "source";
        public static final String COLUMN_MESSAGE = "message";

        /**
         * IF NOT EXISTS makes this a no-op when the table already exists, so it can run on every
         * start without a prior check. The foreign keys name PATIENT, which is declared further
         * down. Java accepts this because TABLE_NAME is a compile-time constant, and SQLite does
         * not require the parent table to exist when the CREATE runs.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_DATETIME + " TEXT NOT NULL, " +
                        COLUMN_CLINIC_ID + " INTEGER NOT NULL, " +
                        COLUMN_IS_SUCCESS + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_IS_FINISHED + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_PHONE + " TEXT  NOT NULL, " +
                        COLUMN_ACTION_GUID + " TEXT NULL, " +
                        COLUMN_SOURCE + " TEXT NOT NULL, " +
                        COLUMN_MESSAGE + " TEXT NULL, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE, " +
                        "FOREIGN KEY (" + COLUMN_CLINIC_ID + ") REFERENCES " + CLINIC.TABLE_NAME + "(" + CLINIC.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";


        /**
         * Fails if the table is absent, because it has no IF EXISTS.
         */
        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        /**
         * Returns the table name when called on an instance.
         */
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Each row stores one visit for a patient at a branch: date and time as text, worker and
     * doctor names, and a duration that defaults to 0. It also holds an optional evaluation and
     * comment, a required original_id, and a flag that starts at 0. The flag's column name is
     * spelled is_sent_evaluetion, and queries must use that exact spelling.
     */
    public static final class RECEPTION_RECORD_HISTORY {
        public static final String TABLE_NAME = "RECEPTION_RECORD_HISTORY";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_DATE = "rec_date";
        public static final String COLUMN_TIME = "rec_time";
        public static final String COLUMN_WORKER = "rec_worker";
        public static final String COLUMN_DOCTOR = "rec_doctor";
        public static final String COLUMN_DURATION = "rec_duration";
        public static final String COLUMN_EVALUATION = "rec_evaluation";
        public static final String COLUMN_COMMENT = "rec_comment";
        public static final String COLUMN_CLINIC_ID = "clinic_id";
        public static final String COLUMN_BRANCH_ID = "branch_id";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_ORIGINAL_ID = "original_id";
        public static final String COLUMN_IS_SENT_EVALUATION = "is_sent_evaluetion";

        /**
         * The composite foreign key pairs branch_id with BRANCH._id and clinic_id with
         * BRANCH.clinic_id, in that order, matching BRANCH's two-column primary key. Swapping the
         * order would make each value point at the other column. Deleting the branch or the
         * patient cascades to these rows.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_DATE + " TEXT NOT NULL, " +
                        COLUMN_TIME + " TEXT NOT NULL, " +
                        COLUMN_WORKER + " TEXT NOT NULL, " +
                        COLUMN_DOCTOR + " TEXT NOT NULL, " +
                        COLUMN_DURATION + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_EVALUATION + " REAL NULL, " +
                        COLUMN_COMMENT + " TEXT NULL, " +
                        COLUMN_CLINIC_ID + " INTEGER NOT NULL, " +
                        COLUMN_BRANCH_ID + " INTEGER NOT NULL, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_ORIGINAL_ID + " INTEGER NOT NULL, " +
                        COLUMN_IS_SENT_EVALUATION + " INTEGER NOT NULL DEFAULT 0, " +
                        "FOREIGN KEY (" + COLUMN_BRANCH_ID + ", " + COLUMN_CLINIC_ID + ") REFERENCES " + BRANCH.TABLE_NAME + "(" + BRANCH.COLUMN_ID + ", " + BRANCH.COLUMN_CLINIC_ID + ") ON DELETE CASCADE, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE " +
                        ");";

        /**
         * Fails if the table is absent, because it has no IF EXISTS.
         */
        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Each worker belongs to a clinic and may point to a WORKER_DOCTOR row through
     * worker_doctor_id. Both foreign keys cascade on delete.
     */
    public static final class WORKER {
        public static final String TABLE_NAME = "WORKER";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_CLINIC_ID = "clinic_id";
        public static final String COLUMN_WORKER_DOCTORS_ID = "worker_doctor_id";
        public static final String COLUMN_SURNAME = "surname";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_PATRONIMIC = "patronimic";
        public static final String COLUMN_PHOTO = "photo";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_SPECIALIZATION = "specialization";
        public static final String COLUMN_QUALIFICATION = "qualification";
        public static final String COLUMN_SERVICES = "services";
        public static final String COLUMN_WORK_WITH = "work_with";
        public static final String COLUMN_WORK_WITH_PEDIATRICIAN_FROM = "work_with_pediatrician_from";
        public static final String COLUMN_WORK_WITH_PEDIATRICIAN_TO = "work_with_pediatrician_to";
        public static final String COLUMN_IS_WORK_WITH_ADULT = "is_work_with_adult";
        public static final String COLUMN_IS_WORK_WITH_PEDIATRICIAN = "is_work_with_pediatrician";
        public static final String COLUMN_REMOTE_ID = "remote_id";
        public static final String COLUMN_RECORD_PREPAID_ONLY = "record_prepaid_only";
        public static final String COLUMN_DENY_RECORD_CANCEL = "deny_record_canel";
        public static final String COLUMN_POST_NAME = "post_name";
        public static final String COLUMN_POST_TYPE = "post_type";
        public static final String COLUMN_EXPERIENCE = "experience";

        /**
         * SQLite refuses ADD COLUMN for a NOT NULL column unless it has a non-null default. That
         * is why post_type and deny_record_canel are added with DEFAULT 0, and existing workers
         * read 0 in both; post_name and experience are added as null.
         */
        public static final String SQL_ADD_POST_NAME_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_POST_NAME + " TEXT DEFAULT NULL;";
        public static final String SQL_ADD_POST_TYPE_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_POST_TYPE + " INTEGER NOT NULL DEFAULT 0;";
        public static final String SQL_ADD_DENY_RECORD_CANCEL_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_DENY_RECORD_CANCEL + " INTEGER NOT NULL DEFAULT 0;";
        public static final String SQL_ADD_EXPERIENCE_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_EXPERIENCE + " TEXT DEFAULT NULL;";

        /**
         * In a freshly created table, post_type, deny_record_canel, record_prepaid_only, remote_id
         * and both is_work_with flags are NOT NULL with no default, so every insert must set them.
         * An upgraded table instead supplies 0 for the two added columns. description,
         * specialization, qualification and services must also be non-null text.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_CLINIC_ID + " INTEGER NOT NULL, " +
                        COLUMN_WORKER_DOCTORS_ID + " INTEGER NULL, " +
                        COLUMN_SURNAME + " TEXT NOT NULL, " +
                        COLUMN_NAME + " TEXT NOT NULL, " +
                        COLUMN_PATRONIMIC + " TEXT NULL, " +
                        COLUMN_PHOTO + " TEXT NULL, " +
                        COLUMN_DESCRIPTION + " TEXT NOT NULL, " +
                        COLUMN_SPECIALIZATION + " TEXT NOT NULL, " +
                        COLUMN_QUALIFICATION + " TEXT NOT NULL, " +
                        COLUMN_SERVICES + " TEXT NOT NULL, " +
                        COLUMN_WORK_WITH + " TEXT NULL, " +
                        COLUMN_WORK_WITH_PEDIATRICIAN_FROM + " TEXT NULL, " +
                        COLUMN_WORK_WITH_PEDIATRICIAN_TO + " TEXT NULL, " +
                        COLUMN_IS_WORK_WITH_ADULT + " INTEGER NOT NULL, " +
                        COLUMN_IS_WORK_WITH_PEDIATRICIAN + " INTEGER NOT NULL, " +
                        COLUMN_REMOTE_ID + " INTEGER NOT NULL, " +
                        COLUMN_RECORD_PREPAID_ONLY + " INTEGER NOT NULL, " +
                        COLUMN_DENY_RECORD_CANCEL + " INTEGER NOT NULL, " +
                        COLUMN_POST_NAME + " TEXT, " +
                        COLUMN_POST_TYPE + " INTEGER NOT NULL, " +
                        COLUMN_EXPERIENCE + " TEXT NULL, " +
                        "FOREIGN KEY (" + WORKER.COLUMN_WORKER_DOCTORS_ID + ") REFERENCES " + WORKER_DOCTOR.TABLE_NAME + "(" + WORKER_DOCTOR.COLUMN_ID + ") ON DELETE CASCADE, " +
                        "FOREIGN KEY (" + COLUMN_CLINIC_ID + ") REFERENCES " + CLINIC.TABLE_NAME + "(" + CLINIC.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";

        /**
         * A 21-name projection covering every table column except worker_doctor_id, so a cursor
         * built from it carries no worker-doctor link. Apart from that gap the order follows the
         * CREATE statement: for example, index 2 here is surname, which is index 3 in the table.
         */
        public static String[] COLUMNS = {
                COLUMN_ID,
                COLUMN_CLINIC_ID,
                COLUMN_SURNAME,
                COLUMN_NAME,
                COLUMN_PATRONIMIC,
                COLUMN_PHOTO,
                COLUMN_DESCRIPTION,
                COLUMN_SPECIALIZATION,
                COLUMN_QUALIFICATION,
                COLUMN_SERVICES,
                COLUMN_WORK_WITH,
                COLUMN_WORK_WITH_PEDIATRICIAN_FROM,
                COLUMN_WORK_WITH_PEDIATRICIAN_TO,
                COLUMN_IS_WORK_WITH_ADULT,
                COLUMN_IS_WORK_WITH_PEDIATRICIAN,
                COLUMN_REMOTE_ID,
                COLUMN_RECORD_PREPAID_ONLY,
                COLUMN_DENY_RECORD_CANCEL,
                COLUMN_POST_NAME,
                COLUMN_POST_TYPE,
                COLUMN_EXPERIENCE
        };
    }

    /**
     * Pairs workers with branches. COLUMN_ID only names the composite primary-key constraint, so
     * the table has no _id column, and inserting the same (worker_id, branch_id) pair twice is
     * rejected. No foreign keys are declared, so deleting a worker or a branch leaves its pairs
     * here.
     */
    public static final class WORKER_BRANCH {
        public static final String TABLE_NAME = "WORKER_BRANCH";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_WORKER_ID = "worker_id";
        public static final String COLUMN_BRANCH_ID = "branch_id";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_WORKER_ID + " INTEGER NOT NULL, " +
                        COLUMN_BRANCH_ID + " INTEGER NOT NULL, " +
                        "constraint " + COLUMN_ID + " primary key (" + COLUMN_WORKER_ID + ", " + COLUMN_BRANCH_ID + ")" +
                        ")";
    }

    /**
     * Doctors have an autoincrement _id and a required name. record_without_time is NOT NULL with
     * no default, so every insert must set it.
     */
    public static final class DOCTOR {
        public static final String TABLE_NAME = "DOCTOR";

        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_IS_RECORD_WITHOUT_TIME = "record_without_time";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_NAME + " TEXT NOT NULL, " +
                        COLUMN_IS_RECORD_WITHOUT_TIME + " INTEGER NOT NULL" +
                        ");";
    }

    /**
     * Pairs branches with doctors, keyed on (branch_id, doctor_id). As in WORKER_BRANCH, _id is
     * only a constraint name and not a column. Deleting a doctor removes its pairs through the
     * cascading foreign key.
     */
    public static final class DOCTOR_BRANCH {
        public static final String TABLE_NAME = "DOCTOR_BRANCH";

        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_DOCTOR_ID = "doctor_id";
        public static final String COLUMN_BRANCH_ID = "branch_id";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_BRANCH_ID + " INTEGER NOT NULL, " +
                        COLUMN_DOCTOR_ID + " INTEGER NOT NULL, " +
                        "constraint " + COLUMN_ID + " primary key (" + COLUMN_BRANCH_ID + ", " + COLUMN_DOCTOR_ID + "), " +
                        "FOREIGN KEY (" + DOCTOR_BRANCH.COLUMN_DOCTOR_ID + ") REFERENCES " + DOCTOR.TABLE_NAME + "(" + DOCTOR.COLUMN_ID + ") ON DELETE CASCADE, " +
                        "FOREIGN KEY (" + DOCTOR_BRANCH.COLUMN_BRANCH_ID + ") REFERENCES " + BRANCH.TABLE_NAME + "(" + BRANCH.COLUMN_ID + ") ON DELETE CASCADE);";

        /**
         * Not a full statement: it expands to "DOCTOR JOIN DOCTOR_BRANCH ON DOCTOR._id =
         * DOCTOR_BRANCH.doctor_id", a table expression with no SELECT list or WHERE. A caller
         * therefore supplies the columns and any branch_id filter around it. Without a filter, a
         * doctor linked to three branches appears three times.
         */
        public static final String SQL_SELECT_BRANCH_DOCTORS = DOCTOR.TABLE_NAME + " JOIN " + DOCTOR_BRANCH.TABLE_NAME +
                " ON " + DOCTOR.TABLE_NAME + "." + DOCTOR.COLUMN_ID + " = " + DOCTOR_BRANCH.TABLE_NAME + "." + DOCTOR_BRANCH.COLUMN_DOCTOR_ID;
    }

    /**
     * COLUMN_ID is "_ID" in upper case. SQLite matches column names case-insensitively, so it
     * addresses the same column as "_id" would. Each service belongs to a doctor through doct_id,
     * and the services are deleted with that doctor.
     */
    public static final class SERVICE {
        public static final String TABLE_NAME = "SERVICE";
        public static final String COLUMN_ID = "_ID";
        public static final String COLUMN_SERV_TYPE_ID = "serv_type_id";
        public static final String COLUMN_DOCTOR_ID = "doct_id";
        public static final String COLUMN_SERV_GRP_ID = "serv_grp_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_CODE = "code";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_DURATION = "duration";
        public static final String COLUMN_DEADLINE = "deadline";
        public static final String COLUMN_NDS = "NDS";
        public static final String COLUMN_PRICE = "PRICE";
        public static final String COLUMN_DAYS_TO_PREPARE = "day_to_prepare";
        public static final String COLUMN_MESSAGE_TO_PREPARE = "message_to_prepare";

        /**
         * Both added columns are nullable, so existing services read null for days and message
         * until the data is refreshed.
         */
        public static final String SQL_ADD_DAYS_TO_PREPARE_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_DAYS_TO_PREPARE + " INTEGER NULL;";
        public static final String SQL_ADD_MESSAGE_TO_PREPARE_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_MESSAGE_TO_PREPARE + " TEXT NULL;";

        /**
         * serv_type_id, doct_id, serv_grp_id and name are required. code, description, duration,
         * deadline, NDS and PRICE may be null, so readers must handle a missing price or duration.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_SERV_TYPE_ID + " INTEGER NOT NULL, " +
                        COLUMN_DOCTOR_ID + " INTEGER NOT NULL, " +
                        COLUMN_SERV_GRP_ID + " INTEGER NOT NULL, " +
                        COLUMN_NAME + " TEXT NOT NULL, " +
                        COLUMN_CODE + " TEXT NULL, " +
                        COLUMN_DESCRIPTION + " TEXT NULL, " +
                        COLUMN_DURATION + " INTEGER NULL, " +
                        COLUMN_DEADLINE + " TEXT NULL, " +
                        COLUMN_NDS + " INTEGER NULL, " +
                        COLUMN_PRICE + " REAL NULL, " +
                        COLUMN_DAYS_TO_PREPARE + " INTEGER, " +
                        COLUMN_MESSAGE_TO_PREPARE + " TEXT NULL, " +
                        "FOREIGN KEY (" + COLUMN_DOCTOR_ID + ") REFERENCES " + DOCTOR.TABLE_NAME + "(" + DOCTOR.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";
    }

    /**
     * Holds identity-document details for a patient. Because of UNIQUE(patient_id), each patient
     * has at most one row, and a plain insert of a second row for the same patient fails unless a
     * conflict clause such as REPLACE is used.
     */
    public static class IDENTITY_DOCUMENT {
        public static final String TABLE_NAME = "IDENTITY_DOCUMENT";
        public static final String COLUMN_ID = "_ID";
        public static final String COLUMN_DOCTYPE = "doctype";
        public static final String COLUMN_SERIAL = "serial";
        public static final String COLUMN_NUMBER = "number";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_ORGANIZATION = "organization";
        public static final String COLUMN_ORGANIZATION_CODE = "organizationcode";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_SNILS = "snils";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_ERROR = "error";

        /**
         * date is stored as INTEGER and status is required. snils and error are nullable text,
         * while serial, number and organization must be non-null text.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_DOCTYPE + " INTEGER NOT NULL, " +
                        COLUMN_SERIAL + " TEXT NOT NULL, " +
                        COLUMN_NUMBER + " TEXT NOT NULL, " +
                        COLUMN_DATE + " INTEGER NOT NULL, " +
                        COLUMN_ORGANIZATION + " TEXT NOT NULL, " +
                        COLUMN_ORGANIZATION_CODE + " TEXT NULL, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_SNILS + " TEXT, " +
                        COLUMN_STATUS + " INTEGER NOT NULL, " +
                        COLUMN_ERROR + " TEXT, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE, " +
                        "UNIQUE(" + COLUMN_PATIENT_ID + ")" +
                        ");";

        /**
         * Fails if the table is absent, because it has no IF EXISTS.
         */
        public static final String DROP_BD = "DROP TABLE " + TABLE_NAME;
    }

    /**
     * One contract row per patient, enforced by UNIQUE(patient_id), with a nullable guid, a
     * required status, and optional error and end_date texts. Deleting the patient deletes the
     * row.
     */
    public static class PATIENT_CONTRACT {
        public static final String TABLE_NAME = "PATIENT_CONTRACT";
        public static final String COLUMN_ID = "_ID";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_ERROR = "error";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_GUID = "guid";
        public static final String COLUMN_END_DATE = "end_date";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_GUID + " TEXT, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_STATUS + " INTEGER NOT NULL, " +
                        COLUMN_ERROR + " TEXT, " +
                        COLUMN_END_DATE + " TEXT, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE, " +
                        "UNIQUE(" + COLUMN_PATIENT_ID + ")" +
                        ");";

        /**
         * Adds end_date for tables created before this column appeared in SQL_CREATE_TABLE;
         * existing rows read null. On a freshly created table it would fail as a duplicate column.
         */
        public static final String SQL_ADD_END_DATE_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_END_DATE + " TEXT NULL;";

        /**
         * Fails if the table is absent, because it has no IF EXISTS.
         */
        public static final String DROP_BD = "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Stores one status row per patient and type, with a nullable guid and error.
     * UNIQUE(patient_id, type) allows patient 5 to hold a type 1 row and a type 2 row, but rejects
     * a second type 1 row for that patient.
     */
    public static class PATIENT_EGISZ_STATUS {
        public static final String TABLE_NAME = "PATIENT_EGISZ_STATUS";
        public static final String COLUMN_ID = "_ID";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_ERROR = "error";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_GUID = "guid";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_GUID + " TEXT, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_STATUS + " INTEGER NOT NULL, " +
                        COLUMN_ERROR + " TEXT, " +
                        COLUMN_TYPE + " INTEGER NOT NULL, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE, " +
                        "UNIQUE(" + COLUMN_PATIENT_ID + "," + COLUMN_TYPE + ")" +
                        ");";

        /**
         * Fails if the table is absent, because it has no IF EXISTS.
         */
        public static final String DROP_BD = "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Each action is keyed by its text guid and records a required integer type, the patient, and
     * an optional ref_guid. Deleting the patient deletes the patient's actions.
     */
    public static class PATIENT_ACTION {
        public static final String TABLE_NAME = "PATIENT_ACTION";
        public static final String COLUMN_GUID = "guid";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_REF_GUID = "ref_guid";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_GUID + " TEXT PRIMARY KEY, " +
                        COLUMN_TYPE + " INTEGER NOT NULL, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_REF_GUID + " TEXT NULL, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";

        /**
         * Expands to "SELECT CLINIC_PATIENT.barcode, PATIENT_ACTION.guid FROM PATIENT_ACTION JOIN
         * CLINIC_PATIENT ON PATIENT_ACTION.patient_id=CLINIC_PATIENT.patient_id". Being an inner
         * join, it drops actions whose patient has no CLINIC_PATIENT row. A patient linked to two
         * clinics yields two rows per action, one per barcode. It has no WHERE, so every linked
         * action is returned.
         */
        public static final String SQL_SELECT_ACTIVE_ACTIONS = "SELECT " +
                CLINIC_PATIENT.TABLE_NAME + "." + CLINIC_PATIENT.COLUMN_BARCODE + ", "
                + TABLE_NAME + "." + COLUMN_GUID + " FROM " + TABLE_NAME + " JOIN " +
                CLINIC_PATIENT.TABLE_NAME + " ON " + TABLE_NAME + "." + COLUMN_PATIENT_ID + "=" +
                CLINIC_PATIENT.TABLE_NAME + "." + CLINIC_PATIENT.COLUMN_PATIENT_ID;

        /**
         * Adds ref_guid as nullable text; existing actions read null.
         */
        public static final String ADD_REF_GUID_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_REF_GUID + " TEXT NULL;";
        /**
         * Fails if the table is absent, because it has no IF EXISTS.
         */
        public static final String DROP_BD = "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Each signing row is keyed by its guid and points to an action through action_guid, which is
     * required but not declared as a foreign key. It also records the patient, a nullable status,
     * a required is_repeat flag and an optional error. Rows are deleted along with the patient.
     */
    public static class RECEPTION_SIGNING {
        public static final String TABLE_NAME = "RECEPTION_SIGNING";
        public static final String COLUMN_GUID = "guid";
        public static final String COLUMN_ACTION_GUID = "action_guid";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_REPEAT = "is_repeat";
        public static final String COLUMN_ERROR = "error";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_GUID + " TEXT PRIMARY KEY, " +
                        COLUMN_ACTION_GUID + " TEXT NOT NULL, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_STATUS + " INTEGER, " +
                        COLUMN_REPEAT + " BOOLEAN NOT NULL, " +
                        COLUMN_ERROR + " TEXT, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";

        /**
         * Fails if the table is absent, because it has no IF EXISTS.
         */
        public static final String DROP_BD = "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Links patients to clinics through its own autoincrement _id. Nothing makes (patient_id,
     * clinic_id) unique, so the same pair can be stored twice. barcode and role are nullable, and
     * role is TEXT here while PATIENT.role is INTEGER. The barcode queries in PATIENT_ACTION and
     * PATIENT_TAXATION read from this table.
     */
    public static final class CLINIC_PATIENT {
        public static final String TABLE_NAME = "CLINIC_PATIENT";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_CLINIC_ID = "clinic_id";
        public static final String COLUMN_BARCODE = "barcode";
        public static final String COLUMN_ROLE = "role";

        /**
         * Plain CREATE TABLE, so it errors if the table already exists. Both foreign keys cascade,
         * so the link disappears with either its patient or its clinic.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_BARCODE + " TEXT NULL, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_CLINIC_ID + " INTEGER NOT NULL, " +
                        COLUMN_ROLE + " TEXT NULL, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE, " +
                        "FOREIGN KEY (" + COLUMN_CLINIC_ID + ") REFERENCES " + CLINIC.TABLE_NAME + "(" + CLINIC.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";

        /**
         * Fails if the table is absent, because it has no IF EXISTS.
         */
        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        /**
         * Returns the table name when called on an instance.
         */
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Parent of eleven cascading tables: AUTHENTICATION_INFORMATION, RECEPTION_RECORD_HISTORY,
     * IDENTITY_DOCUMENT, PATIENT_CONTRACT, PATIENT_EGISZ_STATUS, PATIENT_ACTION,
     * RECEPTION_SIGNING, CLINIC_PATIENT, PATIENT_MAIN, DMS_POLICY and PATIENT_TAXATION. Deleting a
     * patient therefore removes that patient's rows from all of them when foreign-key enforcement
     * is on.
     */
    public static final class PATIENT {
        public static final String TABLE_NAME = "PATIENT";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_S_NAME = "sName";
        public static final String COLUMN_M_NAME = "mName";
        public static final String COLUMN_BIRTHDATE = "birthdate";
        public static final String COLUMN_GENDER = "gender";
        public static final String COLUMN_LAST_SELECTED = "last_selected";
        public static final String COLUMN_ROLE = "role";
        public static final String COLUMN_PHONE = "phone";
        public static final String COLUMN_IS_PHONE_CONFIRMED = "phone_confirmed";
        public static final String COLUMN_EMAIL = "email";
        public static final String COLUMN_EMAIL_CONFIRMED = "email_confirmed";
        public static final String COLUMN_SEND_TO_EGISZ = "send_to_egisz";
        public static final String COLUMN_INN = "inn";
        public static final String COLUMN_EMAIL_CONFIRM_EXPIRES = "email_confirm_expires";

        /**
         * Adds role as nullable INTEGER, so existing patients read null until a role is written.
         */
        public static final String SQL_ADD_INTEGER_ROLE = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_ROLE + " INTEGER NULL; ";

        /**
         * name, sName, mName, birthdate, gender and phone are NOT NULL text with no default, so
         * every insert must supply them. last_selected, phone_confirmed, email_confirmed and
         * email_confirm_expires default to 0, while send_to_egisz and inn default to null.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_NAME + " TEXT NOT NULL, " +
                        COLUMN_S_NAME + " TEXT NOT NULL, " +
                        COLUMN_M_NAME + " TEXT NOT NULL, " +
                        COLUMN_BIRTHDATE + " TEXT NOT NULL, " +
                        COLUMN_GENDER + " TEXT NOT NULL, " +
                        COLUMN_LAST_SELECTED + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_IS_PHONE_CONFIRMED + " INTEGER NOT NULL DEFAULT 0, " +
                        COLUMN_PHONE + " TEXT NOT NULL, " +
                        COLUMN_ROLE + " INTEGER NULL, " +
                        COLUMN_EMAIL + " TEXT NULL, " +
                        COLUMN_EMAIL_CONFIRMED + " INTEGER DEFAULT 0 NOT NULL," +
                        COLUMN_EMAIL_CONFIRM_EXPIRES + " INTEGER DEFAULT 0 NOT NULL," +
                        COLUMN_SEND_TO_EGISZ + " INTEGER DEFAULT NULL," +
                        COLUMN_INN + " TEXT DEFAULT NULL" +
                        ");";

        /**
         * These five each add one column to an older PATIENT table. email_confirmed and
         * email_confirm_expires are NOT NULL, and SQLite accepts that in ADD COLUMN only because
         * each has DEFAULT 0, which existing rows then read. The email, send_to_egisz and inn
         * columns read null.
         */
        public static final String SQL_ADD_EMAIL_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_EMAIL + " TEXT NULL";
        public static final String SQL_ADD_EMAIL_CONFIRM_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_EMAIL_CONFIRMED + " INTEGER DEFAULT 0 NOT NULL";
        public static final String SQL_ADD_SEND_TO_EGISZ_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_SEND_TO_EGISZ + " INTEGER DEFAULT NULL";
        public static final String SQL_ADD_INN_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_INN + " TEXT DEFAULT NULL";
        public static final String SQL_ADD_EMAIL_CONFIRM_EXPIRES_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_EMAIL_CONFIRM_EXPIRES + " INTEGER DEFAULT 0 NOT NULL";

        /**
         * Fails if PATIENT is absent. Under foreign-key enforcement, its rows are deleted first,
         * and that cascades to the eleven child tables.
         */
        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        /**
         * Returns the table name when called on an instance.
         */
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Stores settings as name and value text pairs per clinic, with a required integer in
     * setting__system. Nothing makes (setting_clinic_id, setting_name) unique, so one name can
     * occur more than once for a clinic. Rows are deleted with their clinic.
     */
    public static final class CLINIC_SETTINGS {
        public static final String TABLE_NAME = "CLINIC_SETTINGS";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_CLINIC_SETTING_CLINIC_ID = "setting_clinic_id";
        public static final String COLUMN_CLINIC_SETTING_NAME = "setting_name";
        public static final String COLUMN_CLINIC_SETTING_VALUE = "setting_value";
        public static final String COLUMN_CLINIC_SETTING_SYSTEM = "setting__system";

        /**
         * Plain CREATE TABLE, so it errors if the table exists. All five columns are required, so
         * inserts must set every value.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_CLINIC_SETTING_CLINIC_ID + " INTEGER NOT NULL, " +
                        COLUMN_CLINIC_SETTING_NAME + " TEXT NOT NULL, " +
                        COLUMN_CLINIC_SETTING_VALUE + " TEXT NOT NULL, " +
                        COLUMN_CLINIC_SETTING_SYSTEM + " INTEGER NOT NULL, " +
                        "FOREIGN KEY (" + COLUMN_CLINIC_SETTING_CLINIC_ID + ") REFERENCES " + CLINIC.TABLE_NAME + "(" + CLINIC.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";

        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        /**
         * Five names in the same order as SQL_CREATE_TABLE, so in a cursor built from this
         * projection, index 0 is _id and index 4 is setting__system.
         */
        public static String[] allColumns = {
                COLUMN_ID,
                COLUMN_CLINIC_SETTING_CLINIC_ID,
                COLUMN_CLINIC_SETTING_NAME,
                COLUMN_CLINIC_SETTING_VALUE,
                COLUMN_CLINIC_SETTING_SYSTEM
        };

        /**
         * Returns the table name when called on an instance.
         */
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Each document is identified by a unique document_guid and tied to a reception only by the
     * reception_guid text, with no foreign key. File contents go in document_data, the only BLOB
     * column, which may be null, alongside a required hash and an optional document_path.
     */
    public static final class RECEPTION_DOCUMENT {
        public static final String TABLE_NAME = "RECEPTION_DOCUMENT";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_RECEPTION_DOCUMENT_GUID = "document_guid";
        public static final String COLUMN_RECEPTION_RECORD_GUID = "reception_guid";
        public static final String COLUMN_TITLE = "document_title";
        public static final String COLUMN_FILE_NAME = "document_file_name";
        public static final String COLUMN_DATA = "document_data";
        public static final String COLUMN_HASH = "document_hash";
        public static final String COLUMN_DOCUMENT_PATH = "document_path";
        public static final String COLUMN_STATUS = "document_status";

        /**
         * Nine names in table order, including document_data, so a query using this projection
         * loads every document's BLOB into the cursor.
         */
        public static String[] allColumns = {
                COLUMN_ID,
                COLUMN_RECEPTION_DOCUMENT_GUID,
                COLUMN_RECEPTION_RECORD_GUID,
                COLUMN_TITLE,
                COLUMN_FILE_NAME,
                COLUMN_DATA,
                COLUMN_HASH,
                COLUMN_DOCUMENT_PATH,
                COLUMN_STATUS
        };

        /**
         * The same eight names minus document_data, the only BLOB column. Listing documents with
         * this projection avoids reading file contents, but indexes from 5 onward are shifted down
         * by one compared with allColumns.
         */
        public static String[] columns_without_documents = {
                COLUMN_ID,
                COLUMN_RECEPTION_DOCUMENT_GUID,
                COLUMN_RECEPTION_RECORD_GUID,
                COLUMN_TITLE,
                COLUMN_FILE_NAME,
                COLUMN_HASH,
                COLUMN_DOCUMENT_PATH,
                COLUMN_STATUS
        };

        /**
         * document_path is added as nullable text. status is added as NOT NULL DEFAULT 0, which
         * SQLite accepts in ADD COLUMN because of the default, so existing documents read 0.
         */
        public static final String SQL_ADD_DOCUMENT_PATH_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_DOCUMENT_PATH + " TEXT NULL; ";
        public static final String SQL_ADD_STATUS_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_STATUS + " INTEGER DEFAULT 0 NOT NULL;";

        /**
         * UNIQUE(document_guid) means a second insert with the same guid fails unless a conflict
         * clause is used. IF NOT EXISTS turns the statement into a no-op on an existing table.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_RECEPTION_DOCUMENT_GUID + " TEXT NOT NULL," +
                        COLUMN_RECEPTION_RECORD_GUID + " TEXT NOT NULL," +
                        COLUMN_TITLE + " TEXT NOT NULL," +
                        COLUMN_FILE_NAME + " TEXT NOT NULL," +
                        COLUMN_DATA + " BLOB NULL," +
                        COLUMN_HASH + " TEXT NOT NULL," +
                        COLUMN_DOCUMENT_PATH + " TEXT NULL," +
                        COLUMN_STATUS + " INTEGER DEFAULT 0 NOT NULL," +
                        "UNIQUE(" + COLUMN_RECEPTION_DOCUMENT_GUID + ")" +
                        "); ";

        /**
         * Groups rows by document_guid and selects every column plus min(_id). In SQLite, bare
         * columns beside a lone min() take their values from the row holding that minimum. So each
         * guid yields its earliest row, with min(_id) as an extra trailing column. For example,
         * rows 4 and 9 sharing a guid return row 4 only.
         */
        public static final String SQL_FIX_MULTIPLE_GUIDS_SELECT_DISTINCT = "select *, min(" + COLUMN_ID + ") from " + TABLE_NAME + " group by " + COLUMN_RECEPTION_DOCUMENT_GUID;

        /**
         * Fails if the table is absent, because it has no IF EXISTS.
         */
        public static final String DROP_BD =
                "DROP TABLE " + TABLE_NAME;

        /**
         * Returns the table name when called on an instance.
         */
        public String toString() {
            return TABLE_NAME;
        }
    }

    /**
     * Pairs workers with doctors, keyed on (worker_id, doctor_id). _id is only the name of that
     * constraint and not a column, so a duplicate pair is rejected. No foreign keys are declared
     * here.
     */
    public static final class WORKER_DOCTOR {
        public static final String TABLE_NAME = "WORKER_DOCTOR";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_WORKER_ID = "worker_id";
        public static final String COLUMN_DOCTOR_ID = "doctor_id";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_WORKER_ID + " INTEGER NOT NULL, " +
                        COLUMN_DOCTOR_ID + " INTEGER NOT NULL, " +
                        "constraint " + COLUMN_ID + " primary key (" + COLUMN_WORKER_ID + ", " + COLUMN_DOCTOR_ID + ")" +
                        ")";
    }

    /**
     * A single-column table whose patient_id is INTEGER PRIMARY KEY, so each patient can appear at
     * most once. A row disappears when its patient is deleted. Nothing in the schema limits the
     * table to one row.
     */
    public static class PATIENT_MAIN {
        public static final String TABLE_NAME = "PATIENT_MAIN";
        public static final String COLUMN_PATIENT_ID = "patient_id";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_PATIENT_ID + " INTEGER PRIMARY KEY, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";

        /**
         * Fails if the table is absent, because it has no IF EXISTS.
         */
        public static final String DROP_BD = "DROP TABLE " + TABLE_NAME;
    }

    /**
     * The key column here is named id, not _id. As INTEGER PRIMARY KEY without AUTOINCREMENT, it
     * aliases the rowid, so supplied ids are stored as given. deleted is NOT NULL with no default,
     * so every insert must set it.
     */
    public static class DMS_ORGANIZATION {
        public static final String TABLE_NAME = "DMS_ORGANIZATION";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_INN = "inn";
        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_DELETED = "deleted";

        /**
         * IF NOT EXISTS makes this a no-op when the table exists. Only name and deleted are
         * required, while inn and address may be null.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY, " +
                        COLUMN_NAME + " TEXT NOT NULL, " +
                        COLUMN_INN + " TEXT, " +
                        COLUMN_ADDRESS + " TEXT, " +
                        COLUMN_DELETED + " BOOLEAN NOT NULL" +
                        ");";

        /**
         * Fails if the table is absent, because it has no IF EXISTS.
         */
        public static final String DROP_BD = "DROP TABLE " + TABLE_NAME;
    }

    /**
     * A policy's identity is action_id, a text primary key. id is a plain INTEGER that may be null
     * or repeated, so lookups that must hit one row should use action_id. company_id matches
     * DMS_ORGANIZATION.id only through the join in SQL_SELECT_DMS_POLICIES, since no foreign key
     * is declared.
     */
    public static class DMS_POLICY {
        public static final String TABLE_NAME = "DMS_POLICY";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_ACTION_ID = "action_id";
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_COMPANY_ID = "company_id";
        public static final String COLUMN_NUMBER = "number";
        public static final String COLUMN_DATE_START = "date_start";
        public static final String COLUMN_DATE_END = "date_end";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_ERROR = "error";

        /**
         * Rows cascade with their patient. company_id and status are required, while number, both
         * dates and error may be null.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER, " +
                        COLUMN_ACTION_ID + " TEXT PRIMARY KEY, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_COMPANY_ID + " INTEGER NOT NULL, " +
                        COLUMN_NUMBER + " TEXT, " +
                        COLUMN_DATE_START + " TEXT, " +
                        COLUMN_DATE_END + " TEXT, " +
                        COLUMN_STATUS + " INTEGER NOT NULL, " +
                        COLUMN_ERROR + " TEXT, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE" +
                        ");";

        /**
         * Takes one ? parameter bound to the patient id. Result columns come in this order: 0 id,
         * 1 action_id, 2 patient_id, 3 company_id, 4 organization name, 5 number, 6 date_start, 7
         * date_end, 8 status, 9 error. LEFT JOIN keeps policies whose company_id matches no
         * organization, returning null for index 4.
         */
        public static final String SQL_SELECT_DMS_POLICIES = "SELECT " +
                TABLE_NAME + "." + COLUMN_ID + ", " +
                TABLE_NAME + "." + COLUMN_ACTION_ID + ", " +
                TABLE_NAME + "." + COLUMN_PATIENT_ID + ", " +
                TABLE_NAME + "." + COLUMN_COMPANY_ID + ", " +
                DMS_ORGANIZATION.TABLE_NAME + "." + DMS_ORGANIZATION.COLUMN_NAME + ", " +
                TABLE_NAME + "." + COLUMN_NUMBER + ", " +
                TABLE_NAME + "." + COLUMN_DATE_START + ", " +
                TABLE_NAME + "." + COLUMN_DATE_END + ", " +
                TABLE_NAME + "." + COLUMN_STATUS + ", " +
                TABLE_NAME + "." + COLUMN_ERROR + " " +
                "FROM " + TABLE_NAME +
                " LEFT JOIN " + DMS_ORGANIZATION.TABLE_NAME +
                " ON " + TABLE_NAME + "." + COLUMN_COMPANY_ID +
                " = " + DMS_ORGANIZATION.TABLE_NAME + "." + DMS_ORGANIZATION.COLUMN_ID +
                " WHERE " + TABLE_NAME + "." + COLUMN_PATIENT_ID + "=?";

        /**
         * Fails if the table is absent, because it has no IF EXISTS.
         */
        public static final String DROP_BD = "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Each row stores one taxation entry for a patient, keyed for lookups by a unique action_id.
     * It holds the year, a sum that defaults to 0, the payer's name and birthdate, a status, an
     * optional error, and a timestamp that defaults to 0. Rows cascade with the patient.
     */
    public static class PATIENT_TAXATION {
        public static final String TABLE_NAME = "PATIENT_TAXATION";
        public static final String COLUMN_ID = "_id";
        public static final String COLUMN_ACTION_ID = "action_id";
        /**
         * Evaluates to index_PATIENT_TAXATION_action_id. It is private and used only to name the
         * index in SQL_CREATE_INDEX.
         */
        private static final String GUID_INDEX = "index_" + TABLE_NAME + "_" + COLUMN_ACTION_ID;
        public static final String COLUMN_PATIENT_ID = "patient_id";
        public static final String COLUMN_ORDER_TYPE = "order_type";
        public static final String COLUMN_YEAR = "year";
        public static final String COLUMN_SUM = "sum";
        public static final String COLUMN_PAYER_FIO = "payer_fio";
        public static final String COLUMN_PAYER_BIRTHDATE = "payer_birthdate";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_ERROR = "error";
        public static final String COLUMN_TIMESTAMP = "timestamp";

        /**
         * action_id, patient_id, year, payer_fio, payer_birthdate and status must be supplied on
         * every insert. order_type and error may be null.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        COLUMN_ACTION_ID + " TEXT NOT NULL, " +
                        COLUMN_PATIENT_ID + " INTEGER NOT NULL, " +
                        COLUMN_ORDER_TYPE + " INTEGER, " +
                        COLUMN_YEAR + " INTEGER NOT NULL, " +
                        COLUMN_SUM + " REAL DEFAULT 0, " +
                        COLUMN_PAYER_FIO + " TEXT NOT NULL, " +
                        COLUMN_PAYER_BIRTHDATE + " TEXT NOT NULL, " +
                        COLUMN_STATUS + " INTEGER NOT NULL, " +
                        COLUMN_ERROR + " TEXT, " +
                        COLUMN_TIMESTAMP + " INTEGER DEFAULT 0, " +
                        "FOREIGN KEY (" + COLUMN_PATIENT_ID + ") REFERENCES " + PATIENT.TABLE_NAME + "(" + PATIENT.COLUMN_ID + ") ON DELETE CASCADE UNIQUE (" + COLUMN_ACTION_ID + ")" +
                        ");";

        /**
         * Plain CREATE INDEX without IF NOT EXISTS, so running it a second time fails because the
         * index already exists.
         */
        public static final String SQL_CREATE_INDEX = "CREATE INDEX " + GUID_INDEX + " ON " + TABLE_NAME + "(" + COLUMN_ACTION_ID + ");";

        /**
         * Takes one ? parameter bound to an action_id. It returns zero rows if no entry has that
         * id, and one row with a null barcode when the patient has no CLINIC_PATIENT link.
         * Otherwise it returns one row per link. The select list writes CLINIC_PATIENT as literal
         * text rather than through TABLE_NAME, so renaming that table means editing this string
         * too.
         */
        public static final String SQL_GET_TAXATION_USER_BARCODE = "SELECT CLINIC_PATIENT." + CLINIC_PATIENT.COLUMN_BARCODE +
                " FROM " + TABLE_NAME + " LEFT JOIN " + CLINIC_PATIENT.TABLE_NAME +
                " ON " + TABLE_NAME + "." + COLUMN_PATIENT_ID + " = " + CLINIC_PATIENT.TABLE_NAME + "." + CLINIC_PATIENT.COLUMN_PATIENT_ID +
                " WHERE " + TABLE_NAME + "." + COLUMN_ACTION_ID + "=?";

        /**
         * Adds timestamp with default 0, which every existing taxation row then reads.
         */
        public static final String SQL_ADD_TIMESTAMP_COLUMN = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_TIMESTAMP + " INTEGER default 0;";

        /**
         * Fails if the table is absent, because it has no IF EXISTS.
         */
        public static final String DROP_BD = "DROP TABLE " + TABLE_NAME;
    }
}
