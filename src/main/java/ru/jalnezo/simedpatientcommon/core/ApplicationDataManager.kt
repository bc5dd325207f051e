/*
 * Process-wide singleton that, inside getInstance, assigns the main database helper, the documents
 * helper built on it, the docs folder path, the account utilities and the token authenticator, in
 * that order. init probes the database with a read. If that throws, it deletes the database file,
 * builds a new helper, and after the other fields are set calls remove to wipe all local user
 * data. remove resets tables, actions, cache, account, PIN and the docs folder. updateRepositories
 * refreshes reference data in the background.
 */
package ru.jalnezo.simedpatientcommon.core

import android.content.Context
import android.util.Log

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.api.TokenAuthenticator
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.core.repository.DoctorRepository
import ru.jalnezo.simedpatientcommon.core.repository.FileRepository
import ru.jalnezo.simedpatientcommon.core.repository.InsuranceOrganizationsRepository
import ru.jalnezo.simedpatientcommon.core.repository.ServiceRepository
import ru.jalnezo.simedpatientcommon.core.repository.WorkerRepository
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager

/**
 * Хранилище данных приложения.
 */
class ApplicationDataManager private constructor() {

    /**
     * Assigned once in init; the private constructor means these fields are only reachable after
     * getInstance has run init.
     */
    lateinit var database: DBHelper
        private set
    lateinit var docsDatabase: ReceptionRecordDocumentsDBHelper
        private set
    /**
     * Ends with a separator, so appending a file name gives a path inside the docs folder.
     */
    lateinit var filesDir: String
        private set
    lateinit var authManager: AccountUtils
        private set
    lateinit var tokenAuthenticator: TokenAuthenticator
        private set

    /**
     * Synchronized on this instance so two wipes cannot interleave.
     */
    @Synchronized
    fun remove(context: Context) {
        // Drops the tables and recreates them through onCreate, keeping the database file itself.
        database.onDrop()
        database.onCreate(database.readableDatabase)
        // ActionsService is reset only when isInitialized reports true.
        if (ActionsService.isInitialized()) {
            ActionsService.getInstance().reset()
        }

        val cacheDirectory = context.cacheDir
        cacheDirectory.deleteRecursively()

        authManager.removeAccount()

        PinLockManager.getInstance(context).removePin()
        val docsDir = File(context.filesDir, "docs")
        // Recreated empty so the folder still exists afterwards; when it was absent, nothing is
        // created here.
        if (docsDir.exists()) {
            docsDir.deleteRecursively()
            docsDir.mkdirs()
        }

    }

    private fun init(appContext: Context) {
        // 0 means the database opened normally; 1 means it was unreadable and rebuilt, which
        // triggers the full wipe at the end of init.
        var result: Int = 0//Требуется удаление базы и полная инициализация
        try {
            val helper = DBHelper(appContext)
            helper.getReadableDatabase()//Тест
            database = helper
        } catch (e: Exception) {
            Log.e("AppDataManager", "Failed to init database: " + e.message)
            //Потеря базы и старая база не читается
            result = 1
            // Deletes the unreadable file by name before the fresh helper is built.
            appContext.deleteDatabase("simedPatient")
            database = DBHelper(appContext)
        }
        docsDatabase = ReceptionRecordDocumentsDBHelper(database)
        filesDir = appContext.filesDir.toString() + "/docs/"
        authManager = AccountUtils(appContext)
        tokenAuthenticator = TokenAuthenticator(authManager)

        val fileDir = File(this.filesDir)
        if (!fileDir.exists()) {
            fileDir.mkdirs()
        }
        // Runs last because remove uses database and authManager, which must already be assigned.
        if (result != 0) {
            remove(appContext)
        }

    }

    fun updateRepositories(context: Context) {
        // Запускаем загрузку справочников в фоновом потоке
        CoroutineScope(Dispatchers.IO).launch {
            ActionsService.init(context)
            // Read once and passed only to the worker fetch.
            val branchId = DataPathDefault.branchIdLoadFromXml(context)
            ClinicRepository.getInstance(context).fetch()
            InsuranceOrganizationsRepository.getInstance(context).fetch()
            WorkerRepository(context).fetch(branchId)
            ServiceRepository(context).fetch()
            DoctorRepository(context).fetch()
            FileRepository(context).fetch()
        }
    }

    companion object {
        const val TAG: String = "ApplicationDataManager"
        @Volatile
        private var instance: ApplicationDataManager? = null
        /**
         * Double-checked locking: the volatile field publishes the instance to other threads, and
         * the second check inside the lock stops two threads from both running init. On later
         * calls the context argument is ignored.
         */
        fun getInstance(context: Context): ApplicationDataManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        val manager = ApplicationDataManager()
                        manager.init(context)
                        instance = manager
                    }
                }
            }
            return instance!!
        }
    }
}
