/*
 * Pairs creation error outcomes with sparse integer codes: 0, 1, 10 and 100.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class CreateInternetRecordError(val type: Int) {
    None(0),
    TimeIsBusy(1),
    IncorrectData(10),
    Other(100),
}
