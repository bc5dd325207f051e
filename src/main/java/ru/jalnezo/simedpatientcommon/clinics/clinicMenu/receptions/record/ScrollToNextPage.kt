/*
 * Animates the date pager to the page after its current one.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToNextPage(datePagerState: PagerState){
    datePagerState.animateScrollToPage(datePagerState.currentPage + 1)
}
