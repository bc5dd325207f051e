package ru.jalnezo.simedpatientcommon.start

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestApplication
import ru.jalnezo.simedpatientcommon.TestSupport

/** The app started again with the stored account: it opens behind the PIN, which refuses a wrong one. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestApplication::class)
class StoredAccountStartTest : LauncherSteps() {
    @Test
    fun theStoredAccountOpensBehindThePin() {
        val first = register()
        generateSequence { shadowOf(first).nextStartedActivity }.count() // the notification permission request
        // The app started again: new singletons; the account and the PIN stay stored.
        TestSupport.freshApp()
        app.onCreate()
        val main = next(Robolectric.buildActivity(StartActivity::class.java).setup().get())
        see(main, "Введите свой 4-значный пин-код")
        pin(main, "9999")
        see(main, "Неверный пин-код")
        pin(main, "1234")
        TestSupport.await { TestSupport.texts(main).none { it.contains("пин-код") } }
        assertTrue("Предстоящие посещения" in TestSupport.texts(main))
    }
}
