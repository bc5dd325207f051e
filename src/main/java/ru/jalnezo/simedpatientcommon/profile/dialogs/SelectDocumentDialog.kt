/*
 * Shows a modal bottom sheet that lists reception documents and lets the user open one, reload the
 * list or save all of them. The `documents` argument has three states. Null shows a spinner with a
 * caption, an empty list shows a not-found message, and a non-empty list gives one clickable row
 * per document. Row taps and the refresh button first animate the sheet closed in a coroutine from
 * the remembered scope. Only after that job ends do they call `onDismiss` and then their own
 * callback. The save button calls `onDismiss` and `onSave` at once, without waiting for the
 * animation.
 */
package ru.jalnezo.simedpatientcommon.profile.dialogs

import android.os.Build
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentStatus
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PrimaryButtonSmall
import ru.jalnezo.simedpatientcommon.ui.PrimaryText
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.SecondaryText
import ru.jalnezo.simedpatientcommon.ui.TextH3
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * The opt-in is needed because `ModalBottomSheet` and its sheet state are experimental Material 3
 * APIs. A null `onRefresh` or `onSave` hides that button. `isSaving` only changes the save
 * button's label, spinner and enabled state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SelectDocumentDialog(
    documents: List<ReceptionDocumentEntity>?,
    onDismiss: () -> Unit,
    onSelect: (ReceptionDocumentEntity) -> Unit,
    onRefresh: (() -> Unit)? = null,
    onSave: ((List<ReceptionDocumentEntity>) -> Unit)?=null,
    isSaving:Boolean=false
) {

    val scope = rememberCoroutineScope()
    // With `skipPartiallyExpanded` set, the sheet opens straight to full height, so `hide()` goes
    // from expanded to hidden with no half-open stop.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
    )
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colorResource(id = R.color.colorWhite)

    ) {
        TextH3(text = "Просмотр документов",
            modifier = Modifier.fillMaxWidth(),
            align = TextAlign.Center)
        Spacer(modifier = Modifier.height(dimensionResource(id = R.dimen.default_padding)))
        // A null list and an empty list both go to the else branch, where they are told apart
        // again.
        if (documents!=null && documents.isNotEmpty()) {
            // The minimum height keeps the sheet from shrinking to a sliver when only one or two
            // documents are listed.
            LazyColumn(modifier = Modifier
                .heightIn(min = 250.dp)
                .pagePadding()) {
                // Items are generated by index, and `entity` is captured per row, so each click
                // lambda reports its own row's document.
                items(documents.size) { index ->
                    val entity = documents[index]
                    Row(
                        modifier = Modifier
                            .padding(vertical = 8.dp)
                            .fillMaxWidth()
                            .clickable {
                                // hide the sheet first, then report the choice
                                scope
                                    .launch {
                                        // `hide()` suspends until the animation ends.
                                        // `invokeOnCompletion` runs once the job ends, whether it
                                        // finished or was cancelled, so `onDismiss` and then
                                        // `onSelect` still run in that order.
                                        sheetState.hide()
                                    }
                                    .invokeOnCompletion {
                                        onDismiss()
                                        onSelect(entity)
                                    }
                            },
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon is chosen by the end of the file name. For example, "scan.pdf"
                        // gets the PDF icon, while "scan.PDF" or "notes.txt" gets the text icon,
                        // because `endsWith` here compares case-sensitively.
                        Icon(
                            painter = painterResource(id = if (entity.fileName.endsWith("pdf")) R.drawable.ic_file_pdf else R.drawable.ic_file_text),
                            contentDescription = null,
                            modifier = Modifier.width(24.dp),
                            tint = colorResource(id = R.color.colorBlackText)
                        )
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            PrimaryText(entity.title)
                            // A document with `Error` status gets a warning line under its title,
                            // but its row stays clickable like any other.
                            if(entity.status==ReceptionDocumentStatus.Error) {
                                Text("Не удалось загрузить файл. Попробуйте обновить данные.",
                                    color = colorResource(id = R.color.colorWarning),
                                    fontSize = 12.sp)
                            }
                        }
                    }
                }
            }
        }
        else{
            Column(modifier = Modifier
                .fillMaxWidth()
                .padding(top = 24.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(dimensionResource(id = R.dimen.default_padding)),
                horizontalAlignment = Alignment.CenterHorizontally) {
                // A null list is treated as still loading.
                if(documents==null) {
                    LoadingIndicator(
                        modifier = Modifier.width(40.dp)
                    )
                    SecondaryText(text = "Загрузка данных")
                }
                else{
                    PrimaryTextError(text = "Документы не найдены")
                }
            }

        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .pagePadding(top = 15.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            if(onRefresh!=null) {
                // The weight's `fill` flag is true only when the save button is also shown, so the
                // two buttons split the row evenly. When shown alone, this button is not stretched
                // to fill its share.
                PrimaryButtonSmall(
                    text = "Обновить",
                    modifier = Modifier.weight(1f, onSave!=null),
                    onClick = {
                        scope
                            .launch {
                                // This uses the same hide-then-callback order as the row tap, so
                                // `onRefresh` runs only after the sheet has closed.
                                sheetState.hide()
                            }
                            .invokeOnCompletion {
                                onDismiss()
                                onRefresh()
                            }
                    })
            }
            // The gap is added only when both buttons are present.
            if(onRefresh!=null&& onSave!=null) {
                Spacer(modifier = Modifier.width(15.dp))
            }
            if(onSave!=null) {
                val saveText = if(!isSaving) "Сохранить все" else "Сохранение ..."
                // The button is enabled only for a non-empty list with no save in progress. That
                // is what keeps `documents!!` in the click handler from seeing null.
                val saveEnabled = documents!=null && documents.isNotEmpty() && !isSaving
                // Unlike the other actions, this button dismisses and saves immediately, without
                // animating the sheet away first.
                PrimaryButtonSmall(
                    text = saveText,
                    modifier = Modifier.weight(1f, onRefresh!=null),
                    isLoading = isSaving,
                    enabled = saveEnabled,
                    onClick = {
                        onDismiss()
                        onSave(documents!!)

                    })
            }
        }

        // Devices above API 29 (Android 11 and newer) get 15dp of bottom space, while older ones
        // get 40dp.
        Spacer(modifier = Modifier.height(if(Build.VERSION.SDK_INT>29) 15.dp else 40.dp))
        // This spacer adds the navigation bar inset below the buttons, so they are not drawn under
        // the system bar.
        Spacer(modifier = Modifier.navigationBarsPadding())
    }
}
