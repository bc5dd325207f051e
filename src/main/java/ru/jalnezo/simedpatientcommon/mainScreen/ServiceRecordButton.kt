/*
 * Shows a row of service-kind buttons that start a booking, with all buttons sized to match the
 * one whose label needs the most space. Service kinds come from an activity-scoped view model and
 * are turned into labels and icons through the maps below. While they load, three shimmer boxes
 * are shown. Once loaded, a probe row holding only the longest-labelled button is measured, and
 * that height is applied to every button in a FlowRow. Text layout callbacks raise a shared line
 * count, which switches the labels to their multi-line forms and picks the longest button again.
 */
package ru.jalnezo.simedpatientcommon.mainScreen

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceKindIcons
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.ui.MeasureViewSize
import ru.jalnezo.simedpatientcommon.ui.shimmerEffect

/**
 * Labels keyed by service kind id. Ids missing here are dropped from the buttons later, because a
 * blank single-line name fails the filter.
 */
private val serviceKindNamesSingleLine = mapOf(
    1 to "К врачу",
    2 to "На диагностику",
    3 to "На анализы",
    4 to "Вызов на дом",
    5 to "На онлайн приём",
    6 to "На процедуру",
    7 to "К косметологу",
    8 to "К стоматологу"
)

/**
 * Uses the same ids as the single-line map. Ids 3, 4 and 5 carry an explicit line break, which the
 * longest-button search looks for.
 */
private val serviceKindNamesMultiLine = mapOf(
    1 to "К врачу",
    2 to "На диагностику",
    3 to "На\nанализы",
    4 to "Вызов\nна дом",
    5 to "На онлайн\nприём",
    6 to "На процедуру",
    7 to "К косметологу",
    8 to "К стоматологу"
)

@Composable
private fun ServiceRecordButton(
    text: String,
    @DrawableRes icon: Int?,
    modifier: Modifier = Modifier,
    isBordered: Boolean? = null,
    onTextLayout: (TextLayoutResult) -> Unit,
    onClick: () -> Unit
) {
    val colors: ButtonColors = ButtonDefaults.elevatedButtonColors(
        containerColor = colorResource(R.color.colorSecondary),
        contentColor = colorResource(R.color.colorMainPageRecordButtonText)
    )

    val context = LocalContext.current
    // Remembered without a key, so the value is fixed at first composition. Later changes to the
    // parameter or the resource are ignored.
    val isBordered = remember {
        isBordered ?: (context.getString(R.string.bordered_primary_button) == "1")
    }

    // The border takes the original container colour, so a bordered button keeps its accent as an
    // outline instead of a fill.
    val border =
        if (!isBordered)
            null
        else
            BorderStroke(2.dp, colors.containerColor)

    val elevation = ButtonDefaults.elevatedButtonElevation(
        defaultElevation = 3.dp
    )

    val shape = RoundedCornerShape(dimensionResource(R.dimen.button_border_radius))

    val contentPadding = PaddingValues(
        horizontal = 5.dp,
        vertical = 7.5.dp
    )

    // In bordered mode the two colours swap: the fill becomes the former text colour and the text
    // takes the accent colour.
    val buttonColors = if (isBordered) {
        colors.copy(
            containerColor = colors.contentColor,
            contentColor = colors.containerColor
        )
    } else {
        colors
    }

    Button(
        modifier = modifier,
        elevation = elevation,
        onClick = onClick,
        shape = shape,
        contentPadding = contentPadding,
        colors = buttonColors,
        border = border
    ) {
        // The icon is optional, but the 5 dp spacer is always added, so labels still keep that gap
        // when there is no icon.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            icon?.let {
                Icon(
                    modifier = Modifier.size(24.dp),
                    painter = painterResource(it),
                    contentDescription = null,
                    tint = if (isBordered) colors.containerColor else colors.contentColor
                )
            }
            Spacer(Modifier.height(5.dp))
            // fillMaxHeight followed by wrapContentHeight centres the text vertically in the space
            // left when the button is stretched to a shared height.
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxHeight()
                    .wrapContentHeight(),
                textAlign = TextAlign.Center,
                onTextLayout = onTextLayout
            )
        }
    }
}

