/*
 * Wraps only one Int, spelled medOrgId with a capital O, unlike the other classes here.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetMobileAppDataRequest(
    val medOrgId: Int
)
