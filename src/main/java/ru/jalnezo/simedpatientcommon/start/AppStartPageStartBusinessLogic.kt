package ru.jalnezo.simedpatientcommon.start

import androidx.activity.ComponentActivity
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import java.net.HttpURLConnection

/**
 * Запуск при сохранённой учётной записи: сервер проверяет токен (при 401 TokenAuthenticator
 * пробует получить новый по сохранённому паролю). Если учётная запись не принята, телефон
 * передаётся в [model] и открывается ввод пароля; иначе (и без связи) - первая нужная страница.
 */
suspend fun AppStartPageStartBusinessLogic(
    authManager: AccountUtils,
    navController: NavHostController,
    activity: ComponentActivity,
    showFirstNecessaryFragment: () -> Unit,
    onHideSplashScreen: () -> Unit,
    model: PhoneConfirmationModel
) {
    val isRejected = withContext(Dispatchers.IO) {
        try {
            ApiClient.getService(activity).checkToken().code() == HttpURLConnection.HTTP_UNAUTHORIZED
        } catch (e: Exception) {
            false
        }
    }
    if (isRejected) {
        model.setPhone(authManager.phone)
        navController.navigate(PasswordRoute) {
            popUpTo(navController.graph.findStartDestination().id)
            launchSingleTop = true
        }
    } else {
        showFirstNecessaryFragment()
    }
    onHideSplashScreen()
}
