/*
 * Shows a waiting screen after a patient's authorization request has been sent to a clinic, driven
 * by the activity-scoped ClinicAuthViewModel's auth and error flows. The clinic is read once from
 * ClinicRepository for its name and phones. While the request is pending, ProgressAuth is shown.
 * Once auth is finished, auth carries a message, or an error arrives in unrestricted mode, a
 * result panel replaces it. That panel can offer restarting registration or removing the user
 * through the caller's callbacks.
 */
package ru.jalnezo.simedpatientcommon.clinics.authentication

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.LinkifyText
import ru.jalnezo.simedpatientcommon.ui.pagePadding
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton

@Composable
fun ClinicWaitingAuthInfo(
    clinicId: Int,
    patientId: Int,
    modifier: Modifier = Modifier,
    onAuthRestart: () -> Unit,
    onUserRemove: () -> Unit,
    isRestricted: Boolean = true,
) {
    // Requires the composition to be hosted by a ComponentActivity, because the activity is used
    // as the view model store owner.
    val activity = LocalActivity.current as ComponentActivity
    // Using the activity as owner means every caller that passes the same activity gets the same
    // ClinicAuthViewModel instance. The activity's default extras are forwarded when it provides
    // them, and empty extras are used otherwise.
    val clinicAuthViewModel = viewModel<ClinicAuthViewModel>(
        viewModelStoreOwner = activity,
        extras = if (activity is HasDefaultViewModelProviderFactory) {
            activity.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        },
    )

    // remember has no key, so the clinic is looked up once when this composable enters
    // composition. A later change of clinicId does not reload it. A null clinic yields an empty
    // name and the fallback phones.
    val clinic = remember {
        ClinicRepository.getInstance(activity).getClinic(clinicId)
    }

    val auth = clinicAuthViewModel.auth.collectAsState()
    val error = clinicAuthViewModel.error.collectAsState()

    // True when auth reports finished or has a non-empty message. A null auth gives false. For
    // example, isFinished=false with message "X" gives true.
    val isFinished = auth.value?.isFinished == true || !auth.value?.message.isNullOrEmpty()
    // Only unrestricted mode lets an error alone open the result panel.
    val showRemove = !isRestricted && error.value != null

    val infoText = "Запрос на авторизацию отправлен в медицинский центр ${clinic?.name ?: ""}."

    Column(
        modifier = modifier.pagePadding(20.dp),
        verticalArrangement = Arrangement.spacedBy(
            dimensionResource(R.dimen.default_padding),
        ),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        AppLogo()

        Text(
            text = infoText,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 12.dp),
        )
        //Progress
        AnimatedVisibility(!isFinished && !showRemove) {
            // Visible exactly when the result panel below is hidden, since the two visibility
            // conditions are complementary.
            ProgressAuth()
        }

        Text(
            text = "Работа в приложении будет возможна только после проверки Ваших данных операторами " +
                    "медицинского учреждения. \n Обработка запроса может занять несколько минут. \n " +
                    "Уточнить состояние Вашей заявки можно по телефону:",
            textAlign = TextAlign.Center,
        )
        // Falls back to the R.string.clinic_phones resource when the clinic is missing or its
        // phones string is empty.
        LinkifyText(clinic?.phones?.takeIf { it.isNotEmpty() } ?: stringResource(R.string.clinic_phones))

        AnimatedVisibility(isFinished || showRemove) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(
                    dimensionResource(R.dimen.default_padding),
                ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The else branch is reached only when the panel is open because of a message
                // while auth is not finished and showRemove is false.
                if (auth.value?.isFinished == true || showRemove) {
                    Text(
                        text = "Процесс авторизации завершен." +
                                if (!auth.value?.message.isNullOrEmpty()) "\n${auth.value?.message}" else "",
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                    )
                    //Error message
                    if (error.value != null) {
                        // Shown whenever an error exists, in restricted mode too, though there an
                        // error alone does not open the panel.
                        Text(
                            text = "Ошибка: ${error.value}. Попробуйте повторить позднее.",
                            textAlign = TextAlign.Center,
                            color = colorResource(R.color.colorWarning),
                        )
                    }

                    // A null isSuccess does not count as failure here. With auth null, the buttons
                    // appear only through showRemove.
                    if (auth.value?.isSuccess == false || showRemove) {
                        PrimaryButton(
                            text = "Начать регистрацию заново",
                            modifier = Modifier.fillMaxWidth(),
                            onClick = onAuthRestart,
                        )
                        // When isRestricted is true, showRemove is false, so this button is
                        // reached only through isSuccess == false. Both labels call onUserRemove.
                        PrimaryButton(
                            text = if (isRestricted) "Удалить пациента" else "Ввести другой номер телефона",
                            modifier = Modifier.fillMaxWidth(),
                            onClick = onUserRemove,
                        )
                    }
                } else {
                    if (!auth.value?.message.isNullOrEmpty()) {
                        Text(
                            text = auth.value?.message ?: "",
                            textAlign = TextAlign.Center,
                            fontWeight = FontWeight.Bold,
                        )
                        if (auth.value?.message?.isNotEmpty() ?: false) {
                            Text(
                                text = "Для завершения авторизации оператор медицинского центра свяжется с Вами в ближайшее время для уточнения всей необходимой информации",
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }

}
