package ru.jalnezo.simedpatientcommon.profile

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** The e-mail field's attention mark (unconfirmed address). */
@Composable
fun InfoIcon() = userEmailErrorIcon()

/** The e-mail field's clear mark. */
@Composable
fun CloseIcon() = userEmailClearIcon()

/** Clears a field. */
@Composable
fun ResetButton(onClick: () -> Unit) = IconButton(onClick = onClick) { CloseIcon() }
