/*
 * Brings locally tracked reception documents in line with the files on disk and requests downloads
 * for the missing ones. fetch runs on the IO scope in two passes. The first pass moves an existing
 * import file into filesDir under the document GUID, or marks an already present file as Success,
 * and collects the rest. buildLoadList pairs each collected document with a barcode through the
 * contract GUID or the server record history, and each pair becomes one download request. The
 * second pass re-hashes Error documents whose file exists and restores Success on a digest match.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlin.Pair
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToLogRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetTransferDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.DownloadHelper

class FileRepository(context: Context) {
    private val TAG = "FileRepository"

    private val db: DBHelper = ApplicationDataManager.getInstance(context).database

    private val docDB: ReceptionRecordDocumentsDBHelper = ApplicationDataManager.getInstance(context).docsDatabase

    private val filesDir: String = ApplicationDataManager.getInstance(context).filesDir

    /**
     * Each fetch call launches a new coroutine here and returns at once, so callers get no signal
     * when loading or repair has finished.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)
    private val service: ApiService = ApiClient.getService(context)

    private val downloader = DownloadHelper(context)

    /**
     * The repair pass runs even when the load pass throws, because each pass has its own try
     * block.
     */
    fun fetch() {
        scope.launch {
            try {

                // Check for existing files
                val filesToLoad = arrayListOf<ReceptionDocumentEntity>()
                val notLoadedDocuments = docDB.getNotLoadedDocuments()
                for (document in notLoadedDocuments) {
                    // A null documentPath means there is no import source, so the document falls
                    // through to the exists check or the download list.
                    val importFile = if (document.documentPath != null) File(document.documentPath) else null
                    val exportFile = File(filesDir, document.documentGUID)
                    if (importFile != null && importFile.exists() && importFile.isFile) {
                        // Copy existing file
                        try {
                            // The copy overwrites any earlier target. If it throws, the source is
                            // not deleted and the document is marked Error.
                            importFile.copyTo(exportFile, true)
                            importFile.delete()
                            // Update document state
                            document.status = ReceptionDocumentStatus.Success
                            // Clearing the path stops a later run from treating this document as
                            // an import again.
                            document.documentPath = null
                            docDB.updateDocument(document, document.documentGUID)
                        } catch (e: Exception) {
                            docDB.setDocumentStatus(document.documentGUID, ReceptionDocumentStatus.Error)
                        }
                    } else if (exportFile.exists()) {
                        // A file already present under the GUID is accepted as Success without
                        // checking its hash.
                        docDB.setDocumentStatus(document.documentGUID, ReceptionDocumentStatus.Success)
                    } else {
                        // Documents with neither an import source nor a target file are the only
                        // ones sent to buildLoadList.
                        filesToLoad.add(document)
                    }
                }

                // New files found to load
                if (filesToLoad.isNotEmpty()) {
                    // Look in UserRecords and Documents

                    val phone = db.getMainUser().Phone
                    val loadList = buildLoadList(filesToLoad)
                    for ((barcode, document) in loadList) {
                        val request = GetTransferDataRequest(medorgId, barcode, phone, document.documentGUID)
                        // A document matched under several barcodes appears once per barcode in
                        // loadList, so it is requested once for each.
                        downloader.getFile(request)
                    }
                }
            } catch (e: Exception) {

                // Log error
                scope.launch {
                    try {
                        val mainUser = db.getMainUser()
                        val barcode = db.getUserBarcode(medorgId, mainUser.PatientId)
                        val logRequest = AddToLogRequest(
                            medorgId,
                            barcode,
                            mainUser.Phone,
                            "Error",
                            "FileRepository",
                            "Failed to load files: ${e.message}"
                        )
                        service.addToLog(logRequest)
                    } catch (e: Exception) { }
                }
                Log.e(TAG, "Failed to load files: ${e.message}")
            }

            // Repair broken documents
            try {

                // This pass only promotes Error documents whose file exists, whether from a failed
                // copy or from a finished download. A document with no file stays Error.
                val errorFiles = docDB.getDocumentsWithStatus(ReceptionDocumentStatus.Error)
                for (doc in errorFiles) {
                    val file = File(filesDir, doc.documentGUID)
                    if (file.exists()) {
                        val md5 = getFileMD5(file)
                        // getFileMD5 returns a Base64 digest or null, so this only succeeds when
                        // doc.hash holds the digest in the same encoding.
                        if (md5.equals(doc.hash, ignoreCase = true)) {
                            docDB.setDocumentStatus(doc.documentGUID, ReceptionDocumentStatus.Success)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to repair files: ${e.message}")
            }
        }
    }

    /**
     * Links each document to a barcode, returning one barcode-document pair per match, and marks
     * any document that matches no barcode as Error before returning.
     */
    private suspend fun buildLoadList(files: List<ReceptionDocumentEntity>): List<Pair<String, ReceptionDocumentEntity>> {
        val phone = db.getMainUser().Phone
        val linkedFiles = arrayListOf<Pair<String, ReceptionDocumentEntity>>()
        // Tracks matched document GUIDs so that a document matched under several barcodes counts
        // only once in the final size check.
        val usedFiles = LinkedHashSet<String>()

        // Foreach barcode
        val barcodes = db.getUserBarcodes()
        // pair.first keys the contract GUID lookup, and pair.second is the value sent as the
        // barcode in requests and in the returned pairs.
        for (pair in barcodes) {
            // GUID sync
            val contractGUID = db.getUserContractGUID(pair.first)
            // entry serves only as a found flag. The contract branch below re-filters files to
            // collect every match, not just the first.
            var entry = if (contractGUID != null) {
                files.firstOrNull { e -> e.receptionRecordGUID == contractGUID }
            } else null
            // A contract GUID match adds every file for that contract and skips the
            // records request for this barcode.
            if (contractGUID != null && entry != null) {
                for (match in files.filter { e -> e.receptionRecordGUID == contractGUID }) {
                    linkedFiles.add(Pair(pair.second, match))
                    usedFiles.add(match.documentGUID)
                }
                continue
            }

            // Identify contract by barcode
            val request = ReceptionRecordsRequest(medorgId, 0, pair.second, phone)
            // This is one network call per barcode without a contract match, made inside the
            // caller's coroutine. A thrown error ends buildLoadList and falls into fetch's outer
            // catch.
            val history = service.getUserRecords(request)
            for (file in files) {

                // Check documents
                var found = false
                // A document matches a record either by its reception record GUID or by appearing
                // among that record's signed documents. That second check costs one database query
                // per file per record until a match is found.
                for (record in history.history) {

                    // GUID check
                    if (file.receptionRecordGUID == record.internetEntryGUID) {
                        found = true
                        break;
                    }

                    // Check inside signed documents
                    val signedDocs = db.getReceptionSignedDocuments(record.internetEntryGUID)
                    entry = signedDocs?.firstOrNull{e -> e.documentGUID == file.documentGUID }
                    if  (entry != null) {
                        found = true
                        break
                    }
                }
                if (found) {
                    linkedFiles.add(Pair(pair.second, file))
                    usedFiles.add(file.documentGUID)
                }
            }
        }
        // Example: with 5 files of which 3 distinct GUIDs matched, this logs 2 and marks those 2
        // as Error, and fetch then skips them.
        if (files.size != usedFiles.size) {
            Log.e(TAG, "Failed to identify ${files.size - usedFiles.size} documents")
            val broken = files.filter { e -> !usedFiles.contains(e.documentGUID) }
            for (document in broken) {
                docDB.setDocumentStatus(document.documentGUID, ReceptionDocumentStatus.Error)
            }
        }
        return linkedFiles
    }

    /**
     * Get file MD5 hash checksum
     */
    @OptIn(ExperimentalEncodingApi::class)
    private fun getFileMD5(file: File): String? {
        if (!file.isFile) {
            return null
        }
        try {
            val digest = MessageDigest.getInstance("MD5")
            // The file is streamed in 4096-byte chunks, so large files are never read fully into
            // memory.
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(4096)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            val digestBytes = digest.digest()
            // MD5 yields 16 bytes, which become a 24-character Base64 string rather than hex.
            return Base64.encode(digestBytes)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get md5 of file: ${e.message}")
        }
        // Returns null both for a path that is not a regular file and for any read or digest
        // failure.
        return null
    }
}
