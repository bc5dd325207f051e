/*
 * Wraps a plain Text in PinLock inside a FragmentActivity, presses digits by clicking their texts,
 * and reads results back from the PinLockManager singleton. Creating a PIN needs two equal
 * entries; after a mismatch shows its error, the test starts over with a new pair. Locking comes
 * either from lockScreen or from idle time past the manager's timeout, counted from
 * updateLastActive on the looper clock. The forgot path asks for the account password: a wrong one
 * keeps the PIN, and the right one removes it and returns to creation.
 */
package ru.jalnezo.simedpatientcommon.pinlock

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import ru.jalnezo.simedpatientcommon.TestSupport
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import java.util.concurrent.TimeUnit

/** PIN lock over the app's content: create, confirm, unlock after LOCK_SCREEN or idle, wrong PIN, forgot PIN. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PinLockTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val manager get() = PinLockManager.getInstance(context)

    @Before
    fun setUp() {
        // The first test expects the create screen, so it relies on this reset leaving no stored
        // PIN.
        TestSupport.freshServerAndApp()
    }

    private fun lockedActivity(): FragmentActivity {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setContent { PinLock { Text("Главная") } }
        return activity
    }

    private fun enter(activity: FragmentActivity, pin: String) = pin.forEach { TestSupport.click(activity, it.toString()) }

    /**
     * Gives about one second of looper time and 0.6 s of real time. It is used where no text
     * appears to wait for after the last digit.
     */
    private fun settle() = repeat(20) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); Thread.sleep(30) }

    /**
     * Every PIN screen here shows a text containing "пин-код", so when none is left the wrapped
     * content is showing.
     */
    private fun unlocked(activity: FragmentActivity) = TestSupport.texts(activity).none { it.contains("пин-код") }

    @Test
    fun pinIsCreatedConfirmedAndUnlocksAfterLockScreen() {
        val activity = lockedActivity()
        TestSupport.await { "Создайте 4-значный пин-код" in TestSupport.texts(activity) }
        enter(activity, "1234")
        enter(activity, "4321")
        TestSupport.await { "Пин-коды не совпадают" in TestSupport.texts(activity) }
        enter(activity, "1234")
        enter(activity, "1234")
        settle()
        assertTrue(manager.isPinExists())
        assertTrue(unlocked(activity))

        manager.lockScreen()
        TestSupport.await { "Введите свой 4-значный пин-код" in TestSupport.texts(activity) }
        enter(activity, "9999")
        TestSupport.await { "Неверный пин-код" in TestSupport.texts(activity) }
        enter(activity, "1234")
        settle()
        assertTrue(unlocked(activity))
    }

    @Test
    fun idleLocksAndForgotPinAsksForTheAccountPassword() {
        // Gives the forgot path an account whose password "secret" is checked later.
        ApplicationDataManager.getInstance(context).authManager.createAccount("9185550123", "secret", "token")
        manager.setPin("1234")
        // The app's 3 minutes made short: a long jump of the test clock would hold up the frames of later tests.
        manager.setTimeout(1000)
        manager.updateLastActive()
        val activity = lockedActivity()
        // 1100 ms is past the 1000 ms timeout set above.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS)
        TestSupport.await { "Введите свой 4-значный пин-код" in TestSupport.texts(activity) }
        TestSupport.click(activity, "Забыли пароль?")
        TestSupport.await { "Введите пароль от учётной записи" in TestSupport.texts(activity) }
        TestSupport.type(activity, "wrong")
        TestSupport.click(activity, "Подтвердить")
        assertTrue(manager.isPinExists())
        TestSupport.type(activity, "secret")
        TestSupport.click(activity, "Подтвердить")
        TestSupport.await { "Создайте 4-значный пин-код" in TestSupport.texts(activity) }
        assertFalse(manager.isPinExists())
    }
}
