/*
 * Pairs confirmation error outcomes with sparse integer codes: 0, 1, 10 and 100.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class ConfirmInternetRecordError(val code: Int) {
    None(0),
    RecordNotFound(1),
    IncorrectData(10),
    Other(100),
}
