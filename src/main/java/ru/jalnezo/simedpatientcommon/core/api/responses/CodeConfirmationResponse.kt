/*
 * Holds a confirmation code for a phone and medorg, and whether an account already exists.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class CodeConfirmationResponse(val medorgId: Int,
                                    val code: String,
                                    val phone: String,
                                    val accountExist: Boolean,
                                    val password_test: String?)
