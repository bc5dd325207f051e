/*
 * Serializable, argument-free navigation destination for the questionnaires screen.
 */
package ru.jalnezo.simedpatientcommon.questionnaires

import kotlinx.serialization.Serializable

@Serializable
data object QuestionnairesRoute
