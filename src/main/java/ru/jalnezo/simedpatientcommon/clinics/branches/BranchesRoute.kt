package ru.jalnezo.simedpatientcommon.clinics.branches

import kotlinx.serialization.Serializable

/** The branches graph (list, branch page, map). */
@Serializable
object BranchesRoute

/** The list of the clinic's branches. */
@Serializable
object BranchListRoute
