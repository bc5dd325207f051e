/*
 * Draws the headers of the record flow. RecordHeader reads the page index and the confirmed and
 * finished flags from the activity-scoped ReceptionRecordViewModel and shows the title, the kind
 * subtitle and a row of numbered step boxes. RecordPageHeader draws a numbered title for one step
 * with an optional "Назад" button.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PageHeader
import ru.jalnezo.simedpatientcommon.ui.PageHeaderDefaultPaddings
import ru.jalnezo.simedpatientcommon.ui.pagePadding

private val backButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "Назад",
        fontWeight = FontWeight.Normal,
    )
}

/**
 * Draws count numbered boxes. Box n is Current when n equals selected, Visited when n is below it
 * and None otherwise; Crossfade animates a box when its state changes. A selected value above
 * count marks every box Visited.
 */
@Composable
private fun Pagination(modifier: Modifier = Modifier, count: Int = 7, selected: Int){
    LazyRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ){
        items(count){
            Crossfade (
                targetState =
                    if (it+1 == selected) PagerState.Current
                    else if (it+1 < selected) PagerState.Visited
                    else PagerState.None
                , label = "pager",
            ){ state ->
                Box(
                    Modifier.size(32.dp)
                        .border(
                            if (state==PagerState.Current) 2.dp else 1.dp,
                            colorResource(if (state != PagerState.None) R.color.colorPrimary else R.color.colorLine),
                            RoundedCornerShape(5.dp)
                        )
                        .background(
                            colorResource(if ( state == PagerState.Visited ) R.color.colorPrimary else R.color.colorWhite),
                            RoundedCornerShape(5.dp)
                        ),
                    contentAlignment = Alignment.TopStart
                ){
                    Text(
                        (it + 1).toString(),
                        Modifier.fillMaxSize().wrapContentSize(),
                        color = colorResource(
                            when (state){
                                PagerState.Visited -> R.color.colorWhite
                                PagerState.Current -> R.color.colorBlackText
                                PagerState.None -> R.color.colorLine
                            }
                        )
                    )
                }
            }
        }
    }
}

@Composable
fun RecordHeader(showBack: Boolean = true, ignoreKind: Boolean = false){
    val activity = (LocalActivity.current as ComponentActivity)
    val model = viewModel<ReceptionRecordViewModel>(activity)

    val currentPage by model.pageIndex.collectAsState()
    val finished by model.isRecordFinished.collectAsState()
    val confirmed by model.isRecordConfirmedByUser.collectAsState()

    val serviceType by model.selectedServiceKind.collectAsState()

    // The number of steps is read once from the model and does not follow later changes.
    val pagesCount = remember {model.pageCount}

    Column {
        // The back action goes through the activity's back dispatcher, so the current page's
        // BackHandler runs, for example to clear its selections.
        PageHeader(
            text = "Записаться к врачу",
            actions = if (showBack) { { TextButton({ activity.onBackPressedDispatcher.onBackPressed() }, content = backButtonLabel) } } else null,
            values = PageHeaderDefaultPaddings(bottom = 10.dp),
            subtitle = (if(ignoreKind) null else serviceType?.name).let { s ->
                if (s.isNullOrEmpty()) "Выберите категорию приёма" else s
            }
        )

        HorizontalDivider()

        // A finished record marks every page as visited; a confirmed one keeps the last page current
        Pagination(
            modifier = Modifier.pagePadding(10.dp),
            count = pagesCount,
            selected = if (confirmed) pagesCount else if (finished) pagesCount + 1 else currentPage
        )

        HorizontalDivider()
    }
}

/**
 * Draws "number. title" in bold with the number and its dot in the warning colour; for 12 the
 * styled range 0..3 covers "12.".
 */
@Composable
fun RecordPageHeader(
    number: Int,
    title: String,
    modifier: Modifier = Modifier,
    showButton: Boolean = true,
    onButtonClick: (()->Unit)? = null
){
    val padding = dimensionResource(R.dimen.page_horizontal_padding)
    // The end padding is 10 dp smaller than the start padding.
    Row (
        modifier.padding(padding, 0.dp, padding - 10.dp, 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ){
        Text(
            buildAnnotatedString {
                append(number.toString())
                append(". ")
                append(title)
                addStyle(SpanStyle(color = colorResource(R.color.colorWarning)), 0, number.toString().length + 1)
            },
            if (showButton) Modifier.weight(0.9f) else Modifier,
            fontWeight = FontWeight.Bold
        )
        // The button shows only from step 2 on. Without onButtonClick it is invisible and disabled
        // but still takes up its space.
        if (showButton && number > 1){
            TextButton(
                onClick = onButtonClick ?: {},
                if (onButtonClick == null) Modifier.alpha(0f) else Modifier,
                enabled = onButtonClick != null,
                colors = ButtonDefaults.textButtonColors(
                    containerColor = colorResource(R.color.colorWhite),
                    contentColor = colorResource(R.color.colorPrimary)
                )
            ){
                Text("Назад")
            }
        }
    }
}
