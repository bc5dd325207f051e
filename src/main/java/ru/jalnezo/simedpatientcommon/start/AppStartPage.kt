/*
 * Shows the app's start screen, which runs until three things are true: the clinic list has
 * loaded, a background service has started and settings are saved, and the splash animation has
 * finished if it is enabled. When all three hold, `startBusiness` runs once. It either hands a
 * signed-in user to `AppStartPageStartBusinessLogic` or clears stored data and calls
 * `showFirstNecessaryFragment`. A `NavHost` switches between the start, error, welcome and
 * password routes, and `navigateTopLevel` clears the back stack for the top-level jumps. A
 * separate timer hides the system splash after `SPLASH_SCREEN_TIMEOUT_MS` whether or not loading
 * has finished.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PasswordPage
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

/**
 * Registers a destination of type T. When `disabled` is true, entering and pop-entering have no
 * animation. Otherwise the screen slides in from the right by its full width, because the offset
 * lambda returns the full width. Exit and pop-exit always slide out with the library's default
 * offset.
 */
private inline fun <reified T : Any> NavGraphBuilder.slideTransitionComposable(
    disabled: Boolean = true, // отключаем анимации по умолчанию
    noinline content: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit
) {
    // `T` must be reified because `composable<T>` reads the route type at runtime. `content` is
    // `noinline` because it is passed on as a value rather than called here.
    composable<T>(
        enterTransition = {
            if (disabled) null
            else slideInHorizontally { it }
        },
        exitTransition = {
            slideOutHorizontally()
        },
        popEnterTransition = {
            if (disabled) null
            else slideInHorizontally { it }
        },
        popExitTransition = {
            slideOutHorizontally()
        },
        content = content
    )
}

