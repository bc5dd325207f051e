/*
 * Renders one chat message of a clinic feedback conversation as a Compose item. ChatMessageItem
 * picks a layout from the message source. Clinic messages get a logo on the left and a right
 * margin. Patient messages get a "Вы" avatar on the right and a left margin. Both layouts wrap
 * MessageContent, which draws the text or the image (through an optional loader), then a footer
 * with the formatted time and an optional read icon. A clinic message reports itself read through
 * a callback when it first appears.
 */
package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageSource
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

/**
 * A fresh helper is built on every call, so calls share no state. The result is the helper's time
 * and shortDottedDate joined by one space, time first.
 */
private fun getDateTimeString(dateTime : String): String {
    val dateTimeHelper = DateTimeHelper()
    dateTimeHelper.Parse(dateTime)
    dateTimeHelper.SetDefaultTimeZone()
    return dateTimeHelper.time + " " + dateTimeHelper.shortDottedDate
}

/**
 * Draws the body and footer of a bubble. With a null loader, an image message shows the no-photo
 * placeholder at once, because isImageLoading starts false.
 */
@Composable
private fun MessageContent(
    message: ChatMessage,
    textColor: Color,
    dateTimeColor: Color,
    showReadStatus: Boolean = true,
    loader: ChatMessageImageLoader?
) {

    // Seeded from the loader's getImage on first composition. remember has no keys, so a different
    // message passed to the same item keeps the old value.
    val image = remember { mutableStateOf(loader?.getImage(message.messageId)) }
    // True only when no ready image was found and a loader can load one, so a cached image never
    // shows the spinner.
    val isImageLoading = remember { mutableStateOf(image.value == null && loader != null) }
    // Loads the image of an image message once, when the item first appears
    LaunchedEffect(Unit) {
        // Runs once per item, since the key is Unit, and only for image messages. loadImage is
        // called even when getImage already gave a bitmap, and its result replaces it. The loading
        // flag is cleared whatever it returns, so a null result ends on the placeholder.
        if (loader != null && message.contentType == MessageContentType.Image) {
            image.value = loader.loadImage(message.messageId)
            isImageLoading.value = false
        }
    }
    Column() {
        when (message.contentType) {
            MessageContentType.Text -> {
                Text(message.message, color = textColor)
            }
            MessageContentType.Image -> {
                // Three outcomes: null while loading shows the spinner, null after loading shows
                // the placeholder, and a bitmap is drawn full width.
                image.value.let {

                    if (it == null) {
                        if (isImageLoading.value) {
                            CircularProgressIndicator(
                                color = textColor,
                                strokeWidth = 3.dp,
                                trackColor = Color.Transparent,
                                modifier = Modifier
                                    .align(Alignment.CenterHorizontally)
                                    .size(40.dp)
                            )
                        } else {
                            Image(
                                painter = painterResource(R.drawable.ic_no_photo),
                                contentDescription = null,
                                contentScale = ContentScale.FillWidth
                            )
                        }
                    } else {
                        Image(
                            bitmap = it,
                            contentDescription = null,
                            contentScale = ContentScale.FillWidth
                        )
                    }
                }

            }

        }

        // The footer sits under the body, pushed to the right edge of the bubble.
        Row(
            modifier = Modifier
                .padding(top = 5.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With no dateTime, the footer holds only the read icon, if that is shown.
            message.dateTime?.let {
                Text(
                    text = getDateTimeString(it),
                    color = dateTimeColor,
                    fontSize = 10.sp,

                    )
            }

            // The spacer is added even when there is no date text before it.
            if (showReadStatus) {
                Spacer(Modifier.width(5.dp))
                // The readed flag picks between the read and unread drawables, tinted like the
                // date.
                Icon(
                    if (message.readed)
                        painterResource(R.drawable.ic_read)
                    else
                        painterResource(R.drawable.ic_unread),
                    contentDescription = null,
                    modifier = Modifier.size(8.dp),
                    tint = dateTimeColor
                )
            }
        }
    }
}

/**
 * The clinic-side bubble. onMessageRead both receives read reports and, by being non-null, turns
 * on the read icon.
 */
@Composable
fun ClinicMessage(
    msg: ChatMessage,
    modifier: Modifier,
    loader: ChatMessageImageLoader?,
    onMessageRead: ((Long) -> Unit)?
) {
    // Keyed on messageId, so each id is reported at most once while the item stays composed.
    // Messages already readed are skipped, as is any source other than Clinic.
    LaunchedEffect(msg.messageId) {
        if (!msg.readed && msg.source == MessageSource.Clinic) {
            onMessageRead?.invoke(msg.messageId)
        }
    }


    // The 70dp end padding keeps clinic bubbles off the right side. The caller's modifier is
    // chained after the built-in ones.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 70.dp)
            .then(modifier),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Image(
            painterResource(R.drawable.logo_small),
            contentDescription = null,
            modifier = Modifier
                .size(44.dp)
                .border(1.dp, colorResource(R.color.colorLine), CircleShape)
                .clip(CircleShape),
            contentScale = ContentScale.Fit
        )

        Column(
            modifier = Modifier
                .background(
                    colorResource(R.color.colorClinicMessage),
                    RoundedCornerShape(
                        topStart = 3.dp,
                        topEnd = 10.dp,
                        bottomEnd = 10.dp,
                        bottomStart = 10.dp
                    )
                )
                .padding(8.dp)
        ) {
            // The read status appears only when a callback was given, e.g. null gives a footer
            // with the date alone.
            MessageContent(
                msg,
                colorResource(R.color.colorClinicMessageText),
                colorResource(R.color.colorClinicMessageDateTimeText),
                onMessageRead != null,
                loader
            )
        }

    }
}

/**
 * The patient-side bubble. It reports no reads and never shows the read icon.
 */
@Composable
fun UserMessage(
    msg: ChatMessage,
    modifier: Modifier,
    loader: ChatMessageImageLoader?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 70.dp)
            .then(modifier),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A weight of 0.9 with fill = false lets a short message shrink to its content, while a
        // long one still leaves room for the 44dp avatar.
        Column(
            modifier = Modifier
                .background(
                    color = colorResource(R.color.colorUserMessage),
                    shape = RoundedCornerShape(
                        topStart = 10.dp,
                        topEnd = 3.dp,
                        bottomEnd = 10.dp,
                        bottomStart = 10.dp
                    )
                )
                .padding(8.dp)
                .weight(weight = 0.9f, fill = false)
        ) {
            MessageContent(
                msg,
                colorResource(R.color.colorUserMessageText),
                colorResource(R.color.colorUserMessageDateTimeText),
                false,
                loader
            )
        }

        Box(
            modifier = Modifier
                .border(
                    1.dp,
                    colorResource(R.color.colorLine),
                    CircleShape
                )
                .background(colorResource(R.color.colorWhite), CircleShape)
                .size(44.dp),
            contentAlignment = Alignment.Center
        ) {
            // A fixed label stands in the avatar circle for every patient message.
            Text("Вы", color = colorResource(R.color.colorBlackText))
        }
    }

}
/**
 * The entry point. Loader and callback default to null, which gives placeholders for images and no
 * read icons or read reports.
 */
@Composable
fun ChatMessageItem(
    msg: ChatMessage,
    modifier: Modifier = Modifier,
    loader: ChatMessageImageLoader? = null,
    onMessageRead: ((Long) -> Unit)? = null,
) {
    // Only the Clinic source passes the read callback on.
    when (msg.source) {
        MessageSource.Clinic -> ClinicMessage(msg, modifier, loader, onMessageRead)

        MessageSource.Patient -> UserMessage(msg, modifier, loader)
    }
}
