/*
 * Reads app configuration from string resources: the work mode, the clinic and branch identifiers,
 * the server URL and several display flags. The work mode is parsed once and cached, and it
 * decides how the identifiers and the server URL are chosen. The identifiers and the URL are
 * stored in the object's fields after the first read, so later calls ignore the context passed in.
 */
package ru.jalnezo.simedpatientcommon

import android.content.Context
import androidx.annotation.DrawableRes

object DataPathDefault {
    const val AUTO: Int = 3
    const val TEST: Int = 2
    const val WORK: Int = 1

    /**
     * -1 and an empty string mark a value not yet read; a value that parses to -1 is read again on
     * every call.
     */
    private var clinicId: Int = -1
    private var branchId: Int = -1
    private var serverUrl: String = ""
    private var workMode: Int = -1

    @JvmStatic
    fun getWorkMode(context: Context) : Int {
        if (workMode == -1) {
            val workModeString = context.resources.getString(R.string.work_mode)
            // Non-numeric text throws NumberFormatException here, and nothing is cached.
            workMode = Integer.parseInt(workModeString)
        }
        return workMode
    }

    private fun readClinicId(context: Context,resource:Int) : Int {
        when (getWorkMode(context))  {
            WORK -> return Integer.parseInt(context.resources.getString(resource))
            TEST -> return WORK
            AUTO -> return WORK
        }
        // Reached only when the work mode is not 1, 2 or 3.
        throw RuntimeException("Work mode not found ${getWorkMode(context)}")
    }

    private fun readBranchId(context: Context,resource: Int) : Int {
        when (getWorkMode(context))  {
            WORK -> return Integer.parseInt(context.resources.getString(resource))
            TEST -> return Integer.parseInt(context.resources.getString(resource))
            // AUTO mode ignores the resource and always yields branch 0.
            AUTO -> return 0
        }
        throw RuntimeException("Work mode not found ${getWorkMode(context)}")
    }

    @JvmStatic
    fun useMainScreen(context: Context) : Boolean {
        try {
            val useMainScreenString = context.resources.getString(R.string.use_main_screen)
            val useMainScreen = Integer.parseInt(useMainScreenString)
            // Any positive number turns the flag on; 0 or a negative number turns it off.
            return useMainScreen > 0
        } catch (_:Exception) {
            return false
        }
    }

    @JvmStatic
    fun useSplashScreenAnimation(context: Context) : Boolean {
        try {
            val useSplashScreenAnimationString = context.resources.getString(R.string.use_splash_screen_animation)
            val useSplashScreenAnimation = Integer.parseInt(useSplashScreenAnimationString)
            return useSplashScreenAnimation > 0
        } catch (_:Exception) {
            return false
        }
    }

    @DrawableRes
    @JvmStatic
    fun getAppLogoResourceId(context: Context) : Int {
        try {
            val useAppLogoIconString = context.resources.getString(R.string.use_app_logo_icon)
            val useAppLogoIcon = Integer.parseInt(useAppLogoIconString)
            // For example, "1" selects logo_icon and "0" selects logo.
            return if (useAppLogoIcon > 0) { R.drawable.logo_icon } else { R.drawable.logo }
        } catch (_:Exception) {
            return R.drawable.logo
        }
    }

    @JvmStatic
    fun clinicIdLoadFromXml(context: Context) : Int {
        if (clinicId == -1) {
            clinicId = readClinicId(context, R.string.clinic_identificator)
        }
        return clinicId
    }

    @JvmStatic
    fun branchIdLoadFromXml(context: Context) : Int {
        if (branchId == -1) {
            branchId = readBranchId(context, R.string.branch_identificator)
        }
        return branchId
    }

    @JvmStatic
    fun getServerUrl(context: Context) : String {
        // If the mode matches none of the branches, the URL stays empty and is looked up again on
        // the next call.
        if (serverUrl == "") {
            when (getWorkMode(context))  {
                WORK -> serverUrl = context.getString(R.string.server_url)
                TEST -> serverUrl = context.getString(R.string.server_url_for_test)
                AUTO -> serverUrl = context.getString(R.string.server_url_for_test)
            }
        }
        return serverUrl
    }

}
