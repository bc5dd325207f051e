package ru.jalnezo.simedpatientcommon.notifications.ui

import android.app.Application
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateListOf
import clinicserver.ClinicServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.TestSupport

/** Notifications list (job 19) against the stand-in server: load, read, delete, swipe with undo. */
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
        TestSupport.await { vm.notifications.value.size == 3 && !vm.isLoading.value }
    }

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

        vm.deleteNotifications(mutableStateListOf(id("Акция"), id("Напоминание о приёме")))
        TestSupport.await { vm.notifications.value.size == 1 && server.state.messages.size == 2 }
        assertEquals("Результаты анализов", vm.notifications.value.single().title)
        assertEquals(0, vm.unreadCount.value)
    }

    @Test
    fun swipeDeletesOnlyWhenTheSnackbarIsNotUndone() {
        val deleted = mutableStateListOf<Int>()
        val snackbar = SnackbarHostState()
        val scope = CoroutineScope(Dispatchers.Default)
        val swipe = { title: String -> NotificationDeleteAction(deleted, vm.notifications.value.first { it.title == title }, scope, snackbar, vm)() }

        swipe("Акция")
        TestSupport.await { snackbar.currentSnackbarData != null }
        snackbar.currentSnackbarData!!.performAction() // "Отменить"
        TestSupport.await { deleted.isEmpty() }
        Thread.sleep(300)
        assertEquals(3, vm.notifications.value.size)

        swipe("Акция")
        TestSupport.await { snackbar.currentSnackbarData != null }
        snackbar.currentSnackbarData!!.dismiss()
        TestSupport.await { vm.notifications.value.size == 2 && server.state.messages.none { it.title == "Акция" } }
    }
}
