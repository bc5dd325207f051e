/*
 * Holds mobile settings for one medorgId; options is nullable, so callers must handle null.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.MobileSetting

data class GetOptionsResponse(
    val medorgId: Int,
    val options: List<MobileSetting>?
)