@Composable
fun AppStartPage(
    showWelcome: Boolean,
    onShowMainActivity: () -> Unit,
    onHideSplashScreen: () -> Unit,
    showFirstNecessaryFragment: () -> Unit
) {
    // The cast fails if the host activity is missing or is not a `ComponentActivity`.
    val currentActivity = LocalActivity.current as ComponentActivity
    val context = currentActivity
    val scope = rememberCoroutineScope()
    // Inside `remember`, the setting is read once and then kept for as long as this composable
    // stays in the composition.
    val enableAnimation = remember { DataPathDefault.useSplashScreenAnimation(currentActivity) }

    // Scoping the model to the activity lets other screens that use the same owner share this
    // instance.
    val model = viewModel<PhoneConfirmationModel>(
        viewModelStoreOwner = currentActivity
    )

    val clinicRepository = remember { ClinicRepository.getInstance(context) }

    // Only `mainUser` is read from this database, in the signed-out branch of `startBusiness`.
    val helper = remember { ApplicationDataManager.getInstance(context).database }

    // Состояния для загрузки данных и анимации
    val clinics by clinicRepository.clinics.collectAsState()
    val isClinicsLoading by clinicRepository.isLoading.collectAsState()
    val clinicsError by clinicRepository.error.collectAsState()
    // Becomes true after both calls in the first `LaunchedEffect` have returned.
    var initializationState by remember { mutableStateOf(false) }
    // Turns true once the first non-empty clinic list arrives, and nothing sets it back to false.
    var showContent by remember { mutableStateOf(false) }
    // In the non-animated layout, the logo and info text stay hidden until this is true.
    var hasTimeoutOccurred by remember { mutableStateOf(false) }
    // Guards the gated effect so that it calls `startBusiness` at most once.
    var isStarted by remember { mutableStateOf(false) }

    // Starts as true when animation is off, so the start gate never waits for an animation that
    // will not run.
    var isAppStartSplashAnimated by remember { mutableStateOf(!enableAnimation) }

    val navigationController = rememberNavController()

    // The lambda is kept across recompositions. The start gate and the error page's retry button
    // share it.
    val startBusiness = remember {
        {
            val authManager = ApplicationDataManager.getInstance(currentActivity).authManager
            // With a user, the async start logic runs in the composition scope, so it is cancelled
            // if this page leaves the composition.
            if (authManager.hasUser)
                scope.launch {
                    AppStartPageStartBusinessLogic(
                        authManager,
                        navigationController,
                        currentActivity,
                        showFirstNecessaryFragment,
                        onHideSplashScreen,
                        model
                    )
                }
            else {
                // There is no signed-in user but the database still holds a main user, so stored
                // app data is removed before the first screen is shown.
                if (helper.mainUser != null)
                    ApplicationDataManager.getInstance(currentActivity).remove(currentActivity)
                showFirstNecessaryFragment.invoke()
                onHideSplashScreen.invoke()
            }
        }
    }

    // Инициализация при запуске
    LaunchedEffect(Unit) {
        // Starts the authorization checker service with no extra data.
        ServiceHelper.StartService(currentActivity, AuthorizationCheckerService::class.java, null)
        SettingsManager.loadSettingsAndSaveInDb(currentActivity)
        initializationState = true
    }

    // Таймаут для splash screen
    LaunchedEffect(Unit) {
        // Runs regardless of loading progress. `onHideSplashScreen` may therefore be called here
        // and again by the error or start paths.
        delay(StartActivity.SPLASH_SCREEN_TIMEOUT_MS)
        hasTimeoutOccurred = true
        onHideSplashScreen.invoke()
    }

    // Управление переходом
    LaunchedEffect(clinics) {
        // An empty list leaves the page waiting.
        if (clinics.isNotEmpty())
            showContent = true
    }

    // Keyed on both values so the check runs again when either changes. An error only counts while
    // no clinics have arrived; after content is shown, later errors are ignored here.
    LaunchedEffect(clinicsError, showContent) {
        if (!showContent && clinicsError != null) {
            onHideSplashScreen.invoke()
            navigationController.navigateTopLevel(AppStartErrorRoute)
        }
    }

    // All three flags must be true. For example, if clinics arrive at 1 s, settings finish at 2 s
    // and the animation ends at 3 s, the start logic runs once at 3 s.
    LaunchedEffect(showContent, initializationState, isAppStartSplashAnimated) {
        if (showContent && initializationState && !isStarted && isAppStartSplashAnimated)
        {
            isStarted = true
            startBusiness.invoke()
        }
    }

    // A false value does nothing, so the welcome screen is never removed from here.
    LaunchedEffect(showWelcome) {

        if(showWelcome)
            navigationController.navigateTopLevel(WelcomeRoute)
    }

    NavHost(
        navController = navigationController,
        startDestination = AppStartRoute
    ) {
        // The start route fades out over 750 ms when animation is on, and slides out otherwise.
        composable<AppStartRoute>(
            exitTransition = {
                if(enableAnimation)
                    fadeOut(
                        animationSpec = tween(durationMillis = 750),
                        targetAlpha = 0f
                    )
                else
                    slideOutHorizontally()
            },
            popExitTransition = {
                if(enableAnimation)
                    fadeOut(
                        animationSpec = tween(durationMillis = 750),
                        targetAlpha = 0f
                    )
                else
                    slideOutHorizontally()
            }
        ) {
            if(enableAnimation)
            {
                // The completion callback sets `isAppStartSplashAnimated`, which opens the start
                // gate.
                SplashScreenAnimation(
                    isClinicsLoading,
                    { isAppStartSplashAnimated = true })
            }
            else {
                Box(
                    modifier = Modifier
                        .background(colorResource(R.color.colorSplashBackground))
                        .fillMaxSize()
                        .navigationBarsPadding()
                ) {
                    // Before the timeout, only the background is drawn.
                    if (hasTimeoutOccurred) {
                        Image(
                            painter = painterResource(R.drawable.logo_alpha),
                            contentDescription = null,
                            modifier = Modifier
                                .size(165.dp)
                                .align(Alignment.Center)
                                .offset(y = 25.dp)
                        )

                        SplashScreenInfoText(
                            isClinicsLoading,
                            Modifier
                                .padding(bottom = 15.dp)
                                .align(Alignment.BottomCenter)
                        )
                    }
                }
            }
        }
        // Retry calls `startBusiness` directly. It bypasses the `isStarted` and clinic checks and
        // does not itself navigate away from the error page.
        slideTransitionComposable<AppStartErrorRoute>(disabled = enableAnimation) {
            AppInitFailedPage({ startBusiness() })
        }

        // Finishing the welcome flow hands control to the caller's main-activity callback.
        slideTransitionComposable<WelcomeRoute>(disabled = enableAnimation) {
            WelcomePage(
                onDone = onShowMainActivity
            )
        }

        slideTransitionComposable<PasswordRoute>(disabled = enableAnimation) {
            // Three callbacks: a confirmed password, closing the app, and resetting the account.
            PasswordPage(
                { map ->
                    val token = map["token"] as String
                    // A missing key or a non-String value makes this cast throw.
                    val pass = map["password"] as String
                    val phone = map["phone"] as String

                    val authManager = ApplicationDataManager.getInstance(currentActivity).authManager
                    // The account is updated first, so the next screen sees the new credentials.
                    authManager.updateAccount(phone, pass, token)
                    showFirstNecessaryFragment.invoke()
                },
                {
                    // Closes this activity and those below it in the task that share its affinity.
                    currentActivity.finishAffinity()
                },
                {
                    // Stored data is wiped before the first screen is chosen, so that screen
                    // starts from an empty state.
                    ApplicationDataManager.getInstance(currentActivity).remove(currentActivity)
                    showFirstNecessaryFragment.invoke()
                }
            )
        }
    }
}

// Функция для навигации с очисткой стека
private fun <T : Any> NavController.navigateTopLevel(route: T) {
    // The pop stops at the start destination without removing it, so the start route stays at the
    // bottom of the stack. `launchSingleTop` stops a second copy of an already-top route from
    // being pushed.
    this.navigate(route) {
        popUpTo(graph.findStartDestination().id)
        launchSingleTop = true
    }
}
