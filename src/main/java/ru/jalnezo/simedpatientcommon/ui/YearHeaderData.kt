/*
 * Value type holding a year together with its count and digits integers.
 */
package ru.jalnezo.simedpatientcommon.ui

data class YearHeaderData(
    val year: Int,
    val count: Int,
    val digits: Int
)
