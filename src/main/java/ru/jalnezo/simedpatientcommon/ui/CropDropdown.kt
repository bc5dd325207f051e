package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.background
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * For the modifier of an ExposedDropdownMenu whose items have a white background: the menu gets
 * the same white and loses the 8 dp empty band material3 keeps above and below its items, so the
 * items fill the menu edge to edge (and a menu with no items shrinks to nothing). listItems, the
 * items the menu shows, are taken from the callers but change nothing in the crop.
 */
@Suppress("UNUSED_PARAMETER")
fun Modifier.cropDropdown(listItems: List<Any?>? = null): Modifier =
    background(Color.White).crop(vertical = 8.dp)

/**
 * The same, for callers that pass the modifier as the first argument.
 */
@JvmName("cropDropdownOf")
fun cropDropdown(modifier: Modifier, listItems: List<Any?>? = null): Modifier =
    modifier.cropDropdown(listItems)