@Composable
fun ServiceRecordButtons(
    navigateToRecord: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both view models use the activity as their store owner, so every caller that asks with the
    // same owner gets the same instances.
    val activity = LocalActivity.current as ComponentActivity
    val viewModelStoreOwner: ViewModelStoreOwner = activity
    val recordViewModel: ReceptionRecordViewModel = viewModel(
        viewModelStoreOwner = viewModelStoreOwner,
        extras = if (activity is HasDefaultViewModelProviderFactory) activity.defaultViewModelCreationExtras else CreationExtras.Empty
    )
    val selectUserViewModel: SelectUserViewModel = viewModel(
        viewModelStoreOwner = viewModelStoreOwner,
        extras = if (activity is HasDefaultViewModelProviderFactory) activity.defaultViewModelCreationExtras else CreationExtras.Empty
    )
    val serviceKinds by recordViewModel.serviceKinds.collectAsState()
    val isLoading by recordViewModel.isServiceKindsLoading.collectAsState()

    // Only ever grows. It is raised from text layout callbacks, and when it goes above 1 the
    // labels switch to their multi-line forms.
    var maxLinesCount by remember { mutableIntStateOf(1) }

    // Keyed on serviceKinds, so labels and icons are rebuilt only when the loaded list changes.
    val buttonsInfo = remember(serviceKinds) {
        serviceKinds.mapNotNull { serviceKind ->
            val nameSingleLine = serviceKindNamesSingleLine[serviceKind.id]?:""
            val nameMultiLine = serviceKindNamesMultiLine[serviceKind.id]?:""
            val iconRes = ServiceKindIcons[serviceKind.id] ?: R.drawable.ic_default_service_kind
            ServiceKindInfo(
                nameSingleLine = nameSingleLine,
                nameMultiLine = nameMultiLine,
                icon = iconRes,
                serviceKind = serviceKind
            ).takeIf { serviceKindInfo ->
                serviceKindInfo.icon != null && serviceKindInfo.nameSingleLine.isNotBlank()
            }
        }
    }

    // Avoids a lone button in the last row. For example, 4 kinds give 2 per row (2+2), 5 give 3
    // (3+2), and 7 give 2 (2+2+2+1, with the single one padded by a spacer below).
    val maxRowItems = remember(buttonsInfo) {
        when {
            buttonsInfo.size <= 3 -> buttonsInfo.size
            buttonsInfo.size % 3 == 1 -> 2 // 4, 7, 10, ...
            else -> 3 // 5, 6, 8, 9, ...
        }
    }

    // Index of the button with the longest label; it is measured to size all buttons
    val longestButtonIndex = remember(buttonsInfo, maxLinesCount) {
        // The search starts from whether the first entry has a break, so in multi-line mode it
        // prefers entries whose label contains a line break.
        var hasDoubleLines: Boolean = false

        if(buttonsInfo.isNotEmpty() && buttonsInfo[0].nameMultiLine.contains('\n')){
            hasDoubleLines = true
        }

        var longestIndex = 0
        // Multi-line mode: an entry with a break replaces one without. Otherwise the longer
        // multi-line label wins among entries with the same break status. For ids 1, 3 and 4,
        // index 1 wins first, then index 2 wins, because its label is 12 characters against 10.
        buttonsInfo.forEachIndexed { index, it ->
            if(maxLinesCount > 1){
                val hasLineBreak = it.nameMultiLine.contains('\n')
                if(hasLineBreak && !hasDoubleLines ||
                    it.nameMultiLine.length > buttonsInfo[longestIndex].nameMultiLine.length && hasLineBreak == hasDoubleLines) {
                    longestIndex = index
                    hasDoubleLines = hasLineBreak
                }
            } else if(it.nameSingleLine.length > buttonsInfo[longestIndex].nameSingleLine.length) {
                longestIndex = index
            }
        }
        longestIndex
    }

    // Launched before the early returns below, so loading still starts while the list is empty.
    LaunchedEffect(Unit) {
        recordViewModel.loadServiceKinds()
    }

    // Nothing is drawn when loading has finished and no kind passed the filter.
    if(!isLoading && buttonsInfo.isEmpty()) return

    if(isLoading) {
        Row(
            Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            for(i in 0..<3) {
                Box(
                    modifier = modifier
                        .height(100.dp)
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(dimensionResource(R.dimen.button_border_radius)))
                        .shimmerEffect()
                )
            }
        }
        return
    }

    // The probe row holds the longest button plus maxRowItems−1 weighted spacers with the same 15
    // dp spacing. The button therefore gets one cell's width, and its measured size matches what a
    // real cell needs.
    MeasureViewSize(
        content = {
            Row(
                Modifier,
                horizontalArrangement = Arrangement.spacedBy(15.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The probe uses the same text selection as the real buttons, so its height
                // follows the current maxLinesCount.
                val buttonInfo = buttonsInfo[longestButtonIndex]
                ServiceRecordButton(
                    modifier = Modifier.weight(1f),
                    icon = buttonInfo.icon,
                    onTextLayout = { },
                    text = buttonInfo.getButtonText(maxLinesCount, maxRowItems),
                    onClick = { }
                )

                if(buttonsInfo.size > 1) {
                    for(i in 0..<maxRowItems-1) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    ) { size ->
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(15.dp),
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(15.dp),
            maxItemsInEachRow = maxRowItems
        ) {
            // Every button is forced to the measured height, so all cells line up even when their
            // labels differ in length.
            buttonsInfo.forEach { buttonInfo ->
                ServiceRecordButton(
                    modifier = Modifier
                        .weight(1f)
                        .height(size.height),
                    icon = buttonInfo.icon,
                    onTextLayout = { textLayoutResult ->
                        maxLinesCount = maxLinesCount.coerceAtLeast(textLayoutResult.lineCount)
                    },
                    text = buttonInfo.getButtonText(maxLinesCount, maxRowItems),
                    isBordered = false,
                    onClick = {
                        selectUserViewModel.showSelectUser { _ ->
                            recordViewModel.setServiceKind(buttonInfo.serviceKind)
                            navigateToRecord()
                        }
                    }
                )
            }

            // Fills the gap in an incomplete last row so the remaining buttons keep one cell's
            // width. With 5 kinds and 3 per row, (5+1) % 3 == 0 adds a spacer. With 6 kinds, 7 % 3
            // != 0 and the rows are already full.
            if(buttonsInfo.size > maxRowItems) {
                if ((buttonsInfo.size + 1) % maxRowItems == 0) {
                    Spacer(
                        modifier = Modifier
                            .weight(1f)
                    )
                }
            }
        }
    }
}
