/*
 * Stores and queries rows of reception-record documents in the RECEPTION_DOCUMENT table through a
 * shared DBHelper. The list and single-document reads build a cursor and hand it to
 * readAllDocuments, which turns each row into a ReceptionDocumentEntity and closes the cursor. The
 * status helpers work on the document_status column alone. Rows are matched by document GUID, and
 * full updates also require the reception GUID to match. Every method is synchronized on this
 * helper instance, so calls made through one helper run one at a time.
 */
package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus;

/**
 * Хранилище документов, связанных с записью на прием
 */
public class ReceptionRecordDocumentsDBHelper {
    /**
     * Holds no connection of its own; each call asks it for a readable or writable database.
     */
    private final DBHelper _db;

    public ReceptionRecordDocumentsDBHelper(DBHelper db){
        _db = db;
    }

    /**
     * Выборка всех документов, связанных с записью на прием
     */
    public synchronized List<ReceptionDocumentEntity> readAllDocumentsAtReceptionRecordGUID(String receptionRecordGUID){

        SQLiteDatabase sqLiteDatabase = _db.getReadableDatabase();
        // Matched on reception_guid; a record with no documents gives an empty list.
        Cursor cursor = sqLiteDatabase.query("RECEPTION_DOCUMENT", DBContract.RECEPTION_DOCUMENT.columns_without_documents, "reception_guid" +
                       "=?", new String[]{receptionRecordGUID}, null, null, null);

        List<ReceptionDocumentEntity> documents = readAllDocuments(cursor);

        cursor.close();
        return documents;
    }

    /**
     * Выборка документов с заданным статусом
     */
    public synchronized List<ReceptionDocumentEntity> getDocumentsWithStatus(ReceptionDocumentStatus status){

        SQLiteDatabase sqLiteDatabase = _db.getReadableDatabase();
        // Status is stored as its integer code, so the query compares against String.valueOf of
        // that code.
        Cursor cursor = sqLiteDatabase.query("RECEPTION_DOCUMENT", DBContract.RECEPTION_DOCUMENT.columns_without_documents, "document_status" +
                "=?", new String[]{String.valueOf(status.getStatus())}, null, null, null);

        List<ReceptionDocumentEntity> documents = readAllDocuments(cursor);

        cursor.close();
        return documents;
    }

    /**
     * Выборка документов со статусом Unknown
     */
    public synchronized List<ReceptionDocumentEntity> getNotLoadedDocuments(){
        // Unknown is also the status readAllDocuments assigns when the cursor has no status
        // column.
        return getDocumentsWithStatus(ReceptionDocumentStatus.Unknown);
    }

    /**
     * Получение документа по идентификатору
     */
    public synchronized ReceptionDocumentEntity getDocumentByGUID(String documentGUID){

        SQLiteDatabase sqLiteDatabase = _db.getReadableDatabase();
        // Unlike the list queries, this lookup asks for allColumns.
        Cursor cursor = sqLiteDatabase.query("RECEPTION_DOCUMENT", DBContract.RECEPTION_DOCUMENT.allColumns, "document_guid" +
                "=?", new String[]{documentGUID}, null, null, null);

        List<ReceptionDocumentEntity> documents = readAllDocuments(cursor);
        cursor.close();
        // A document is returned only when exactly one row matches; zero or several matches give
        // null.
        if (documents.size() == 1)
            return documents.get(0);
        else
            return null;
    }

