/*
 * Draws one row of the medical-documents list for a reception record: the date with the branch
 * name, the doctor and worker names, and below them either the record's document items or a button
 * to request them. Before laying out the row, EMRListItem measures text with
 * rememberBranchFontSize so the branch name fits beside the date. The TextBold and TextNormal
 * helpers both go through TextInternal, which marks search matches in the text. Tapping the row
 * passes the record to onClick, and the button passes the record's internetEntryGUID to
 * onRequestMedicalData.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButton
import ru.jalnezo.simedpatientcommon.utils.DateUtils
import ru.jalnezo.simedpatientcommon.utils.StringUtils

/**
 * Lower bound, in sp, for the shrink loop in rememberBranchFontSize; the loop starts at 16, so it
 * makes at most three measurements.
 */
const val MIN_FONT_SIZE = 14

@Composable
private fun TextInternal(
    text: String, fontSize: TextUnit, weight: FontWeight, maxLines: Int, modifier: Modifier = Modifier,
    highlight: String? = null,
) {
    val highlightColor = colorResource(R.color.colorTextMatchBackground)
    // A null or empty highlight gives no spans, so the text is drawn plain; the spans are rebuilt
    // only when the text or the query changes.
    val spans = remember(text, highlight) {
        if (highlight.isNullOrEmpty()) emptyList()
            else StringUtils.highlightMatches(
                text, highlight, SpanStyle(background = highlightColor)
            )
    }
    androidx.compose.material3.Text(
        text = AnnotatedString(text, spans),
        fontSize = fontSize,
        fontWeight = weight,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        modifier = modifier,
    )
}

@Composable
private fun TextBold(text: String, fontSize: TextUnit = 16.sp, modifier: Modifier = Modifier,
                     highlight: String? = null) =
    TextInternal(text, fontSize, FontWeight.Bold, Int.MAX_VALUE, modifier, highlight)

@Composable
private fun TextNormal(text: String, fontSize: TextUnit = 16.sp, singleLine: Boolean = false,
                       modifier: Modifier = Modifier, highlight: String? = null) =
    TextInternal(text, fontSize, FontWeight.Normal, if (!singleLine) Int.MAX_VALUE else 1,
        modifier, highlight)

// Shrinks the branch font until the name fits on one line beside the date, but not below MIN_FONT_SIZE.
@Composable
fun rememberBranchFontSize(
    record: ReceptionRecord,
    reservedWidth: Dp,
    useDateString: Boolean = false,
): TextUnit {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // The container width is in pixels, as are the measured date width and the rounded reserved
    // width it is combined with.
    val screenWidth = LocalWindowInfo.current.containerSize.width
    return remember(record, reservedWidth) {
        // This must match how the caller draws the date; EMRListItem uses the default reformatDate
        // form, drawn bold at 16sp, which is the style measured next.
        val dateText = if (useDateString) record.getDateString() else DateUtils.reformatDate(record.date)
        val dateStyle = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold)
        val dateWidth = textMeasurer.measure(dateText, dateStyle).size.width
        // Whatever width the screen has left after the reserved padding and icon space and the
        // date goes to the branch name. For example, 1080px minus 74dp at density 3 (222px) minus
        // a 240px date leaves 618px.
        val branchMaxWidth = screenWidth -
                density.run { reservedWidth.roundToPx() } -
                dateWidth
        var fontSize = 16
        while (true) {
            val branchStyle = TextStyle(fontSize = fontSize.sp)
            val lines = textMeasurer.measure(
                record.branchName,
                branchStyle,
                constraints = Constraints(maxWidth = branchMaxWidth)
            ).lineCount
            // The loop stops once the name fits on one line, or when the floor is reached even if
            // it still wraps. For example, a name that wraps at 16 and at 15 ends at 14, and the
            // single-line TextNormal then cuts it off with an ellipsis.
            if (lines < 2 || fontSize <= MIN_FONT_SIZE) break
            fontSize--
        }
        fontSize.sp
    }
}

@Composable
fun EMRListItem(
    record: ReceptionRecord,
    enabled: Boolean,
    onRequestMedicalData: (String) -> Unit,
    onClick: (ReceptionRecord) -> Unit,
    highlight: String? = null
) {
    // The 74dp reserve allows for space this row takes beyond the measured date, such as the
    // horizontal padding, the gaps and the 24dp arrow.
    val branchFontSize = rememberBranchFontSize(record, 74.dp)
    // Remembered so the same source survives recomposition; with indication set to null, a tap
    // gives no visual ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) {
                onClick(record)
            }
            .padding(
                vertical = 15.dp,
                horizontal = dimensionResource(R.dimen.page_horizontal_padding)
            ),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // As the only weighted child, this column takes all the width the arrow icon does not use.
        Column(
            modifier = Modifier.weight(0.9f),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column() {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    TextBold(DateUtils.reformatDate(record.date))
                    // Drawn single-line at the computed size, so a name that is too long is
                    // ellipsized rather than wrapped.
                    TextNormal(record.branchName, branchFontSize, true)
                }
                TextBold(record.doctorName, highlight = highlight)
            }
            TextNormal(record.workerName, 14.sp, highlight = highlight)
            val medicalData = record.medicalData
            // Documents are listed only when some have arrived and no request is in progress; a
            // null or empty list, or a loading state, shows the request button instead.
            if (medicalData != null && medicalData.isNotEmpty() && !record.isMedicalDataLoading){
                for (documentData in medicalData) {
                    EMRDocItem(documentData, query = highlight)
                }
            }
            else{
                // Removing the minimum interactive size stops Material3 from padding the button up
                // to the default touch-target height.
                CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides Dp.Unspecified) {
                    PrimaryButton(
                        "Запросить выписку",
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled && !record.isMedicalDataLoading,
                        iconRes = R.drawable.ic_download,
                        onClick = {
                            onRequestMedicalData(record.internetEntryGUID)
                        })
                }
                // When idle, a hint explains the request; while loading, a spinner and status text
                // replace it.
                if (!record.isMedicalDataLoading) {
                    Text(
                        text = "Документы для скачивания станут доступы через некоторое время после нажатия кнопки.",
                        fontSize = 12.sp,
                        color = colorResource(R.color.placeholderText)
                    )
                }
                else{
                    Row(horizontalArrangement = Arrangement.spacedBy(dimensionResource(R.dimen.default_control_padding)), verticalAlignment = Alignment.Top) {
                        LoadingIndicator()
                        Text(
                            text = stringResource(R.string.emr_documents_download_requested),
                            fontSize = 12.sp,
                            color = colorResource(R.color.placeholderText),
                            modifier = Modifier.weight(0.9f)
                        )
                    }
                }
            }

        }
        // A decorative arrow, so it has no content description; taps are handled by the row's
        // clickable.
        Icon(
            imageVector = Icons.Default.KeyboardArrowRight,
            modifier = Modifier.size(24.dp),
            contentDescription = null
        )
    }
}
