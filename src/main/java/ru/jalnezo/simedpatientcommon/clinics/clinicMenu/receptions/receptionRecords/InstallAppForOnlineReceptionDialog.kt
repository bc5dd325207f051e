/*
 * Shows a dialog with two numbered steps for joining an online reception. On confirm, it opens the
 * app store page of the conference app, whose package id comes from a string resource. The confirm
 * button tries to launch the store and closes the dialog whether or not the launch worked. The
 * dismiss button only closes it. The caller controls visibility: the dialog stays on screen until
 * onDismiss removes it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PrimaryText

/**
 * Two-step instruction for an online reception: install the TrueConf app from the store, then
 * come back and press "Войти в онлайн-прием".
 */
@Composable
fun InstallAppForOnlineReceptionDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val appPackage = stringResource(R.string.conferenceApp)
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colorResource(R.color.colorWhite),
        title = { Text("Онлайн-приём") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    firstStepIcon("1")
                    PrimaryText("Установите приложение Труконф из магазина приложений")
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    secondStepIcon("2")
                    PrimaryText("Вернитесь в приложение и нажмите «Войти в онлайн-прием»")
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                runCatching {
                    // runCatching swallows any launch failure, for example when no installed app
                    // handles the market scheme, so pressing the button cannot crash the screen.
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context is not an
                    // Activity.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackage"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                onDismiss()
            }) { Text("Установить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) } }
    )
}
