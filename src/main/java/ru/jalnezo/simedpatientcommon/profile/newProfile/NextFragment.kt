package ru.jalnezo.simedpatientcommon.profile.newProfile

/**
 * What runs after a user is picked in SelectUserDialog; receives the chosen PatientId.
 */
fun interface NextFragment {
    fun startNextFragment(userId: Int)
}
