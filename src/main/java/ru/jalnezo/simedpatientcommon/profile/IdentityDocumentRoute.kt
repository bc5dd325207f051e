/*
 * Argument-free serializable destination for the identity document screen in type-safe navigation.
 */
package ru.jalnezo.simedpatientcommon.profile

import kotlinx.serialization.Serializable

@Serializable
data object IdentityDocumentRoute