    /**
     * Определение количества имеющихся документов по идентификатору
     */
    public synchronized int getDocumentCountForGUID(String documentGUID){

        SQLiteDatabase sqLiteDatabase = _db.getReadableDatabase();
        // Only _id is fetched because just the row count is needed; 0 means the GUID is not
        // stored.
        Cursor cursor = sqLiteDatabase.query("RECEPTION_DOCUMENT", new String[] { "_id" }, "document_guid" +
                "=?", new String[]{documentGUID}, null, null, null);


        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Удаление документов по заданному идентификатору
     */
    public synchronized boolean deleteDocument(String documentGUID)
    {
        SQLiteDatabase db = _db.getWritableDatabase();
        int result = db.delete(
                "RECEPTION_DOCUMENT",
                "document_guid" +
                        "=?", new String[]{documentGUID});
        // True only when exactly one row was removed; removing none, or several rows sharing the
        // GUID, gives false.
        return result == 1;
    }

    /**
     * Сохранение документа
     */
    public synchronized void writeDocument(ReceptionDocumentEntity document, SQLiteDatabase writableDb) throws Exception {

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // No document_status is put, so a new row gets the table's default for that column.
        values.put("document_guid", document.documentGUID);
        values.put("reception_guid", document.receptionRecordGUID);
        values.put("document_title", document.title);
        values.put("document_file_name", document.fileName);
        values.put("document_hash", document.hash);
        values.put("document_data", document.data);
        values.put("document_path", document.documentPath);

        // Insert the new row, returning the primary key value of the new row
        long newRowId = writableDb.insertOrThrow("RECEPTION_DOCUMENT", null, values);

        // insertOrThrow raises SQLException when the insert fails; a negative id reaching this
        // line is turned into an Exception that names the code.
        if(newRowId < 0)
            throw  new Exception("failed to add document to db; error code: " + newRowId);
    }

    /**
     * Writes through the helper's own writable database, whereas the two-argument form writes
     * through whatever handle the caller passes.
     */
    public synchronized void writeDocument(ReceptionDocumentEntity document) throws Exception {
        writeDocument(document, _db.getWritableDatabase());
    }


    /**
     * Обновление документа в БД
     */
    public synchronized boolean updateDocument(ReceptionDocumentEntity document, String documentGUID){

        // Any exception from the update, such as one from a null status, is logged and reported as
        // false instead of propagating.
        try {
            return updateDocument(_db.getWritableDatabase(), document, documentGUID);
        }
        catch(Exception ex)
        {
            Log.e("DB", "Ошибка при обновлении документа" + ex.getMessage());
        }
        return false;
    }

    /**
     * Обновление документа в БД
     */

    private synchronized boolean updateDocument(SQLiteDatabase db, ReceptionDocumentEntity document, String documentGUID)
    {
        // Title and file name are not written; only data, path, GUID, hash and status change.
        ContentValues values = new ContentValues();
        values.put("document_data", document.data);
        values.put("document_path", document.documentPath);
        // The row is found by the documentGUID argument but this column is set from the entity, so
        // an entity with a different GUID renames the stored row.
        values.put("document_guid", document.documentGUID);
        values.put("document_hash", document.hash);
        values.put("document_status", document.status.getStatus());

        // Row is selected by document GUID and reception record GUID
        long count = db.update(
                "RECEPTION_DOCUMENT",
                values,
                "document_guid" + "= ? and " +
                "reception_guid" + "= ?",
                new String[]{String.valueOf(documentGUID), document.receptionRecordGUID});
        // True when at least one row matched both GUIDs.
        return count > 0;

    }


    /**
     * Разбор курсора для получения массива документов
     */
    public synchronized List<ReceptionDocumentEntity> readAllDocuments(Cursor cursor)
    {
        List<ReceptionDocumentEntity> itemIds = new ArrayList<>();

        while(cursor.moveToNext()) {

            // Indexes are looked up by name on each row, so any projection works; a column absent
            // from the cursor yields -1 and its field keeps its default.
            int itemIndex = cursor.getColumnIndex("_id");
            int fileNameIndex = cursor.getColumnIndex("document_file_name");
            int dataIndex = cursor.getColumnIndex("document_data");
            int hashIndex = cursor.getColumnIndex("document_hash");
            int documentGuidIndex = cursor.getColumnIndex("document_guid");
            int receptionGuidIndex = cursor.getColumnIndex("reception_guid");
            int titleIndex = cursor.getColumnIndex("document_title");
            int pathIndex = cursor.getColumnIndex("document_path");
            int statusIndex = cursor.getColumnIndex("document_status");
            // Defaults for absent columns: id 0, empty strings, a null path, and status Unknown as
            // set in the else branch below.
            int itemId = 0;
            String title = "";
            String fileName = "";
            String receptionGuid = "";
            String documentGuid = "";
            String hash = "";
            String documentPath = null;
            ReceptionDocumentStatus status = null;

            if(itemIndex >= 0)
                itemId = cursor.getInt(itemIndex);
            if(documentGuidIndex >= 0)
                documentGuid = cursor.getString(documentGuidIndex);
            if(receptionGuidIndex >= 0)
                receptionGuid = cursor.getString(receptionGuidIndex);
            if(titleIndex >= 0)
                title = cursor.getString(titleIndex);
            if(fileNameIndex >= 0)
                fileName = cursor.getString(fileNameIndex);
            // the blob is read but not kept in the entity
            if(dataIndex >= 0)
                cursor.getBlob(dataIndex);
            if(hashIndex >= 0)
                hash = cursor.getString(hashIndex);
            if(pathIndex >= 0)
                documentPath = cursor.getString(pathIndex);
            // The status integer is decoded back to the enum with fromInt.
            if(statusIndex >= 0)
                status = ReceptionDocumentStatus.Companion.fromInt(cursor.getInt(statusIndex));
            else
                status = ReceptionDocumentStatus.Unknown;

            itemIds.add(new ReceptionDocumentEntity(itemId, receptionGuid, documentGuid, title, fileName, hash, documentPath, status));
        }

        // The cursor is closed here, so callers cannot read from it after this returns.
        cursor.close();

        return itemIds;
    }

    /**
     * Установка нового статуса для документа
     */
    public synchronized boolean setDocumentStatus(String documentGUID, ReceptionDocumentStatus status)
    {
        // Stays false when the update throws or changes anything other than exactly one row.
        boolean result = false;

        try {


            SQLiteDatabase db = _db.getWritableDatabase();

            // New value for one column
            ContentValues values = new ContentValues();
            values.put("document_status", status.getStatus());

            long count = db.update(
                    "RECEPTION_DOCUMENT",
                    values,
                    "document_guid" +
                            "=?", new String[]{documentGUID});
            // Only one updated row counts as success; if several rows share the GUID they are all
            // updated but false is returned.
            result = count == 1;

        }
        catch(Exception exp)
        {
            Log.e("DB", "Failed to update document status: " + exp.getMessage());
        }

        return result;
    }

    /**
     * Получение статуса документа
     */
    public synchronized ReceptionDocumentStatus getDocumentStatus(String documentGUID)
    {
        ReceptionDocumentStatus result = null;

        SQLiteDatabase db = _db.getReadableDatabase();
        Cursor cursor = db.query(
                "RECEPTION_DOCUMENT",
                new String[] { "document_status" },
                "document_guid" +
                        "=?", new String[]{documentGUID},
                null,
                null,
                null,
                null );

        // Only the first matching row is read; column 0 is document_status because it is the only
        // projected column, and no match leaves the result null.
        if(cursor.moveToNext()) {
            result = ReceptionDocumentStatus.Companion.fromInt(cursor.getInt(0));
        }

        cursor.close();

        return result;
    }

}
