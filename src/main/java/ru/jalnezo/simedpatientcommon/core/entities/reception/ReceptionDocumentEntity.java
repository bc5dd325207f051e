/*
 * Holds one document row tied to a reception record or action, together with the load status of
 * its file. The seven-argument constructor delegates to the full one with id 0.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception;

/**
 * Документ, связанный с записью на приём или действием (таблица RECEPTION_DOCUMENT).
 * Файл документа хранится в каталоге документов под именем documentGUID.
 */
public class ReceptionDocumentEntity {
    public int id;
    public String receptionRecordGUID;
    public String documentGUID;
    public String title;
    public String fileName;
    public String hash;
    public String documentPath;
    public ReceptionDocumentStatus status;
    /**
     * Neither constructor sets the file bytes, so this stays null until it is assigned directly.
     */
    public byte[] data;

    public ReceptionDocumentEntity(int id, String receptionRecordGUID, String documentGUID, String title,
                                   String fileName, String hash, String documentPath,
                                   ReceptionDocumentStatus status) {
        this.id = id;
        this.receptionRecordGUID = receptionRecordGUID;
        this.documentGUID = documentGUID;
        this.title = title;
        this.fileName = fileName;
        this.hash = hash;
        this.documentPath = documentPath;
        this.status = status;
    }

    public ReceptionDocumentEntity(String receptionRecordGUID, String documentGUID, String title,
                                   String fileName, String hash, String documentPath,
                                   ReceptionDocumentStatus status) {
        // Only the id is fixed at 0; every other field is taken as given.
        this(0, receptionRecordGUID, documentGUID, title, fileName, hash, documentPath, status);
    }
}
