/*
 * Builds two Compose exposed dropdown menus. ExtendedDropdownMenu collects items, error and
 * loading state from three StateFlows and renders either an error text, a no-data text, or a
 * read-only field that anchors a menu of items; choosing an item calls onSelect and closes the
 * menu. In repositoryMode an error is shown as a Toast and the field stays visible. DropdownMenu
 * is the plain variant: the caller supplies the menu body and receives a lambda that closes it.
 */
package ru.jalnezo.simedpatientcommon.ui

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.StateFlow

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun <E> ExtendedDropdownMenu(
    itemsFlow: StateFlow<List<E>>,
    errorFlow: StateFlow<String?>,
    isLoadingFlow: StateFlow<Boolean>,
    selectedValue: String?,
    getName: (E) -> String,
    onSelect: (E) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    isError: Boolean = false,
    allowNoItems: Boolean = false,
    enabled: Boolean = true,
    noDataMessage: String? = null,
    errorMessage: String? = null,
    containerColor: Color = Color.Transparent,
    repositoryMode: Boolean = false,
    contentPadding: PaddingValues? = null
) {

    // Open state lives only in this composition, so the menu starts closed each time it re-enters
    // composition.
    var expanded by remember { mutableStateOf(false) }

    val items by itemsFlow.collectAsState()
    val error by errorFlow.collectAsState()
    val isLoading by isLoadingFlow.collectAsState()

    // While true, the loading indicator is shown and the menu cannot be opened
    val showLoading = when {
        (!isLoading && (!allowNoItems || items.isNotEmpty())) -> false
        // Example: isLoading true, items non-empty and repositoryMode true give false, so items
        // already held stay selectable during a reload; without repositoryMode the same state
        // shows the indicator.
        items.isNotEmpty() && repositoryMode -> false

        else -> true
    }

    // The cast requires the composable to be hosted in a ComponentActivity.
    val activity = LocalActivity.current as ComponentActivity

    // Keyed on error, so a Toast appears once per change of the error value, not on every
    // recomposition.
    LaunchedEffect(error) {
        if (!error.isNullOrBlank() && repositoryMode) {

            activity.runOnUiThread {
                // errorMessage, when given, replaces the text from errorFlow.
                Toast.makeText(activity, errorMessage ?: error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    when {
        // The error branch is checked before the empty branch, so an error with no items shows the
        // error text rather than the no-data text.
        !error.isNullOrBlank() && !repositoryMode -> PrimaryTextError(
            errorMessage ?: error ?: "Неизвестная ошибка"
        )

        (!isLoading && items.isEmpty()) -> PrimaryTextError(
            noDataMessage ?: "Нет данных"
        )

        else -> {
            // onExpandedChange ignores its argument and toggles; taps do nothing while the loading
            // indicator is shown or the field is disabled.
            ExposedDropdownMenuBox(
                expanded = expanded,
                onExpandedChange = {
                    if (!showLoading && enabled) {
                        expanded = !expanded
                    }
                },
                modifier = modifier
            ) {

                // Read-only anchor that shows the caller's selectedValue string, not a value
                // derived from items; typing is disabled by the empty onValueChange.
                TextEdit(
                    value = selectedValue ?: "",
                    onValueChange = {},
                    modifier = Modifier
                        .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                        .fillMaxWidth(),
                    enabled = enabled,
                    backgroundColor = containerColor,
                    verticalAlignment = Alignment.CenterVertically,
                    isError = isError,
                    placeholder = placeholder?.let { { PlaceholderText(it) } },
                    trailingIcon = {
                        if (showLoading) {
                            LoadingIndicator()
                        } else {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded)
                        }
                    },
                    readOnly = true,
                    contentPadding = contentPadding ?: PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                )

                ExposedDropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier.cropDropdown(),
                ) {
                    // Each item is labelled with getName; a click reports the item and then closes
                    // the menu.
                    items.forEach { item ->
                        DropdownMenuItem(
                            text = { Text(getName(item), fontWeight = FontWeight.Normal) },
                            onClick = {
                                onSelect(item)
                                expanded = false
                            },
                            modifier = Modifier
                                .background(Color.White)
                        )
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DropdownMenu(
    selectedValue: String,
    modifier: Modifier = Modifier,
    label: String? = null,
    content: @Composable  (() -> Unit) -> Unit
) {

    var expanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded },
        modifier = modifier
    ) {

        // Shows the selected text and the arrow state for the current expanded value.
        DropdownTextEdit(selectedValue, label, expanded)

        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.cropDropdown()
        ) {
            // The body gets a callback that closes the menu; it has no onSelect of its own, so
            // items must call this lambda after a choice or the menu stays open.
            content { expanded = false }
        }
    }
}
