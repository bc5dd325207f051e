/*
 * Builds the top bar of a screen. Header is a generic full-width row of fixed height. PageHeader
 * lays out a title column, optional actions and the active user's avatar. PageHeader gets
 * UserDataViewModel and SelectUserViewModel scoped to the hosting activity, so screens in the same
 * activity share those instances and the same active user. The avatar appears only once activeUser
 * holds a non-null user. Tapping it is enabled only when the add-clients setting is not the
 * blocked mode.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.AddUserMode
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.UserAvatar

/**
 * Height falls back to 48 dp when headerHeight is null. The row is shifted up by 1 dp, and
 * SpaceBetween pushes the first and last children to the edges.
 */
@Composable
fun Header(
    headerHeight: Dp? = null,
    verticalAlignment: Alignment.Vertical = Alignment.Top,
    content: @Composable (RowScope.() -> Unit)
) = Row(
    modifier = Modifier
        .height(headerHeight ?: 48.dp)
        .fillMaxWidth()
        .offset(y = (-1).dp)
    ,
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = verticalAlignment,
) {
    content()
}

/**
 * Each side can be overridden alone. For example, PageHeaderDefaultPaddings(top = 0.dp) keeps 20
 * dp on start and end and 0 dp at the bottom.
 */
fun PageHeaderDefaultPaddings(
    top: Dp = 5.dp,
    start: Dp = 20.dp,
    end: Dp = 20.dp,
    bottom: Dp = 0.dp,
) = PaddingValues(start = start, top = top, end = end, bottom = bottom)

@Composable
fun PageHeader(
    text: String,
    isEnabled: Boolean = true,
    showAvatar: Boolean = true,
    onClick: (() -> Unit)? = null,
    values: PaddingValues = PageHeaderDefaultPaddings(),
    singleLine: Boolean = false,
    subtitle: String? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    // The cast throws when there is no current activity or it is not a ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity
    val model: UserDataViewModel = viewModel(viewModelStoreOwner = activity)
    val selectUserViewModel: SelectUserViewModel = viewModel(viewModelStoreOwner = activity)
    val state = model.activeUser.collectAsState()

    // Without keys, remember reads the setting once while this header stays in composition, so a
    // later change to the setting is not picked up until it re-enters composition.
    val canAddClients = remember {
        SettingsManager.getIntOption(activity, SettingType.RegisteringAdditionClients) != AddUserMode.Blocked.type
    }

    Row(
        modifier = Modifier
            .padding(values)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // As the only weighted child, the column takes whatever width remains after the actions
        // and avatar are measured.
        Column(
            modifier = Modifier
                .weight(0.9f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            TextH1(
                text = text,
                maxLines = if(singleLine) 1 else Int.MAX_VALUE,
                overflow = if(singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
                padding = PaddingValues(top = 5.dp, end = 15.dp),
            )

            // Null and empty subtitles both skip the Text, so no blank line takes space.
            if (subtitle?.isNotEmpty() == true) {
                Text(
                    text = subtitle,
                    color = colorResource(R.color.colorBlackText),
                    overflow = if(singleLine) TextOverflow.Ellipsis else TextOverflow.Clip,
                    maxLines = if(singleLine) 1 else Int.MAX_VALUE
                )
            }
        }
        // Actions run in this Row's scope and sit between the title column and the avatar.
        actions?.invoke(this)

        if (showAvatar) {
            state.value?.let { user ->
                val avatarClickAction = if (canAddClients) {
                    onClick ?: { selectUserViewModel.showSelectUser() }
                } else null

                UserAvatar(
                    model = user,
                    modifier = Modifier.padding(top = 5.dp),
                    enabled = isEnabled,
                    onClick = avatarClickAction
                )
            }
        }
    }
}
