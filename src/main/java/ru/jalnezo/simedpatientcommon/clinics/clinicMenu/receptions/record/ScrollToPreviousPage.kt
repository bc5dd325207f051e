/*
 * Animates the date pager to the page before its current one.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPreviousPage(datePagerState: PagerState){
    datePagerState.animateScrollToPage(datePagerState.currentPage - 1)
}
