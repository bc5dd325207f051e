/*
 * Renders one row of the problem dialog's lazy chat list. It takes the message at the given index
 * from items and builds a read callback that forwards the current user's PatientId and a message
 * id to the view model's markAsRead. It passes the message, the image loader and that callback to
 * ChatMessageItem, together with animation modifiers from the row's LazyItemScope.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.ui.ChatMessageImageLoader
import ru.jalnezo.simedpatientcommon.ui.ChatMessageItem

/**
 * Content of a single chat message row in the problem dialog list.
 */
class ProblemDialogPageItemContent(
    private val items: List<ChatMessage>,
    private val imageLoader: ChatMessageImageLoader,
    private val user: State<UserDataModel?>,
    private val model: ProblemDialogViewModel,
) {
    /**
     * The LazyItemScope must be the one the lazy list supplies for this row, since animateItem is
     * only available inside it; index must be within items' bounds or the lookup throws.
     */
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Marks the message with the given id as read for the current user
        val onRead = remember(user, model) {
            { messageId: Long ->
                val currentUser = user.value
                // While no user is loaded, a read event is dropped and no request is sent.
                if (currentUser != null) {
                    model.markAsRead(currentUser.PatientId, messageId)
                }
            }
        }
        ChatMessageItem(
            message = item,
            modifier = with(itemScope) {
                // animateContentSize animates size changes of the row's own content; with both
                // fade specs null, only placement changes of the item are animated.
                Modifier.animateContentSize().animateItem(fadeInSpec = null, fadeOutSpec = null)
            },
            imageLoader = imageLoader,
            onRead)
    }
}
