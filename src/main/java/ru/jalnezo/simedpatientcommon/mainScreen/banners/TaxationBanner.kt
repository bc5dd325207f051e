/*
 * Shows a closable banner with fixed title, message and button text; accepting calls
 * onNavigateToTaxationRequest, and closing passes its Boolean straight on to onClose.
 */
package ru.jalnezo.simedpatientcommon.mainScreen.banners

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ru.jalnezo.simedpatientcommon.ui.ClosableBanner

@Composable
fun TaxationBanner(
    onNavigateToTaxationRequest: () -> Unit,
    onClose: (Boolean) -> Unit,
    modifier: Modifier = Modifier
) {
    ClosableBanner(
        title = "Справка для налоговой",
        message = "Закажите справку для налоговой из приложения",
        buttonText = "Заказать",
        onClose = onClose,
        onAccept = onNavigateToTaxationRequest,
        modifier = modifier
    )
}
