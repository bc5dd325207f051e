/*
 * Builds the screen for registering a new patient profile and adds it to Compose navigation under
 * AddProfileRoute. AddProfile draws on three sources of state: the agreement text and error from a
 * PersonalAgreementModel view model, the default clinic from ClinicRepository, and the
 * registration mode for additional clients, read from settings. These feed AddNewProfileForm,
 * which gets onSubmit as its confirm callback and the model's requestPersonalAgreement as its
 * policy handler, so the agreement text arrives only after the form asks for it. Below the form,
 * links to the clinic's user agreement and privacy policy appear only when the clinic supplies
 * non-blank URLs.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.AddUserMode
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.PersonalAgreementModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.ui.AppLogo
import ru.jalnezo.simedpatientcommon.ui.ClickableText
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.utils.IntentUtils

/**
 * Pushes the route onto the back stack; navOptions defaults to null, so callers can open the
 * screen without extra back-stack rules.
 */
fun NavController.navigateToAddProfile(navOptions: NavOptions? = null) {
    navigate(AddProfileRoute, navOptions)
}

/**
 * The registered destination relies on AddProfile's defaults, so it always opens in family mode
 * with no preset family name or phone.
 */
fun NavGraphBuilder.AddFamilyProfile(
    onSubmit: (UserDataModel) -> Unit,
) {
    composable<AddProfileRoute> {
        AddProfile(onSubmit = onSubmit)
    }
}

/**
 * isFamily picks the relative form and, together with the Underage mode, decides whether the info
 * banner shows; phone is passed to the form as given.
 */
@Composable
fun AddProfile(
    onSubmit: (UserDataModel) -> Unit,
    isFamily: Boolean = true,
    familyName: String? = null,
    phone: String? = null,
) {
    // The cast requires the host to be a ComponentActivity and throws otherwise. The same activity
    // serves as the Context for repository and settings lookups and as the launcher for link
    // intents.
    val activity = LocalActivity.current as ComponentActivity
    val context: Context = activity
    // viewModel() ties the model to the current ViewModelStoreOwner, so the agreement text and
    // error persist across recompositions and configuration changes.
    val personalAgreementModel: PersonalAgreementModel = viewModel()
    val personalAgreement = personalAgreementModel.text.collectAsState()
    val errorState = personalAgreementModel.error.collectAsState()
    val clinicState = ClinicRepository.getInstance(context).defaultClinic.collectAsState()
    // Computed once while the screen stays in composition, so a settings change made during that
    // time is not picked up until the screen leaves and re-enters composition.
    val addUserMode = remember {
        AddUserMode.fromInt(SettingsManager.getIntOption(context, SettingType.RegisteringAdditionClients))
    }

    Page(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(top = 20.dp, bottom = 10.dp),
    ) {
        AppLogo(
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )

        Spacer(modifier = Modifier.height(20.dp))

        // Both conditions must hold: a family profile in Underage mode shows the banner, while a
        // non-family profile never does, even in Underage mode.
        if (isFamily && addUserMode == AddUserMode.Underage) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = colorResource(R.color.colorBackgroundGray),
                        shape = RoundedCornerShape(
                            dimensionResource(R.dimen.default_border_radius)
                        )
                    )
                    .padding(horizontal = 15.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_baseline_info_24),
                    contentDescription = null,
                    tint = colorResource(R.color.colorBlackText),
                    modifier = Modifier.size(24.dp)
                )

                Text(
                    "Можно зарегистрировать только несовершеннолетних членов семьи",
                    color = colorResource(R.color.colorBlackText),
                )
            }

            Spacer(Modifier.height(10.dp))
        }

        // underage comes from the mode alone, without isFamily. Tapping the policy calls the
        // model, whose text and error come back through the collected states and recompose the
        // form with the new values.
        AddNewProfileForm(
            forRelative = isFamily,
            underage = addUserMode == AddUserMode.Underage,
            phone = phone,
            confirm = onSubmit,
            onPolicyClick = personalAgreementModel::requestPersonalAgreement,
            personalAgreement = personalAgreement.value,
            agreementServiceCode = errorState.value,
        )

        Spacer(modifier = Modifier.weight(1f))

        Column(
            modifier = Modifier.Companion.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(
                dimensionResource(R.dimen.default_padding)
            ),
            horizontalAlignment = Alignment.Start
        ) {
            val agreementLink = clinicState.value?.userAgreementLink
            // Comparing with true turns a missing clinic, a null link and a blank link into the
            // same false case, so the link stays hidden until the default clinic loads with a URL.
            if (agreementLink?.isNotBlank() == true) {
                // The click lambda is remembered per activity and link, so ClickableText gets the
                // same instance across recompositions until either of them changes.
                ClickableText(
                    stringResource(R.string.user_agreement_url_text),
                    Modifier
                        .padding(vertical = 5.dp)
                        .align(Alignment.CenterHorizontally),
                    TextAlign.Center,
                    TextDecoration.Underline,
                    13.sp,
                    onClick = remember(activity, agreementLink) {
                        {
                            IntentUtils.openLink(activity, agreementLink)
                        }
                    },
                )
            }

            // Follows the same rule as the agreement link, applied to personPolicyLink; the two
            // checks are independent, so either link, both or neither may show.
            val policyLink = clinicState.value?.personPolicyLink
            if (policyLink?.isNotBlank() == true) {
                ClickableText(
                    stringResource(R.string.user_privacy_policy_url_text),
                    Modifier
                        .padding(vertical = 5.dp)
                        .align(Alignment.CenterHorizontally),
                    TextAlign.Center,
                    TextDecoration.Underline,
                    13.sp,
                    onClick = remember(activity, policyLink) {
                        {
                            IntentUtils.openLink(activity, policyLink)
                        }
                    },
                )
            }
        }
    }
}
