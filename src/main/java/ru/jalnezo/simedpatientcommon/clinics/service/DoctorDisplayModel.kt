/*
 * Pairs a doctor with display-ready annotated name and service strings. Services default to an
 * empty list.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import androidx.compose.ui.text.AnnotatedString
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel

data class DoctorDisplayModel(
  val doctor: DoctorModel,
  val name: AnnotatedString,
  val services: List<AnnotatedString> = emptyList(),
)
