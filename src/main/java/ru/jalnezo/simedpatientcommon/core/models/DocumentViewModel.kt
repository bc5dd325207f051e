/*
 * Tracks one current reception document and publishes its local file, error text, loading flag and
 * saving flag as state flows, and copies stored PDFs into the public Downloads folder.
 * openDocument records the document and checks its status in the documents database, then
 * reloadCurrentDocument shows the file kept under filesDir with the document GUID as its name, or
 * else an error or a loading state. saveFile, saveCurrentFile and saveAllDocuments launch work on
 * scope and all write through _saveFile. _isSaving is set before a save starts and cleared by
 * completion callbacks, and the single-file saves will not start while it is set.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.core.helpers.FileHelper

class DocumentViewModel(application: Application) : BaseViewModel(application) {
    companion object {
        const val DOCUMENT_FILE_MISSING = "ru.jalnezo.simedpatientcommon.models.documents.DOCUMENT_FILE_MISSING"
    }

    /**
     * Each downloaded document is stored directly in this folder, named by its documentGUID.
     */
    val filesDir: File = File(ApplicationDataManager.getInstance(getApplication()).filesDir)

    private val TAG = "DocumentViewModel";

    /**
     * Stays null until reloadCurrentDocument finds the current document's file on disk.
     */
    private val _file = MutableStateFlow<File?>(null)
    val file = _file.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    /**
     * Stays true while the file is missing and the status is not Error, until
     * reloadCurrentDocument runs again and finds the file or an Error status.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading = _isLoading.asStateFlow()

    /**
     * saveFile and saveCurrentFile refuse to start while this is true; saveAllDocuments sets it
     * without checking.
     */
    private val _isSaving = MutableStateFlow(false)
    val isSaving = _isSaving.asStateFlow()

    private var docDB: ReceptionRecordDocumentsDBHelper = ApplicationDataManager.getInstance(getApplication()).docsDatabase

    /**
     * Its GUID is both the key for database status lookups and the file name under filesDir.
     */
    private var _currentDoc: ReceptionDocumentEntity? = null

    fun openDocument(doc: ReceptionDocumentEntity, userId: Int) {
        // Opening the same GUID again keeps the current state, so reset must clear _currentDoc
        // before the same document can be opened from scratch.
        if (doc.documentGUID == _currentDoc?.documentGUID) {
            return;
        }
        _currentDoc = doc;
        // Cleared before the status check so the previous document's file or error is not shown
        // for the new one.
        _file.value = null
        _error.value = null

        val status = getCurrentDocStatus()
        // An Unknown status shows an error and leaves _file empty.
        if (status == ReceptionDocumentStatus.Unknown) {
            _isLoading.value = false
            _error.value = "Невозможно загрузить файл. Попробуйте обновить данные."
        } else {
            reloadCurrentDocument()
        }
    }

    fun reloadCurrentDocument() {
        _currentDoc?.let { doc ->
            val file = File(filesDir, doc.documentGUID)
            // A file on disk wins over the database status, so an existing file is shown even if
            // the status is Error.
            if (file.exists()) {
                _file.value = file
                _isLoading.value = false
                _error.value = null
            } else {
                val status = getCurrentDocStatus();
                if (status == ReceptionDocumentStatus.Error) {
                    _isLoading.value = false
                    _error.value = "Не удалось загрузить документ. Попробуйте запросить его повторно."
                } else {
                    // Any status other than Error with no file, such as Loading, Success or null,
                    // counts as still loading.
                    _isLoading.value = true
                }
            }
        }
    }

    /**
     * Clearing _currentDoc lets openDocument reload a document with the same GUID.
     */
    fun reset() {
        _file.value = null
        _error.value = null
        _isSaving.value = false
        _isLoading.value = false
        _currentDoc = null
    }

    fun getCurrentDocId(): String? {
        return _currentDoc?.documentGUID
    }

    /**
     * Reads the database on every call; null when there is no current document.
     */
    private fun getCurrentDocStatus(): ReceptionDocumentStatus? {
        return _currentDoc?.let { doc ->
            docDB.getDocumentStatus(doc.documentGUID)
        }
    }

    /**
     * Works on the given document rather than the current one, and only a Success status leads to
     * a save.
     */
    fun saveFile(doc: ReceptionDocumentEntity, userId: Int, activity: Activity) {
        var status = docDB.getDocumentStatus(doc.documentGUID)

        // An in-progress save or a document still downloading only shows a toast and changes no
        // state.
        if (_isSaving.value || status == ReceptionDocumentStatus.Loading) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Дождитесь окончания загрузки", Toast.LENGTH_LONG).show()
            }
            return;
        }

        if (status == ReceptionDocumentStatus.Success) {
            _isSaving.value = true

            // The completion passed to _saveFile clears _isSaving; the catch covers exceptions
            // that escape _saveFile.
            scope.launch {
                try {
                    val fileName = doc.fileName
                    val docFile = File(filesDir, doc.documentGUID)

                    _saveFile(docFile, fileName, activity, false, true) {
                        _isSaving.value = false;
                    };
                } catch (e: Exception) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "Не удалось загрузить файл: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    _isSaving.value = false
                }
            }
        } else {
            activity.runOnUiThread {
                Toast.makeText(activity, "Невозможно загрузить документ. Попробуйте запросить его заново.", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Does not check the database status, and opens the file after saving; with no current
     * document it does nothing.
     */
    fun saveCurrentFile(activity: Activity) {
        if (_isSaving.value) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Дождитесь окончания загрузки", Toast.LENGTH_LONG).show()
            }
            return;
        }

        _currentDoc?.let { doc ->
            _isSaving.value = true
            scope.launch {
                val docFile = File(filesDir, doc.documentGUID)
                val fileName = doc.fileName;

                _saveFile(docFile, fileName, activity, true, true) {
                    _isSaving.value = false;
                };
            }
        }
    }

    // Copies the stored document into the public Downloads folder, optionally opening it afterwards.
    private fun _saveFile(file: File, fileName: String, activity: Activity, toOpen: Boolean, showToasts: Boolean, completion: (() -> Unit)? = null): Boolean {
        // Toasts are posted to the UI thread because this can run from a coroutine on scope.
        val showMessage: (String) -> Unit = { message ->
            if (showToasts) {
                activity.runOnUiThread {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                }
            }
        }

        // Runs once the write finishes: it clears the caller's state first, then reports; a null
        // uri means the write failed.
        val fileCompletion: (Uri?) -> Unit = { uri ->
            completion?.invoke()
            showMessage(if (uri == null) "Не удалось загрузить файл" else "Файл сохранён в папку \"Загрузки\"")

            if (toOpen && uri != null) {
                try {
                    // The viewer opens the internal copy through the FileProvider authority
                    // packageName + ".fileprovider", not the Downloads copy, with the type fixed
                    // as PDF.
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        setDataAndType(
                            FileProvider.getUriForFile(
                                activity,
                                activity.packageName + ".fileprovider",
                                file
                            ),
                            "application/pdf"
                        )
                        // The read-grant flag lets the chosen viewer read the content URI;
                        // NO_HISTORY keeps the viewer off the back stack.
                        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY
                    }
                    activity.startActivity(Intent.createChooser(intent, "Открыть файл"))
                } catch (_: ActivityNotFoundException) {
                    // Thrown when no installed app can handle a PDF view intent.
                    showMessage("Не установлено приложение для просмотра PDF файлов")
                } catch (_: Exception) {
                    showMessage("Не удалось открыть файл")
                }
            }
        }

        try {
            // On Android 10 and later the whole file is read into memory and the result is whether
            // FileHelper returned a URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val data = file.readBytes();
                val uri = FileHelper.saveBytesInDownloadFolder(getApplication(), data, "application/pdf", fileName, fileCompletion);
                return uri != null;
            } else {
                // Below Android 10 the write needs storage permission; without it control falls
                // through and returns false.
                if (FileHelper.checkPermissions(activity)) {
                    val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    FileHelper.writeFile(downloadsDir, file.readBytes(), fileName, { file ->
                        fileCompletion(if (file == null) null else Uri.fromFile(file))
                    }, false)

                    // True here means the write was started; its outcome reaches fileCompletion
                    // through the callback.
                    return true;
                }
            }
        }
        catch (e: Exception) {
            // Covers readBytes on a missing file as well as failures inside FileHelper.
            showMessage("Не удалось загрузить файл: ${e.message}")
        }

        // Reached when the permission check fails or an exception is caught above, so callers
        // still get their completion.
        completion?.invoke()
        return false
    }

    /**
     * Per-file toasts are turned off, and a single summary toast follows; an empty list shows the
     * success message.
     */
    fun saveAllDocuments(docs: List<ReceptionDocumentEntity>, userId: Int, activity: Activity) {
        val showMessagge: (String) -> Unit = { message: String ->
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }

        _isSaving.value = true;

        scope.launch {
            var failed = false
            for (doc in docs) {
                try {
                    val docFile = File(filesDir, doc.documentGUID)
                    val fileName = doc.fileName
                    // A false result shows a toast and the loop goes on, so three failed files
                    // give three toasts and no success message.
                    if(!_saveFile(docFile, fileName, activity, false, false) ) {
                        failed = true
                        showMessagge("Невозможно сохранить файлы")
                    }
                } catch (e: Exception) {
                    showMessagge("Невозможно сохранить файлы")
                    // An exception stops the remaining documents; invokeOnCompletion still clears
                    // _isSaving, since no per-file completion is passed here.
                    return@launch
                }
            }

            if (!failed) {
                showMessagge("Сохранено в папку \"Загрузки\"")
            }
        }.invokeOnCompletion { _isSaving.value = false }
    }
}
