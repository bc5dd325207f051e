/*
 * Shows a closable banner with three fixed text literals as header, body and button label. It
 * forwards the close and navigate callbacks unchanged.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.jalnezo.simedpatientcommon.ui.ClosableBanner

@Composable
fun DMSBanner(
    onNavigateToEditDMS: () -> Unit,
    onClose: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    // Arguments are positional: the texts first, then the close callback, then the action
    // callback, then the modifier.
    ClosableBanner(
        "\u0417\u0430\u043f\u0438\u0441\u044b\u0432\u0430\u0439\u0442\u0435\u0441\u044c \u043d\u0430 \u043f\u0440\u0438\u0435\u043c \u043f\u043e \u0414\u041c\u0421",
        "\u0414\u043b\u044f \u0437\u0430\u043f\u0438\u0441\u0438 \u043d\u0430 \u043f\u0440\u0438\u0435\u043c \u043f\u043e \u0414\u041c\u0421 \u0437\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 \u0432\u0430\u0448\u0435\u0433\u043e \u043f\u043e\u043b\u0438\u0441\u0430 \u0414\u041c\u0421",
        "\u0417\u0430\u043f\u043e\u043b\u043d\u0438\u0442\u044c",
        onClose,
        onNavigateToEditDMS,
        modifier
    )
}
