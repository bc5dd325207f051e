/*
 * Holds a nullable code and a success flag for deleting a user.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class DeleteUserResponse(
    val code: String?,
    val success: Boolean
)
