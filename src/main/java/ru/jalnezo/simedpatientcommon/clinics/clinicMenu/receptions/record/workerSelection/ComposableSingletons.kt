/*
 * Holds fixed composable lambdas for the worker selection screen: an empty-list message, a branch
 * placeholder and an info icon. Because they are vals in an object, callers get the same lambda
 * instance every time instead of building a new one.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

@Suppress("UnitFunType")
internal object ComposableSingletons {
    /**
     * The receiver is LazyItemScope, so this is meant to be emitted as a lazy list item.
     * fillMaxSize followed by wrapContentSize centres the text within the item's space.
     */
    val emptyWorkersItem: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = "Врачи не найдены",
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentSize(),
                color = colorResource(R.color.placeholderText),
                textAlign = TextAlign.Center
            )
    }
    val branchPlaceholder: @Composable () -> Unit = {
        PlaceholderText("Выберите филиал")
    }
    /**
     * With a null contentDescription, accessibility services treat the icon as decorative.
     */
    val infoIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.ic_baseline_info_24),
            contentDescription = null,
            tint = colorResource(R.color.colorPrimary)
        )
    }
}
