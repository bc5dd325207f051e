package ru.jalnezo.simedpatientcommon.clinics.faq

import kotlinx.serialization.Serializable

/** The FAQ / feedback graph. */
@Serializable
object ProblemsMenuRoute

/** The FAQ page with the feedback tabs; showProblems starts on "Мои обращения". */
@Serializable
data class ProblemsRoute(val showProblems: Boolean = false)

/** The chat of one feedback problem. */
@Serializable
data class ProblemMessages(val clinicId: Int, val problemId: Long)

/** Tab "Частые вопросы" of the inner host. */
@Serializable
object FAQRoute

/** Tab "Мои обращения" of the inner host. */
@Serializable
object ProblemsListRoute
