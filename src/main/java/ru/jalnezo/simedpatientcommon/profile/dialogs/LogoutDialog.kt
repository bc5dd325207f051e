/*
 * Shows the logout confirmation by giving ConfirmationDialog a fixed Russian title and message and
 * passing both callbacks through unchanged, so the caller decides what accepting or dismissing
 * does.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import androidx.compose.runtime.Composable

import ru.jalnezo.simedpatientcommon.ui.ConfirmationDialog

@Composable
fun LogoutDialog(
    onAccept: () -> Unit,
    onDismiss: () -> Unit
) {
    // trimIndent drops the blank first and last lines and the common indent, so the message starts
    // flush with its first sentence.
    ConfirmationDialog(
        title = "Выход из профиля",
        message = """
            После выхода из профиля работа в приложении будет невозможна.
            Потребуется снова пройти процедуру регистрации.
            Вы уверены, что хотите выйти из профиля?
            """.trimIndent(),
        onAccept = onAccept,
        onDismiss = onDismiss
    )
}
