/*
 * Renders one medical document as a row: a file-type icon, the title with search matches
 * highlighted, a warning line when loading failed, and an optional download button. The document's
 * status drives both the warning text and the button's enabled and loading states. A tap on the
 * row calls onClick and a tap on the button calls onDownload, and both receive the same document.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.ui.SecondaryButton
import ru.jalnezo.simedpatientcommon.utils.StringUtils

@Composable
fun EMRDocItem(
    doc: ReceptionDocumentEntity,
    isDownloadable: Boolean = false,
    isActive: Boolean = false,
    query: String? = null,
    onClick: ((ReceptionDocumentEntity) -> Unit)? = null,
    onDownload: (ReceptionDocumentEntity) -> Unit = { },
) {
    val matchColor = colorResource(R.color.colorTextMatchBackground)
    // Highlight spans for the parts of the title matching the search query
    val highlightedItems = remember(doc, query) {
        // A null or empty query gives no spans, so the title renders plain. remember is keyed on
        // doc and query, so the spans are only recomputed when one of them changes.
        if (query.isNullOrEmpty()) {
            emptyList()
        } else {
            StringUtils.highlightMatches(doc.title, query, SpanStyle(background = matchColor))
        }
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = if (onClick != null) Modifier.clickable { onClick(doc) } else Modifier,
    ) {
        // The suffix check is case-sensitive, so "scan.PDF" gets the text icon rather than the PDF
        // one.
        val isPdfFile = doc.fileName.endsWith(".pdf")
        val centerIcon = painterResource(
            if (isPdfFile) R.drawable.ic_file_pdf else R.drawable.ic_file_text
        )

        Icon(
            painter = centerIcon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = Color.Black,
        )

        Spacer(modifier = Modifier.size(10.dp))

        // As the only weighted child, this column takes whatever width the icon, spacers and
        // button leave, which pushes the button to the row's end.
        Column(Modifier.weight(.9f)) {
            Text(
                text = AnnotatedString(doc.title, highlightedItems),
                color = if (isDownloadable) Color.Black else colorResource(R.color.colorTextSecondary),
                fontSize = if (isDownloadable) 15.sp else TextUnit.Unspecified,
            )
            if (doc.status == ReceptionDocumentStatus.Error) {
                Text(
                    text = "Не удалось загрузить файл. Попробуйте обновить выписку.",
                    color = colorResource(R.color.colorWarning),
                    fontSize = 12.sp,
                )
            }
        }

        if (isDownloadable) {
            Spacer(Modifier.width(dimensionResource(id = R.dimen.default_padding)))
            // The button has an empty label, so only its icon shows. It is enabled only for
            // Success or Unknown, shows progress while Loading, and is disabled on Error.
            SecondaryButton(
                text = "",
                buttonImage = R.drawable.ic_download,
                isEnabled = doc.status == ReceptionDocumentStatus.Success ||
                        doc.status == ReceptionDocumentStatus.Unknown,
                isLoading = doc.status == ReceptionDocumentStatus.Loading,
                onClick = { onDownload(doc) }
            )
        }
    }
}
