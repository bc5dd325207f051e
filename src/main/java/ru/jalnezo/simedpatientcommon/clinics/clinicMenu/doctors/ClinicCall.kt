/*
 * Shows a gray, padded column with a centered phone caption above a full-width call button for one
 * clinic or one of its branches. The clinic record is read from ClinicRepository, and only when
 * the button is tapped is it turned into a single phone number and passed to
 * IntentUtils.phoneCall.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import android.annotation.SuppressLint
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

/**
 * The lint suppression covers the cast of LocalActivity to ComponentActivity below.
 */
@SuppressLint("ContextCastToActivity")
@Composable
fun ClinicCall(
    clinicId: Int,
    branchId: Int,
) {
    // The cast fails during composition if there is no host activity or it is not a
    // ComponentActivity; the same activity serves as the context for the repository, the string
    // lookup and the call.
    val context = LocalActivity.current as ComponentActivity

    // Looked up once per clinicId; recomposing with another clinicId looks it up again.
    val data = remember(clinicId) { ClinicRepository.getInstance(context).getClinic(clinicId) }

    Column(
        Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.colorBackgroundGray))
            .pagePadding(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            stringResource(R.string.phone_title),
            color = colorResource(R.color.colorTextSecondary),
            textAlign = TextAlign.Center
        )
        // The number is worked out at tap time, not during composition; for example, a phones
        // value of "111\n222" dials "111", and null clinic data falls back to the clinic_phones
        // string.
        SecondaryButton(
            stringResource(R.string.phone_call),
            Modifier.fillMaxWidth(),
            icon = R.drawable.ic_phone
        ) {
            // Branch 0 means the clinic itself: call its first listed phone number
            val phone = if (branchId == 0)
                (data?.phones ?: context.getString(R.string.clinic_phones)).split("\n").firstOrNull()
            else
                data?.branches?.find { it.branchId == branchId }?.phone

            // Only the branch case can give null here (no clinic data or no matching branchId),
            // and then the tap does nothing; split always returns at least one element.
            if (phone != null) {
                IntentUtils.phoneCall(context, phone)
            }
        }
    }
}
