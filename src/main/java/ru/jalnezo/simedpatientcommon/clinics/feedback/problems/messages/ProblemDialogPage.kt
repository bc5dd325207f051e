/*
 * Shows one feedback problem as a chat: a header with its subject, category and state, the message
 * list, and an input row that sends either text or one picked image. The three view models are
 * scoped to the activity, so the short problem info and categories can come from the problems list
 * that is already loaded. Once an active user exists, the page loads categories and the full
 * problem. The loaded problem then replaces the short header info, and each change to the message
 * list scrolls it to the end. Send state drives clearing of the input, a delayed spinner and an
 * error toast, and the page draws nothing but a full-screen loader until the header info exists
 * and categories have finished loading.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list.ProblemsListViewModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.core.entities.ShortProblemInfo
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.profile.dms.getBitmapFromUri
import ru.jalnezo.simedpatientcommon.ui.ChatMessageItem
import ru.jalnezo.simedpatientcommon.ui.FullScreenLoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.LoadingIndicator
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText
import ru.jalnezo.simedpatientcommon.ui.TextEdit
import ru.jalnezo.simedpatientcommon.ui.TextH1

@Composable
internal fun ProblemDialogPage(
    problemId: Long
) {
    // The cast fails if the page is hosted outside a ComponentActivity. Passing the activity as
    // the owner makes these calls return the same view model instances as any other code that uses
    // this activity as owner, which is how the problems list data is reachable here.
    val activity = LocalActivity.current as ComponentActivity
    val problemsModel = viewModel<ProblemsListViewModel>(activity)
    val problemDialogModel = viewModel<ProblemDialogViewModel>(activity)
    val userModel = viewModel<UserDataViewModel>(activity)

    //Загружаем начальные данные для обращения из общего списка обращений
    val shortProblemInfo = remember(problemId) {
        // The lookup runs once for each problemId, against whatever the list holds at that moment.
        // If the problem is not in the list, the value stays null and the page shows the
        // full-screen loader until a loaded problem with this id arrives.
        mutableStateOf(problemsModel.problems.value.firstOrNull { it.problemId == problemId })
    }

    val activeUser by userModel.activeUser.collectAsState()
    val categories by problemsModel.categories.collectAsState()
    val areCategoriesLoading by problemsModel.isCategoriesLoading.collectAsState()
    // problem and problemMessages come from loadProblem. Because the dialog model lives as long as
    // the activity, they can still hold data from a previously opened problem until the new load
    // finishes.
    val problem by problemDialogModel.problem.collectAsState()
    val isLoading by problemDialogModel.isLoading.collectAsState()
    val problemMessages by problemDialogModel.problemMessages.collectAsState()
    val isMessageSending by problemDialogModel.isMessageSending.collectAsState()
    val sendError by problemDialogModel.sendError.collectAsState()

    val listState = rememberLazyListState()
    // messageText keeps its value while an image is attached, even though the field then displays
    // an empty string. Removing the image therefore brings the typed text back.
    val messageText = remember { mutableStateOf("") }
    // messageSending drives only the spinner. It lags isMessageSending by the delay in the effect
    // below, so short sends never show the spinner.
    val messageSending = remember { mutableStateOf(false) }
    val selectedImage = remember { mutableStateOf<ImageBitmap?>(null) }

    // The loader is rebuilt whenever the active user changes. It is null while there is no user,
    // and in that case ChatMessageItem receives null as its loader.
    val imageLoader = remember(activeUser) {
        activeUser?.let { user ->
            ProblemImageLoader(problemDialogModel, user)
        }
    }

    val photoPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                // A null uri means the picker was dismissed, so the previously selected image, if
                // any, stays in place.
                selectedImage.value = getBitmapFromUri(activity, uri)
            }
        }

    //Загружаем категории и данные обращения из api
    LaunchedEffect(activeUser) {
        // Nothing is requested until an active user is present. A change of user runs both loads
        // again with the new PatientId.
        activeUser?.let { user ->
            problemsModel.loadCategories()
            problemDialogModel.loadProblem(user.PatientId, problemId)
        }
    }

    //Если загружена информация о текущем обращении, обновляем краткую информацию о нем
    LaunchedEffect(problem) {
        // The id check keeps a problem left over from another dialog in the shared model from
        // overwriting this page's header.
        problem?.let { problemInfo ->
            if (problemInfo.problemId == problemId) {
                shortProblemInfo.value = ShortProblemInfo.createFromProblemInfo(problemInfo)
            }
        }
    }

    //Если список сообщений изменился, прокручиваем до конца
    LaunchedEffect(problemMessages) {
        // An empty list is skipped because its last index would be -1. With 5 messages, for
        // example, the list scrolls to index 4.
        if (problemMessages.isNotEmpty()) {
            listState.animateScrollToItem(problemMessages.size - 1)
        }
    }

    //Если сообщение отправилось, очищаем поле ввода, иначе с задержкой показываем индикатор отправки
    LaunchedEffect(isMessageSending) {
        // This branch also runs on first composition, while nothing is sending. It clears the
        // inputs when isMessageSending becomes false and there is no send error.
        if (!isMessageSending) {
            // This reads the model's current sendError value rather than the collected one, so the
            // result of the send that just finished is seen even if that value has not yet
            // recomposed. After a success both inputs are cleared. After a failure they are kept
            // so the same content can be sent again.
            if (problemDialogModel.sendError.value == null) {
                messageText.value = ""
                selectedImage.value = null
            }
            messageSending.value = false
        } else {
            // If isMessageSending turns false within 250 ms, this effect is cancelled by the key
            // change before it sets the flag, so the spinner never appears.
            delay(250)
            messageSending.value = true
        }
    }

    //Если не удалось отправить сообщение, сообщаем об этом
    LaunchedEffect(sendError) {
        // The effect is keyed on the error value, so a toast is shown once for each new non-null
        // error. It is not repeated on recomposition while the same error stays set.
        if (sendError != null) {
            Toast.makeText(
                activity,
                "Не удалось отправить сообщение",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    // The page waits for categories as well as the header info so that the category name never
    // briefly shows the fallback text.
    if (shortProblemInfo.value != null && !areCategoriesLoading) {
        val problemInfo = shortProblemInfo.value!!
        Column(
            modifier = Modifier
                .background(colorResource(R.color.colorDialogBackground))
                .fillMaxSize()
        ) {
            //Верхнее меню с именем текущего обращения
            Column(
                modifier = Modifier
                    .background(colorResource(R.color.colorWhite))
                    .padding(
                        start = dimensionResource(R.dimen.page_horizontal_padding),
                        top = 5.dp,
                        end = dimensionResource(R.dimen.page_horizontal_padding),
                        bottom = 10.dp
                    )
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                //Тема обращения
                TextH1(problemInfo.message)
                //Строка с текущей категорией обращения и статусом
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The fallback text covers both an empty category list and a categoryId that
                    // is not in the list.
                    val categoryName = categories
                        .firstOrNull { it.id == problemInfo.categoryId }?.name ?: "Нет данных"
                    Text(
                        categoryName,
                        color = colorResource(R.color.colorTextSecondary)
                    )
                    // The state name comes from the short info, which is updated from the full
                    // problem once that has loaded.
                    Text(
                        problemInfo.state.stateName,
                        color = colorResource(R.color.colorTextSecondary)
                    )
                }
            }

            //Отображаем сообщения
            if (isLoading) {
                //Во время загрузки отображаем индикатор загрузки
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .weight(0.9f, false),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The indicator takes the same weighted slot as the message list, so the input
                    // row stays at the bottom while messages load.
                    LoadingIndicator(Modifier.size(40.dp))
                }
            } else {
                //Список сообщений
                LazyColumn(
                    modifier = Modifier.weight(0.9f, false),
                    state = listState,
                    contentPadding = PaddingValues(
                        horizontal = dimensionResource(R.dimen.page_horizontal_padding),
                        vertical = 10.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying items by messageId lets rows keep their state across list updates.
                    // Compose requires these keys to be unique, so a repeated messageId fails at
                    // runtime. onMessageRead does nothing while there is no active user.
                    items(
                        items = problemMessages,
                        key = { it.messageId },
                        itemContent = { message ->
                            ChatMessageItem(
                                msg = message,
                                loader = imageLoader,
                                onMessageRead = { id -> activeUser?.let { problemDialogModel.markAsRead(it.PatientId, id) } }
                            )
                        }
                    )
                }
            }

            //Поле для отправки сообщения
            Row(
                modifier = Modifier
                    .background(colorResource(R.color.colorWhite))
                    .padding(horizontal = 5.dp, vertical = 15.dp)
                    .fillMaxWidth()
                    .heightIn(max = 250.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The picker button is disabled while messages load. Once an image is picked, the
                // button shows a thumbnail of it in place of the plus icon.
                IconButton(
                    enabled = !isLoading,
                    onClick = {
                        photoPickerLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                    content = {
                        if (selectedImage.value != null) {
                            Image(
                                bitmap = selectedImage.value!!,
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                contentScale = ContentScale.Fit
                            )
                        } else {
                            Icon(
                                painterResource(R.drawable.ic_plus),
                                contentDescription = null,
                                modifier = Modifier.size(24.dp),
                                tint = colorResource(
                                    id = if (isLoading) R.color.colorDisabled else R.color.colorPrimary
                                )
                            )
                        }
                    }
                )

                //Поле ввода текста; если картинка уже выбрана, нажатие открывает выбор изображения
                TextEdit(
                    value = if (selectedImage.value == null) messageText.value else "",
                    onValueChange = {
                        messageText.value = it
                    },
                    modifier = Modifier
                        .weight(0.9f, false)
                        .then(
                            if (selectedImage.value != null) {
                                // While an image is attached, the field is disabled and shows only
                                // the placeholder. This click handler is the way to pick a
                                // different image from the field itself.
                                Modifier.clickable {
                                    photoPickerLauncher.launch(
                                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                                    )
                                }
                            } else {
                                Modifier
                            }
                        ),
                    false,
                    enabled = !isLoading && !isMessageSending && selectedImage.value == null,
                    Color.Transparent,
                    placeholder = {
                        PlaceholderText(
                            text = if (selectedImage.value == null) "Введите текст сообщения" else "Прикреплено изображение"
                        )
                    },
                    trailingIcon = when {
                        // An error icon takes priority over the sending spinner. It stays visible
                        // until sendError becomes null again.
                        sendError != null -> ({
                            Icon(
                                painterResource(R.drawable.ic_error),
                                contentDescription = null,
                                modifier = Modifier.size(30.dp),
                                tint = Color.Unspecified
                            )
                        })

                        // This reads the delayed local flag rather than isMessageSending, so the
                        // spinner appears only after a send has lasted 250 ms.
                        messageSending.value -> ({
                            LoadingIndicator(modifier = Modifier.size(30.dp))
                        })

                        else -> null
                    }
                )

                //Кнопка отмены выбранной картинки
                if (selectedImage.value != null) {
                    // Clearing the image re-enables the text field and shows any text typed before
                    // the image was picked.
                    IconButton(
                        onClick = { selectedImage.value = null },
                        content = {
                            Icon(
                                painterResource(R.drawable.ic_close),
                                contentDescription = null,
                                tint = colorResource(R.color.colorError)
                            )
                        }
                    )
                }

                //Кнопка отправки сообщений
                IconButton(
                    enabled = (messageText.value.isNotEmpty() || selectedImage.value != null) && !isMessageSending,
                    onClick = {
                        activeUser?.let { user ->
                            if (selectedImage.value != null) {
                                // An attached image takes precedence over text. The bitmap is
                                // converted to bytes, then to a Base64 string, and sent with the
                                // Image content type. Any typed text is not sent, and it is
                                // cleared along with the image once the send succeeds.
                                val imageString = ImageHelper.BitmapToByteArray(
                                    selectedImage.value!!.asAndroidBitmap()
                                )
                                    .let { ImageHelper.BytesToBase64(it) }
                                // The send state set by this call feeds isMessageSending and
                                // sendError, which the effects above watch to clear the inputs,
                                // show the spinner or raise the toast.
                                problemDialogModel.sendMessage(user.PatientId, imageString, MessageContentType.Image)
                            } else {
                                // Text is sent exactly as typed, with no content type argument, so
                                // sendMessage's default type applies.
                                problemDialogModel.sendMessage(user.PatientId, messageText.value)
                            }
                        }
                    },
                    content = {
                        Icon(
                            painterResource(R.drawable.ic_menu_send),
                            contentDescription = null,
                            tint = colorResource(
                                id = if (messageText.value.isNotEmpty() || selectedImage.value != null) {
                                    // The tint follows the same content condition as the button's
                                    // enabled flag, but it ignores isMessageSending.
                                    R.color.colorPrimary
                                } else {
                                    R.color.colorDisabled
                                }
                            )
                        )
                    }
                )
            }
        }
    } else {
        // This loader covers the time until the short info exists and categories have loaded. That
        // can include the whole problem load when the problem was not found in the list.
        FullScreenLoadingIndicator()
    }
}
