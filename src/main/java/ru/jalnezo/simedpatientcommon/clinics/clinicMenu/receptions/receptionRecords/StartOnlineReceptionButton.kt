/*
 * Renders the entry point to an online reception: a button when the conference app is installed,
 * otherwise red text with a clickable link to install it. On composition it reads the per-clinic
 * availability interval from SettingsManager and probes PackageManager for the package named in
 * R.string.conferenceApp, remembering both results. A button click either opens an informational
 * dialog, driven by the showNotAvailableDialog state, or launches the direct conference URL
 * through an ACTION_VIEW intent. onInstallAppClick is shared by the install link and by records
 * whose conferenceType is not "trueconf".
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.utils.DateUtils

@Composable
fun StartOnlineReceptionButton(
    receptionRecord: ReceptionRecord,
    onInstallAppClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The cast throws if there is no hosting activity or it is not a ComponentActivity; the
    // activity serves as context for settings, package lookup, intents and toasts.
    val activity = LocalActivity.current as ComponentActivity
    val linkColor = colorResource(R.color.colorLink)
    // Set to true by the button when the reception is too far off, and back to false by either
    // dialog action.
    var showNotAvailableDialog by remember { mutableStateOf(false) }
    // Looked up for the record's medorgId with 20 passed as the last argument; remember has no
    // keys, so a different receptionRecord does not trigger a new lookup.
    val conferenceLinkIntervalAvailability = remember {
        SettingsManager.getIntOption(
            activity,
            receptionRecord.medorgId,
            SettingType.ConferenceLinkIntervalAvailability,
            20
        )
    }
    // getPackageInfo throws NameNotFoundException when the package is absent, which maps to false;
    // being remembered, the check does not rerun if the app is installed while this stays
    // composed.
    val conferenceAppInstalled = remember {
        try {
            activity.packageManager.getPackageInfo(
                activity.resources.getString(R.string.conferenceApp),
                PackageManager.GET_ACTIVITIES
            )
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    if (showNotAvailableDialog) {
        AlertDialog(
            onDismissRequest = { showNotAvailableDialog = false },
            confirmButton = {
                TextButton(
                    onClick = { showNotAvailableDialog = false },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = colorResource(R.color.colorPrimary),
                    )
                ) {
                    Text("ОК")
                }
            },
            icon = {
                Icon(Icons.Default.Info, contentDescription = null)
            },
            containerColor = colorResource(R.color.colorWhite),
            text = {
                PrimaryText(
                    String.format(
                        stringResource(R.string.conference_will_be_available_later),
                        conferenceLinkIntervalAvailability
                    )
                )
            }
        )
    }
    if (conferenceAppInstalled) {
        PrimaryButton(
            text = "Войти в онлайн-прием",
            onClick = {
                // The link opens only within the configured number of minutes before the reception
                if (conferenceLinkIntervalAvailability > 0 &&
                    DateUtils.minutesToDate(receptionRecord.time) > conferenceLinkIntervalAvailability
                ) {
                    // Example: with an interval of 20 and minutesToDate returning 35 the dialog
                    // opens, while 10 proceeds; an interval of 0 or below skips the check.
                    showNotAvailableDialog = true
                } else {
                    if (receptionRecord.conferenceType == "trueconf") {
                        // If starting the activity fails, for example because no app handles the
                        // URL, the exception is caught and a short toast appears instead of a
                        // crash.
                        try {
                            activity.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(receptionRecord.conferenceUrlDirect))
                            )
                        } catch (e: Exception) {
                            activity.runOnUiThread {
                                Toast.makeText(
                                    activity,
                                    "Невозможно начать онлайн-прием",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } else {
                        // Any conference type other than "trueconf" goes to the same callback as
                        // the install link.
                        onInstallAppClick.invoke()
                    }
                }
            },
            modifier = modifier,
        )
    } else {
        // Only the second span is clickable and calls onInstallAppClick; the red prefix is plain
        // styled text.
        val annotatedText = buildAnnotatedString {
            withStyle(SpanStyle(color = colorResource(R.color.colorRed))) {
                append("Для участия в дистанционном приеме требуется ")
            }
            withLink(
                LinkAnnotation.Clickable(
                    tag = "install",
                    styles = TextLinkStyles(SpanStyle(color = linkColor)),
                    linkInteractionListener = {
                        onInstallAppClick.invoke()
                    }
                )
            ) {
                append("установить приложение Труконф")
            }
        }
        Text(
            text = annotatedText,
            fontSize = 14.sp,
        )
    }
}
