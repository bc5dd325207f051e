/*
 * Builds the header at the top of a navigation drawer: a centered column with the logo, then an
 * optional title and an optional subtitle, each shown by its own flag that defaults to true. The
 * header height, image, texts and text color all come from app resources.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

@Composable
fun DefaultNavDrawerHeader(
    showTitle: Boolean = true,
    showSubtitle: Boolean = true
) {
    // The height comes from the dimension resource, and the 24dp top padding is applied inside
    // that height, so the content starts 24dp down within it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(dimensionResource(id = R.dimen.nav_header_height))
            .padding(top = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null content description marks the logo as decorative, so accessibility services skip
        // it.
        Image(
            painter = painterResource(id = R.drawable.logo),
            contentDescription = null,
            modifier = Modifier.size(90.dp),
            contentScale = ContentScale.Fit
        )

        if (showTitle) {
            Text(stringResource(R.string.nav_header_title),
                modifier = Modifier
                    .padding(top = 8.dp),
                color = colorResource(id = R.color.colorBlackText),
                textAlign = TextAlign.Center)
        }

        // The subtitle has no top padding of its own, so when the title is hidden it sits directly
        // under the logo.
        if (showSubtitle) {
            Text(stringResource(R.string.nav_header_subtitle),
                color = colorResource(id = R.color.colorBlackText),
                textAlign = TextAlign.Center)
        }
    }
}
