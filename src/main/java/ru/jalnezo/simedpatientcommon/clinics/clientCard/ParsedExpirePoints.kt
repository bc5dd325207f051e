package ru.jalnezo.simedpatientcommon.clinics.clientCard

import java.util.Date

/**
 * Pairs an amount of points with the moment they expire.
 */
internal data class ParsedExpirePoints(
	//баллов
	val points: Int,

	//Срок годности баллов
	val expireDateTime: Date
)
