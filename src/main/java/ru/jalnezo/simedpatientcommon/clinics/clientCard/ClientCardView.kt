/*
 * Two Compose cards show the user's name, taken from UserDataModel.FIO(), or an empty string when
 * the model is null. The default card lays a logo over the name inside an elevated, rounded card
 * filled with a diagonal two-colour gradient. The image card draws the name over a drawable passed
 * in by the caller, pinned to its bottom centre. Both use the page padding from resources at the
 * sides and 10 dp above and below.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.ui.gradientBackground

@Composable
fun DefaultClientCardView( model: UserDataModel? ) {
	ElevatedCard(
		shape = RoundedCornerShape( 10.dp ),
		modifier = Modifier.padding(
			horizontal = dimensionResource( R.dimen.page_horizontal_padding ),
			vertical = 10.dp
		)
		.fillMaxWidth()
	) {
		// Clipping with the card's 10 dp radius keeps the gradient from gradientBackground inside
		// the rounded corners.
		Column(
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.CenterHorizontally,
			modifier = Modifier
				.fillMaxWidth()
				.clip(
					RoundedCornerShape( 10.dp )
				)
				.gradientBackground(
					listOf(
						Color( 0xFFFFE4A8 ),
						Color( 0xFFFFF7E5 )
					),
					angle = 135f
				)
		) {
			// Inside with a fixed 110 dp height only shrinks a larger logo and never enlarges a
			// smaller one.
			Image(
				painter = painterResource( R.drawable.logo ),
				contentDescription = null,
				modifier = Modifier
					.padding(
						top = 20.dp,
						bottom = 15.dp
					)
					.height( 110.dp ),
				contentScale = ContentScale.Inside
			)

			Text(
				modifier = Modifier.padding(5.dp),
				text = model?.FIO() ?: "",
				fontSize = 23.sp,
				color = colorResource( R.color.colorBlackText ),
				textAlign = TextAlign.Center
			)
		}
	}
}

@Composable
fun ImageClientCardView(
	model: UserDataModel?,
	@DrawableRes imageRes: Int
) {
	// A Box draws its children in order, so the name declared after the image is painted on top of
	// it.
	Box(
		modifier = Modifier
			.fillMaxWidth()
			.padding(
				horizontal = dimensionResource( R.dimen.page_horizontal_padding ),
				vertical = 10.dp
			),
		contentAlignment = Alignment.Center
	) {
		// FillWidth scales the drawable to the full width and keeps its aspect ratio, so the image
		// sets the Box's height.
		Image(
			painter = painterResource( imageRes ),
			contentDescription = null,
			modifier = Modifier.fillMaxWidth(),
			contentScale = ContentScale.FillWidth
		)

		// BottomCenter places the name at the image's lower edge, and the 15 dp vertical padding
		// lifts it off that edge.
		Text(
			modifier = Modifier
				.padding(
					horizontal = 5.dp,
					vertical = 15.dp
				)
				.align( Alignment.BottomCenter ),
			text = model?.FIO() ?: "",
			fontSize = 23.sp,
			color = colorResource( R.color.colorBlackText ),
			textAlign = TextAlign.Center
		)
	}
}
