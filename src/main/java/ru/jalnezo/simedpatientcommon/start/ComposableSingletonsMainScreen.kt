/*
 * Keeps UI content blocks as top-level composable lambdas, each built once when the file's class
 * is initialized, so callers can pass the same instance repeatedly. Most take no parameters. One
 * takes a user model and hands it to a card view, and one runs in a RowScope. Several read
 * drawable, string, dimension and colour resources, so they must be invoked inside a composition
 * where those resources resolve.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clientCard.DefaultClientCardView
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

@Suppress("UNUSED")
internal val navDrawerHeaderContent: @Composable () -> Unit = {
    DefaultNavDrawerHeader()
}

@Suppress("UNUSED")
internal val clientCardContent = @Composable {
    // Takes the user data as a lambda parameter, so one card renderer serves whatever user model
    // is passed in.
    userData: UserDataModel ->
    DefaultClientCardView(userData)
}

/**
 * The RowScope receiver lets this label be passed wherever a row-scoped content slot is expected.
 */
@Suppress("UNUSED")
internal val textButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Понятно")
}

@Suppress("UNUSED")
internal val warningTextContent: @Composable () -> Unit = {
    Text(text = "Если у Вас изменятся планы и Вы не сможете подойти на прием, пожалуйста, сообщите нам об этом заранее любым удобным для Вас способом.")
}

@Suppress("UNUSED")
internal val appBarTitleContent: @Composable () -> Unit = {
    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().offset(y = 1.dp),
    ) {
        // A null contentDescription marks the logo as decorative for accessibility services.
        Image(
            painter = painterResource(R.drawable.logo_small),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.width(dimensionResource(R.dimen.default_padding)))
        Text(
            text = stringResource(R.string.app_bar_name),
            color = colorResource(R.color.colorHeaderTitle),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Suppress("UNUSED")
internal val menuIconContent: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_menu),
        contentDescription = null,
        modifier = Modifier.size(32.dp)
    )
}
