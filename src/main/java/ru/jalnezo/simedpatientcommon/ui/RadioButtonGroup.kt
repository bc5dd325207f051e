/*
 * Renders a segmented selector from a list of string resource ids, with one cell per id inside a
 * box with a rounded border. The cell whose id equals `selected` gets a primary-colour fill and
 * white text, and every other cell is white with primary-colour text. The component keeps no
 * state, so the caller must pass the clicked id back as `selected` to move the highlight.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import ru.jalnezo.simedpatientcommon.R

/**
 * Each entry in `options` is both the label's string resource and the value reported on click. If
 * `selected` matches no entry, no cell is highlighted, and duplicate ids all highlight together.
 * The default `IntrinsicSize.Min` height is what lets `fillMaxHeight` make every cell as tall as
 * the tallest one, so a caller-supplied modifier loses this unless it repeats it.
 */
@Composable
fun RadioButtonGroup(
    options: List<Int>,
    modifier: Modifier = Modifier
        .height(IntrinsicSize.Min),
    equalWidth: Boolean = false,
    onItemClick: ((value: Int) -> Unit)? = null,
    fontSize: TextUnit = TextUnit.Unspecified,
    contentPadding: PaddingValues = PaddingValues(
        horizontal = 24.dp,
        vertical = 6.dp
    ),
    selected: Int
) {
    // The border and clip use the same radius so that a filled end cell does not paint past the
    // rounded corners.
    Box(
        modifier = modifier
            .border(
                1.dp,
                colorResource(id = R.color.colorPrimary),
                RoundedCornerShape(dimensionResource(R.dimen.default_border_radius))
            )
            .clip(RoundedCornerShape(dimensionResource(R.dimen.default_border_radius)))
    ) {
        Row {
            // With an empty `options` list, only the empty bordered box is drawn.
            for (item in options) {
                // The background and click area are applied before `padding`, so the fill and tap
                // target cover the padded area. `weight(1f)` splits the Row's width evenly between
                // the cells.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .background(
                            color = colorResource(
                                id =
                                if (item == selected) R.color.colorPrimary
                                else R.color.colorWhite
                            )
                        )
                        .then(
                            if (equalWidth) Modifier.weight(1f) else Modifier
                        )
                        .then(
                            // items are clickable only when a click handler is given
                            if (onItemClick == null) Modifier else
                                Modifier
                                    .clickable {
                                        // This passes the resource id itself, not the item's
                                        // position.
                                        onItemClick(item)
                                    }
                        )
                        .padding(contentPadding),
                    contentAlignment = Alignment.Center,
                ) {
                    // The text colour is the inverse of the cell background, so the label stays
                    // readable when the cell is selected.
                    Text(
                        text = stringResource(id = item),
                        color = colorResource(
                            id =
                            if (item == selected) R.color.colorWhite
                            else R.color.colorPrimary
                        ),
                        style = TextStyle(
                            fontSize = fontSize
                        ),
                    )
                }
            }
        }
    }
}
