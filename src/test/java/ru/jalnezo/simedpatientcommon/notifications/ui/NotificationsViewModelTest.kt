/*
 * Tests NotificationsViewModel on its own and through NotificationsListPage. setUp adds three
 * messages under one first argument and a fourth under another, loads, and waits for exactly three
 * items with loading finished. Each test therefore starts from three unread notifications with the
 * fourth left out. The swipe test sends real MotionEvents through the decor view and uses the
 * snackbar's undo.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import android.app.Application
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import clinicserver.ClinicServer
import org.junit.Assert.assertEquals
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

/** Notifications list against the stand-in server: load, read, delete, swipe with undo. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationsViewModelTest {
    private lateinit var server: ClinicServer

    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var vm: NotificationsViewModel

    @Before
    fun setUp() {
        server = TestSupport.freshServerAndApp()
        TestSupport.loginMainUser()
        listOf("Напоминание о приёме", "Акция", "Результаты анализов").forEach { server.addMessage("20240117", it, "Текст: $it") }
        server.addMessage("20230542", "Чужое", "Другой пациент")
        vm = NotificationsViewModel(context)
        vm.loadAllNotifications()
        // Waiting on isLoading as well keeps a test from starting while the load is still running.
        TestSupport.await { vm.notifications.value.size == 3 && !vm.isLoading.value }
    }

    /**
     * Maps a listed title to its local notificationId; first throws NoSuchElementException for a
     * title that is not listed now.
     */
    private fun id(title: String) = vm.notifications.value.first { it.title == title }.notificationId

    @Test
    fun listShowsTheServersMessagesWithUnreadCount() {
        assertEquals(setOf("Напоминание о приёме", "Акция", "Результаты анализов"), vm.notifications.value.map { it.title }.toSet())
        assertEquals(3, vm.unreadCount.value)
    }

    @Test
    fun selectedNotificationsAreReadAndDeletedOnBothSides() {
        vm.readNotifications(listOf(id("Акция"), id("Результаты анализов")))
        TestSupport.await { vm.unreadCount.value == 1 && server.state.messages.count { it.readed } == 2 }

        // "Акция" was read and "Напоминание о приёме" was not, so deleting both leaves only the
        // read "Результаты анализов". unreadCount goes from 1 to 0, and the server drops from 4
        // messages to 2 because the other card's message stays.
        vm.deleteNotifications(mutableStateListOf(id("Акция"), id("Напоминание о приёме")))
        TestSupport.await { vm.notifications.value.size == 1 && server.state.messages.size == 2 }
        assertEquals("Результаты анализов", vm.notifications.value.single().title)
        assertEquals(0, vm.unreadCount.value)
    }

    @Test
    fun swipeDeletesOnlyWhenTheSnackbarIsNotUndone() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { NotificationsListPage { } }
        ViewModelProvider(activity)[NotificationsViewModel::class.java].updateAllNotifications()
        // Runs TestSupport.layout before reading texts, so the check sees rows added or removed
        // since the last frame.
        val shown = { title: String -> TestSupport.layout(activity); title in TestSupport.texts(activity) }
        TestSupport.await { shown("Акция") }

        swipe(activity, "Акция")
        // The row leaves the screen at once while the snackbar shows; whether the server keeps it
        // is checked only after the undo.
        TestSupport.await { shown("Сообщение удалено") && !shown("Акция") }
        TestSupport.click(activity, "Отменить")
        val later = SystemClock.uptimeMillis() + 5000 // past the snackbar's time
        TestSupport.await { SystemClock.uptimeMillis() > later }
        assertTrue(shown("Акция") && !shown("Сообщение удалено"))
        assertTrue(server.state.messages.any { it.title == "Акция" })

        // No undo this time: the server loses the message once the snackbar is gone, and the other
        // rows stay listed.
        swipe(activity, "Акция")
        TestSupport.await { server.state.messages.none { it.title == "Акция" } }
        TestSupport.await { !shown("Акция") && shown("Результаты анализов") }
    }

    /** Drags the row of [title] from its end to its start, as a finger does. */
    private fun swipe(activity: ComponentActivity, title: String) {
        val row = TestSupport.nodes(activity).first { node ->
            node.config.getOrNull(SemanticsActions.OnLongClick) != null &&
                node.children.any { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == title } == true }
        }.boundsInWindow
        val start = SystemClock.uptimeMillis()
        // Events are 16 ms apart and start 5 px inside the right edge, moving left a twelfth of
        // the width per step; for a 360 px row, the up event at step 11 lands 330 px left. Idling
        // the looper after each lets Compose handle it before the next.
        fun send(action: Int, step: Int) = MotionEvent.obtain(start, start + step * 16L, action, row.right - 5 - step * row.width / 12, row.center.y, 0)
            .also { activity.window.decorView.dispatchTouchEvent(it); it.recycle(); ShadowLooper.idleMainLooper() }
        send(MotionEvent.ACTION_DOWN, 0)
        (1..10).forEach { send(MotionEvent.ACTION_MOVE, it) }
        send(MotionEvent.ACTION_UP, 11)
    }
}
