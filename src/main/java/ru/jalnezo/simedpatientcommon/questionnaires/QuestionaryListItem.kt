/*
 * Wraps either an available questionnaire or a completed form's info, so both kinds can share one
 * list type.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import ru.jalnezo.simedpatientcommon.core.entities.CompletedFormInfo
import ru.jalnezo.simedpatientcommon.core.entities.Questionary

sealed class QuestionaryListItem{
    class Available(val value: Questionary) : QuestionaryListItem()
    class Completed(val value: CompletedFormInfo) : QuestionaryListItem()
}
