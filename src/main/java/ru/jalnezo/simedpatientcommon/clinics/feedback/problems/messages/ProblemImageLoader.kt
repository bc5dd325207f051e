package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

import androidx.compose.ui.graphics.ImageBitmap
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.ui.ChatMessageImageLoader

/**
 * Pictures of a problem's chat, fetched and cached by the dialog's view model for [user].
 */
class ProblemImageLoader(
    private val model: ProblemDialogViewModel,
    private val user: UserDataModel,
) : ChatMessageImageLoader {
    override fun getImage(messageId: Long): ImageBitmap? = model.getImage(user.PatientId, messageId)

    override suspend fun loadImage(messageId: Long): ImageBitmap? = model.loadImage(user.PatientId, messageId)
}
