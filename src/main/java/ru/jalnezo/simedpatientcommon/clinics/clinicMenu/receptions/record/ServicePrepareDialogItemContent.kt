/*
 * Renders one row of the preparation dialog's lazy list by index: the service name in bold, a 5 dp
 * gap, then its preparation message, both in the black text color.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

class ServicePrepareDialogItemContent(
    private val items: List<Any?>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Every entry of items must be a ServiceModel; any other value, including null, makes this
        // cast throw during composition.
        val service = items[index] as ServiceModel

        Text(
            text = service.name,
            color = colorResource(R.color.colorBlackText),
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(5.dp))
        Text(text = service.message_to_prepare, color = colorResource(R.color.colorBlackText))
    }
}
