/*
 * Renders the PDF file held by the activity-scoped DocumentViewModel into full-width bitmaps and
 * lists them in a scrolling column. While the composable is shown, a receiver for DownloadHelper's
 * FILE_LOADED broadcast is registered on the activity. When a broadcast's file id matches the
 * current document, the receiver asks the view model to reload it. Each new file is rendered once
 * at screen width, and a file that cannot be rendered shows an error instead of throwing.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File

import ru.jalnezo.simedpatientcommon.core.helpers.DownloadHelper
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.Page
import ru.jalnezo.simedpatientcommon.ui.PrimaryTextError
import ru.jalnezo.simedpatientcommon.ui.pagePadding

/**
 * Shows the current document of the activity's DocumentViewModel, page by page. While the file is
 * still being downloaded it waits for the FILE_LOADED broadcast and then loads it again.
 */
@Composable
fun PdfViewer() {
    val activity = LocalActivity.current as ComponentActivity
    val documentViewModel: DocumentViewModel = viewModel(activity)
    val file by documentViewModel.file.collectAsState()
    val isLoading by documentViewModel.isLoading.collectAsState()
    val error by documentViewModel.error.collectAsState()

    DisposableEffect(documentViewModel) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Broadcasts for other downloads are ignored; only the document now on screen is
                // reloaded.
                if (intent.getStringExtra(DownloadHelper.ARG_FILE_ID) == documentViewModel.getCurrentDocId())
                    documentViewModel.reloadCurrentDocument()
            }
        }
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
        ContextCompat.registerReceiver(
            activity, receiver, IntentFilter(DownloadHelper.FILE_LOADED_BROADCAST), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Unregistering on dispose, or when the view model changes, stops the activity from
        // keeping a receiver for a composable that is gone.
        onDispose { activity.unregisterReceiver(receiver) }
    }

    // Rendering runs during composition; any exception yields null, which selects the "cannot
    // open" message below.
    val pages = remember(file) { file?.let { runCatching { renderPdf(it, activity.resources.displayMetrics.widthPixels) }.getOrNull() } }

    Page {
        when {
            // Order matters: an error wins, then loading or a missing file, then a render failure.
            error != null -> PrimaryTextError(error!!, Modifier.fillMaxSize().pagePadding().wrapContentSize())
            isLoading || file == null -> FullScreenLoadingIndicator()
            pages == null -> PrimaryTextError("Не удалось открыть документ", Modifier.fillMaxSize().pagePadding().wrapContentSize())
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(pages) { page ->
                    Image(page.asImageBitmap(), null, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                }
            }
        }
    }
}

/** The pages of a PDF file as bitmaps [width] pixels wide. */
private fun renderPdf(file: File, width: Int): List<Bitmap> =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor -> PdfRenderer(descriptor).use { renderer ->
        (0 until renderer.pageCount).map { index ->
            renderer.openPage(index).use { page ->
                val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                // Height keeps the page's aspect ratio; for example, width 1080 and a 595x842 page
                // give 1080*842/595 = 1528 by integer division. New bitmaps start transparent, so
                // the white fill shows blank PDF areas as white paper.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // The bitmap stays usable after the page and renderer close, since render has
                // already drawn into it.
                bitmap
            }
        }
    } }
