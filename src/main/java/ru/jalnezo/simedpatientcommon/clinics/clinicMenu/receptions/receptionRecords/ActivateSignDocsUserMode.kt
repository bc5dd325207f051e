package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel

/**
 * Активация режима пользователя при включении экрана записи
 *
 * @param signDocsModel ViewModel подписания документов
 */
fun activateSignDocsUserMode(signDocsModel: SignDocsViewModel) {
    // Always passes true; this function never switches the mode off.
    signDocsModel.setActiveUserMode(true)
}
