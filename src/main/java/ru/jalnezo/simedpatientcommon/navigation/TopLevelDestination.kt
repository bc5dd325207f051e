/*
 * Lists the app's top-level destinations, each pairing a drawable icon id, a string title id and
 * the KClass of a route type. The route is stored as a class rather than an instance, so no route
 * object is built here. The resource annotations let lint check that each id is of the right kind.
 */
package ru.jalnezo.simedpatientcommon.navigation

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import kotlin.reflect.KClass

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesRoute
import ru.jalnezo.simedpatientcommon.clinics.clientCard.BarcodeRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.RegulatoryDocsRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkerListRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsRoute
import ru.jalnezo.simedpatientcommon.clinics.faq.ProblemsRoute
import ru.jalnezo.simedpatientcommon.clinics.service.DoctorsRoute
import ru.jalnezo.simedpatientcommon.mainScreen.MainPageRoute
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsRoute
import ru.jalnezo.simedpatientcommon.profile.ProfileRoute
import ru.jalnezo.simedpatientcommon.questionnaires.QuestionnairesRoute
import ru.jalnezo.simedpatientcommon.taxCerts.TaxationRoute

/**
 * The order of entries, values() and ordinal follows the declaration order, so reordering the
 * constants changes any list or index built from them.
 */
enum class TopLevelDestination(
    @DrawableRes val iconId: Int,
    @StringRes val titleId: Int,
    val route: KClass<*>
) {
    MAIN(R.drawable.ic_nav_home, R.string.nav_main, MainPageRoute::class),
    BRANCHES(R.drawable.ic_nav_branches, R.string.nav_branches, BranchesRoute::class),
    WORKERS(R.drawable.ic_nav_workers, R.string.nav_workers, WorkerListRoute::class),
    /**
     * SERVICES maps to DoctorsRoute, not to a route named for services, while WORKERS uses
     * WorkerListRoute.
     */
    SERVICES(R.drawable.ic_nav_services, R.string.nav_services, DoctorsRoute::class),
    BARCODE(R.drawable.ic_nav_client_card, R.string.nav_card, BarcodeRoute::class),
    RECEPTIONS(R.drawable.ic_nav_receptions, R.string.nav_receptions, ReceptionRecordsRoute::class),
    EMR(R.drawable.ic_nav_emr_2, R.string.nav_emr, EMRRoute::class),
    PROFILE(R.drawable.ic_nav_profile, R.string.nav_profile, ProfileRoute::class),
    QUESTIONNAIRES(R.drawable.ic_nav_questionaries, R.string.nav_questionnaires, QuestionnairesRoute::class),
    /**
     * TAXATION uses the generic ic_file_text drawable rather than an ic_nav_ icon like the other
     * entries.
     */
    TAXATION(R.drawable.ic_file_text, R.string.nav_tax_cert, TaxationRoute::class),
    NOTIFICATIONS(R.drawable.ic_nav_notifications, R.string.nav_notifications, NotificationsRoute::class),
    FAQ(R.drawable.ic_nav_question, R.string.nav_faq, ProblemsRoute::class),
    REGUL_DOCS(R.drawable.ic_nav_info, R.string.nav_regul_docs, RegulatoryDocsRoute::class)
}
