/*
 * Runs patient registration as a Compose navigation graph with five screens: phone entry,
 * password, personal data, waiting for clinic authentication and welcome. The start screen is
 * chosen from whether the account manager already holds a token and whether the database has any
 * users, so a returning user resumes partway through. The phone and patientId states are shared by
 * the screens. The password step stores the account and refreshes data before personal data is
 * entered, and that step saves the patient before the waiting page reads its id. Most forward
 * moves clear the back stack, and system back uses a press-twice-to-exit rule.
 */
package ru.jalnezo.simedpatientcommon.authorization.accountManager

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import java.util.Date
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicWaitingAuthenticationPage
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.profile.newProfile.AddProfile
import ru.jalnezo.simedpatientcommon.start.WelcomePage

@Composable
fun RegistrationSequence(
    openPinCreation: () -> Unit,
    showWelcome: Boolean,
    onShowMainActivity: () -> Unit
) {
    // The cast with as throws if the current activity is null or is not a ComponentActivity.
    val context: ComponentActivity = LocalActivity.current as ComponentActivity
    val navController = rememberNavController()
    val clinicId = remember { DataPathDefault.clinicIdLoadFromXml(context) }
    val db = remember { ApplicationDataManager.getInstance(context).database }
    val accountManager = remember { ApplicationDataManager.getInstance(context).authManager }
    val phone = remember { mutableStateOf(accountManager.phone ?: "") }
    // 0 stands for "no patient yet" when the database has no main user.
    val patientId = remember { mutableIntStateOf(db.mainUser?.PatientId ?: 0) }
    val lastBackPressTime = remember { mutableLongStateOf(0L) }

    // Both flags are remembered, so they are read only once and the start destination stays fixed
    // for the life of this composable.
    val hasToken = remember { accountManager.token != null }
    val hasUsers = remember { db.userCount > 0 }

    val onBackPressedCallback = remember(context) {
        {
            val currentTime = Date().time
            // For example, a first press at 10000 ms stores that time and shows the toast. A press
            // at 11500 is 1500 ms later, which is within 2000, so the app closes. A press at 12500
            // would instead store the new time and show the toast again.
            if (lastBackPressTime.longValue != 0L &&
                currentTime - lastBackPressTime.longValue <= 2000
            ) {
                // Второе нажатие — закрываем приложение
                context.finishAffinity()
            } else {
                lastBackPressTime.longValue = currentTime
                context.runOnUiThread {
                    Toast.makeText(
                        context,
                        "Нажмите еще раз для выхода",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
    // System back inside this flow goes to the double-press handler above.
    BackHandler(onBack = onBackPressedCallback)

    // For example, if a token exists but userCount is 0, the flow starts at personal_data.
    val startDestination = when {
        !hasToken -> "phone"
        !hasUsers -> "personal_data"
        else -> "waiting_auth"
    }

    NavHost(
        navController = navController,
        startDestination = startDestination,
        modifier = Modifier.background(Color.White),
        enterTransition = remember { { slideInHorizontally(initialOffsetX = { it / 2 }) + fadeIn() } },
        exitTransition = remember { { slideOutHorizontally() + fadeOut() } },
        popEnterTransition = remember { { slideInHorizontally() + fadeIn() } },
        popExitTransition = remember { { slideOutHorizontally(targetOffsetX = { it / 2 }) + fadeOut() } }
    ) {

        // Шаг 1: Ввод телефона
        composable("phone") {
            val onPhoneSubmitted = remember(navController) {
                {
                    navController.navigate("password")
                }
            }
            PhoneRegistration(onSuccess = onPhoneSubmitted)
        }

        // Шаг 2: Ввод пароля
        composable("password") {
            // The callback needs non-null "token", "password" and "phone" entries; a missing or
            // null value makes !! throw.
            val onPasswordSubmitted = remember(accountManager, context, navController) {
                { authData: Map<String, String?> ->
                    val token = authData["token"]!!
                    val password = authData["password"]!!
                    val newPhone = authData["phone"]!!
                    // The phone is stored in shared state so that the personal data step and the
                    // saved patient get the number entered here.
                    phone.value = newPhone
                    // Сохраняем данные в AccountManager
                    accountManager.createAccount(phone.value, password, token)
                    val applicationDataManager = ApplicationDataManager.getInstance(context)
                    // Repositories and settings are refreshed only after createAccount has stored
                    // the new credentials.
                    applicationDataManager.updateRepositories(context)
                    SettingsManager.loadSettingsAndSaveInDb(context)
                    // переходим к создаю пациента
                    context.runOnUiThread {
                        // Navigation is posted to the UI thread, so the callback can be invoked
                        // from another thread.
                        navController.navigate("personal_data") {
                            // popUpTo(0) clears the whole back stack, so back from personal data
                            // cannot return to the password page.
                            popUpTo(0)
                        }
                    }
                }
            }
            val onBackPressedToPhone = remember(navController) {
                {
                    navController.popBackStack()
                }
            }
            PasswordPage(
                onSuccess = onPasswordSubmitted,
                onNavigateBack = { onBackPressedToPhone() }
            )
        }

        // Шаг 3: Добавление пользователя (если database.userCount == 0)
        composable("personal_data") {
            val onUserAdded = remember(context, navController, openPinCreation) {
                { user: UserDataModel ->

                    val dataBase = ApplicationDataManager.getInstance(context).database
                    // The phone is set before AddPatient, so the stored record carries it.
                    user.Phone = phone.value
                    dataBase.AddPatient(user)
                    dataBase.setMainUser(user.PatientId)

                    // Updating this state gives the waiting page the new patient's id.
                    patientId.intValue = user.PatientId

                    // переходим дальше
                    navController.navigate("waiting_auth") {
                        popUpTo(0)
                    }
                    // PIN creation is triggered right after the navigation request.
                    openPinCreation()
                }
            }
            AddProfile(
                onSubmit = onUserAdded,
                isFamily = false,
                phone = phone.value
            )
        }

        // Шаг 4: Ожидание авторизации
        composable("waiting_auth") {
            val onAllowedAuthentication = remember(navController) {
                {
                    navController.navigate("welcome") {
                        popUpTo(0)
                    }
                }
            }

            val onEditingPersonalData = remember(navController) {
                {
                    navController.navigate("personal_data") {
                        popUpTo(0)
                    }
                }
            }
            // Only the local phone and patientId state are reset here; the stored account and
            // database are left as they are.
            val onStartOverFromWaiting = remember(navController) {
                {
                    // 1. Сбрасываем данные
                    phone.value = ""
                    patientId.intValue = 0

                    // 2. Возвращаемся на экран ввода телефона
                    navController.navigate("phone") {
                        popUpTo(0)
                    }
                }
            }
            // patientId is read during composition, so the page recomposes when it changes.
            ClinicWaitingAuthenticationPage(
                clinicId = clinicId,
                patientId = patientId.intValue,
                onDone = onAllowedAuthentication,
                onAuthRestart = onEditingPersonalData,
                onFullRestart = onStartOverFromWaiting
            )
        }

        // Шаг 5: Приветственное сообщение
        composable("welcome") {
            // showWelcome is passed through unchanged as isPinReady.
            WelcomePage(
                isPinReady = showWelcome,
                onDone = onShowMainActivity
            )
        }
    }
}
