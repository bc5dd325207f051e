/*
 * Starts external activities from an Activity to dial a number, open Telegram or open a web link,
 * and dials the default clinic. Each launch is wrapped in try/catch, so a failure such as no app
 * handling the intent shows a long toast instead of crashing.
 */
package ru.jalnezo.simedpatientcommon.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

class IntentUtils {
    companion object {
        fun phoneCall(context: Activity, phone: String) {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null))
                context.startActivity(intent)
            } catch (_: Exception) {
                // runOnUiThread lets the toast appear even when this is called off the main
                // thread.
                context.runOnUiThread {
                    Toast.makeText(context, "Не удалось совершить вызов", Toast.LENGTH_LONG).show()
                }
            }
        }

        fun openTelegram(context: Activity, tgLink: String) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(tgLink))
                context.startActivity(intent)
            } catch (_: Exception) {
                context.runOnUiThread {
                    Toast.makeText(context, "Не удалось перейти в Telegram", Toast.LENGTH_LONG).show()
                }
            }
        }

        fun openLink(context: Activity, link: String) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                context.startActivity(intent)
            } catch (_: Exception) {
                context.runOnUiThread {
                    Toast.makeText(context, "Не удалось открыть ссылку", Toast.LENGTH_LONG).show()
                }
            }
        }

        fun callClinic(context: Activity) {
            val repo = ClinicRepository.getInstance(context)
            val clinic = repo.defaultClinic.value
            // Does nothing when no default clinic is loaded. Otherwise it dials only the first
            // newline-separated entry, using the clinic_phones string resource when the clinic has
            // no phones.
            if (clinic != null) {
                val phones = clinic.phones ?: context.getString(R.string.clinic_phones)
                phones.split("\n").firstOrNull()?.let {
                    IntentUtils.phoneCall(context, it)
                }
            }
        }
    }
}
