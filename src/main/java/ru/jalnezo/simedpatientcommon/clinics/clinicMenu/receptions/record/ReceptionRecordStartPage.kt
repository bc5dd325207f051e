/*
 * Renders the first step of the reception record flow, a list of service kinds to pick from.
 * ReceptionRecordStartPage gets a ReceptionRecordViewModel scoped to the host activity, collects
 * its list, loading and error flows, and asks it once to load service kinds if it holds none yet.
 * Each row is drawn by ServiceKindItem. Tapping a row stores that kind in the view model, then
 * calls onNext. When no rows are shown, the loading and error flows choose between a spinner, an
 * error text and an empty-list message.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKind
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKindIcons
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.pagePadding

@Composable
fun ServiceKindItem(item: ServiceKind, onClick: (ServiceKind) -> Unit) {

    // The icon id is looked up again only when item changes; an id with no entry in
    // ServiceKindIcons gets the default drawable.
    val iconRes = remember(item) {
        ServiceKindIcons[item.id] ?: R.drawable.ic_default_service_kind
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The whole row is the click target, and it hands back the same ServiceKind it was
                // drawn for.
                onClick(item)
            }
            .pagePadding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = colorResource(R.color.colorPrimary),
        )
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = item.name,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = item.description, color = colorResource(R.color.colorTextSecondary)
            )
        }

    }
}


@Composable
fun ReceptionRecordStartPage(onNext: () -> Unit) {

    val activity = LocalActivity.current as ComponentActivity
    // Using the activity as the store owner makes every composable in this activity that asks for
    // ReceptionRecordViewModel get one shared instance, so the choice made here is still there on
    // later pages.
    val model = viewModel<ReceptionRecordViewModel>(
        viewModelStoreOwner = activity,
        extras = if (activity is HasDefaultViewModelProviderFactory) {
            activity.defaultViewModelCreationExtras
        } else {
            CreationExtras.Empty
        }
    )

    val serviceKinds by model.serviceKinds.collectAsState()
    val workerServiceKinds by model.workerServiceKinds.collectAsState()

    val serviceKindsLoading by model.isServiceKindsLoading.collectAsState()
    val serviceKindsError by model.serviceKindsError.collectAsState()


    // The value read from the model on first composition is kept across recompositions of this
    // page.
    val currentPageIndex = remember { model.currentPageIndex }

    // A workerId above zero shows only that worker's kinds; for example, 0 or -1 falls back to the
    // full list.
    val showingList = if (model.predefinedValues.workerId > 0) workerServiceKinds else serviceKinds

    // Keyed on Unit, this runs once when the page enters composition; coming back to the page with
    // kinds already loaded skips a second request.
    LaunchedEffect(Unit) {
        if (serviceKinds.isEmpty()) {
            model.loadServiceKinds()
        }
    }


    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        RecordPageHeader(
            currentPageIndex,
            "Выбор категории приема",
            Modifier.padding(vertical = 16.dp),
            false
        )

        Text(
            text = "Выберите категорию приема, на которую хотите записаться",
            modifier = Modifier.pagePadding(vertical = 10.dp),
            color = colorResource(R.color.colorBlackText)
        )


        if (showingList.isNotEmpty()) {
            HorizontalDivider()
            LazyColumn {
                // Row keys come from id, and Compose requires keys in one LazyColumn to be unique.
                items(showingList, key = { it.id }) { kind ->
                    ServiceKindItem(kind) { sk ->
                        model.setServiceKind(sk)
                        onNext()
                    }
                    HorizontalDivider()
                }

            }
        } else {

            // These states are checked only when the shown list is empty; with rows present,
            // loading and error are not displayed.
            if (!serviceKindsLoading) {
                // An error wins over the empty message; its value is put into the text through
                // string interpolation.
                if (serviceKindsError != null) {
                    PrimaryTextError(
                        "Не удалось загрузить категории приема. Проверьте подключение к интернету. Ошибка: $serviceKindsError",
                        Modifier
                            .fillMaxSize()
                            .wrapContentSize()
                    )
                } else {
                    // fillMaxSize followed by wrapContentSize centers the message in the space
                    // left under the header.
                    Text(
                        "Нет доступных категорий приема",
                        Modifier
                            .fillMaxSize()
                            .wrapContentSize()
                    )
                }
            } else {
                FullScreenLoadingIndicator()
            }
        }


    }
}
