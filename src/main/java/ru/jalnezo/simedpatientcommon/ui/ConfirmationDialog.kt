/*
 * Shows a Material 3 alert dialog with accept and dismiss text buttons in the primary colour on a
 * white container. The first overload takes any composable body. The second wraps a plain message
 * and delegates to the first. The accept button always calls onAccept, while the negative button
 * calls onCancel when supplied and otherwise falls back to onDismiss.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign

import ru.jalnezo.simedpatientcommon.R

// Диалоговое окно подтверждения

@Composable
fun ConfirmationDialog(
    title: String?,
    textAlign: TextAlign? = null,
    onAccept: () -> Unit, // Обработчик принятия
    onCancel: (() -> Unit)? = null, // Обработчик действия отмены
    onDismiss: () -> Unit, // Обработчик действия закрытия диалогового окна
    dismissText: String = "НЕТ", // Текст
    acceptText: String = "ДА", // Текст
    content: @Composable () -> Unit, // Содержимое
) {
    // A null title yields a null slot, so the dialog renders no title area instead of an empty
    // heading.
    val titleContent = title?.let {
        @Composable {
            TextH3(text = title, align = textAlign)
        }
    }

    // A back press or outside tap always calls onDismiss. The dismiss button uses onCancel ?:
    // onDismiss, so callers can tell an explicit "no" from closing only if they pass onCancel.
    AlertDialog(
        onDismissRequest = onDismiss, confirmButton = {
            TextButton(
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(
                        id = R.color.colorPrimary
                    )
                ), onClick = onAccept
            ) { Text(text = acceptText) }
        }, modifier = Modifier.pagePadding(), dismissButton = {
            TextButton(
                colors = ButtonDefaults.textButtonColors(
                    contentColor = colorResource(
                        id = R.color.colorPrimary
                    )
                ), onClick = onCancel ?: onDismiss
            ) { Text(text = dismissText) }
        }, title = titleContent, text = content, containerColor = colorResource(
            id = R.color.colorWhite
        )
    )
}

/**
 * Convenience overload for a text-only body rendered with PrimaryText.
 */
@Composable
fun ConfirmationDialog(
    title: String?,
    message: String,
    textAlign: TextAlign? = null,
    onAccept: () -> Unit, // Обработчик принятия
    onCancel: (() -> Unit)? = null, // Обработчик действия отмены
    onDismiss: () -> Unit, // Обработчик действия закрытия диалогового окна
    dismissText: String = "НЕТ", // Текст
    acceptText: String = "ДА", // Текст
) {
    // Here textAlign is applied only to the message, and the title is forwarded with no alignment.
    ConfirmationDialog(
        title = title,
        textAlign = null,
        onAccept = onAccept,
        onCancel = onCancel,
        onDismiss = onDismiss,
        acceptText = acceptText,
        dismissText = dismissText,
        content = {
            PrimaryText(text = message, align = textAlign)
        }
    )
}
