/*
 * Holds one composable lambda, created once and shared, that draws a collapsible section header
 * from a questionnaire content type's text, giving it a 0.9 weight in the row.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import ru.jalnezo.simedpatientcommon.ui.CollapsibleLazyColumnTextSectionHeader

@Suppress("ktlint:standard:function-naming")
object ComposableSingletonsQuestionnairesPage {
    internal val sectionHeader: @Composable RowScope.(QuestionnairesContentType) -> Unit =
        { CollapsibleLazyColumnTextSectionHeader(it.text, Modifier.weight(0.9f)) }
}
