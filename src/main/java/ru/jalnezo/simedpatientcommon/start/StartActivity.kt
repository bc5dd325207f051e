package ru.jalnezo.simedpatientcommon.start

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlinx.coroutines.flow.MutableStateFlow
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel
import java.util.Date

/**
 * Базовая стартовая активность приложения.
 * Среди прочего проверяет необходимость показа приветственного экрана.
 */
@SuppressLint("CustomSplashScreen")
open class StartActivity : AppCompatActivity() {

    //---------// private fields //---------------------------------------------

    // состояние видимости приветственного экрана
    private val showWelcomePage = MutableStateFlow(false)

    // состояние показа SplashScreen
    @Volatile
    private var showSplashScreen = true

    //-----------// life cycle //-------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {

        // The SplashScreen must be installed before super.onCreate.
        val splashScreen = installSplashScreen()
        // Keep splash screen visible while initializing the app.
        if (!DataPathDefault.useSplashScreenAnimation(this)) {
            // The splash stays up while this returns true, so the flag must be cleared through the
            // Compose callback or the welcome branch. It is volatile because it is written from
            // callbacks and read by the splash check.
            splashScreen.setKeepOnScreenCondition { showSplashScreen }
        }

        // получить параметры запуска
        mainActivityExtras = intent.extras

        super.onCreate(savedInstanceState)

        enableEdgeToEdge(
            navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
        )

        val mainContainerView = ComposeView(this)

        mainContainerView.setContent {

            val isVisibleWelcome = showWelcomePage.collectAsState()

            Column(
                modifier = Modifier
                    .background(Color.White)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                AppStartPage(
                    showWelcome = isVisibleWelcome.value,
                    onShowMainActivity = this@StartActivity::showMainActivity,
                    onHideSplashScreen = { showSplashScreen = false },
                    showFirstNecessaryFragment = this@StartActivity::showFirstNecessaryFragment
                )
            }
        }

        setContentView(mainContainerView)
    }

    //-----------// private methods //--------------------------------------------

    /**
     * Плавно перейти в [getMainActivityClass]
     */
    internal fun showMainActivity() {
        // startActivity and finish run on the main thread whatever thread the caller is on.
        runOnUiThread { launchActivity(getMainActivityClass(), mainActivityExtras) }
    }

    /**
     * Проверить текущего пользователя и показать приветственный экран,
     * основную активность или страницу входа.
     */
    internal fun showFirstNecessaryFragment() {

        val db = ApplicationDataManager.getInstance(this).database

        // clinicId
        val selectedClinicIdInt = DataPathDefault.clinicIdLoadFromXml(this@StartActivity)

        // проверка текущего пользователя
        val user = db.getCurrentUser()

        // With no current user, or one not registered in the selected clinic, go to login with the
        // launch extras.
        if (user == null || !db.isRegisteredInClinic(selectedClinicIdInt, user.PatientId)) {
            runOnUiThread { launchActivity(PhoneLoginActivity::class.java, mainActivityExtras) }
            return
        }

        // проверить необходимость показа приветственного экрана
        if (needToShowWelcome()) {
            // Release the splash before showing the welcome page, or the keep-on-screen condition
            // would hold the splash over it.
            showSplashScreen = false
            // collectAsState in setContent picks up this change and recomposes AppStartPage with
            // the welcome page visible.
            showWelcomePage.value = true
        } else {
            showMainActivity()
        }
    }

    //-----------// private methods //--------------------------------------------

    /** получить целевую активность приложения */
    fun getMainActivityClass(): Class<*> = (application as SimedApplication).mainActivityClass

    /**
     * Получить параметры запуска целевой активности
     */
    var mainActivityExtras: Bundle? = null
        /**
         * Set only in onCreate from the starting intent and forwarded unchanged to the next
         * activity.
         */
        private set

    /** Проверить, не было ли открытие приложения более 5 мин назад */
    private fun needToShowWelcome(): Boolean {
        // получить время начала работы приложения
        val settings = getSharedPreferences(TokenModel.SharedPreferencesName, MODE_PRIVATE)
        val startupTime: Long = settings.getLong(ARG_APP_START_TIME, 0L)
        // A missing start time reads as 0, so the gap is huge and the welcome page is shown. For
        // example, a start at 600000 and now 960000 gives 360000, which is over 300000, so it is
        // shown.
        return Date().time - startupTime > WELCOME_TIMEOUT_MS
    }

    /**
     * Сделать переход на указанную активность
     */
    private fun launchActivity(activityClass: Class<*>, arguments: Bundle?){
        // открыть основную страницу приложения
        val launchIntent = Intent(this, activityClass)
        if(arguments != null) {
            // Launch extras are copied first, so the welcome flag added afterwards overrides any
            // extra with the same key.
            launchIntent.putExtras(arguments)
        }

        // передать флаг показа приветственного экрана
        launchIntent.putExtra(ARG_WELCOME_SHOWN, showWelcomePage.value)

        startActivity(launchIntent)
        // Finishing right after starting the next activity drops this screen from the back stack.
        finish()

        val slowSplashScreenOut = DataPathDefault.useSplashScreenAnimation(this)
        // The fade-out is applied only when the welcome page was not shown, the splash animation
        // is enabled and the API level is below 34.
        if( !showWelcomePage.value && slowSplashScreenOut && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            overridePendingTransition(0, ru.jalnezo.simedpatientcommon.R.anim.splash_fade_out)
    }

    //--------// companion object //--------------------------------------------

    companion object {
        /** аргумент - отметка времени, когда приложение было запущено*/
        const val ARG_APP_START_TIME: String = "app_start_time"

        // флаг и базовые аргументы для перехода с уведомления на определенный документ
        const val ARG_NOTIFICATION_ID: String = "notificationId"
        const val ARG_NOTIFICATION_LOCAL_ID: String = "notificationLocalId"
        const val ARG_NOTIFICATION_TYPE: String = "notificationType"

        const val ARG_CLINIC_ID: String = "clinic_id"
        const val ARG_DOC_ID: String = "DOC_ID"

        const val ARG_TARGET_TYPE: String = "target_type"
        const val ARG_TARGET_ID: String = "target_id"

        const val ARG_CLIENT_CARD: String = "clientCard"

        /** флаг показанного приветственного экрана */
        const val ARG_WELCOME_SHOWN: String = "isWelcomeShown"

        /** задержка показа приветственного экрана */
        const val WELCOME_TIMEOUT_MS = 5 * 60 * 1000 // 5 min

        /** Задержка для SplashScreen */
        const val SPLASH_SCREEN_TIMEOUT_MS: Long = 3000
    }

}
