package ru.jalnezo.simedpatientcommon.clinics.clientCard

import kotlinx.serialization.Serializable

/** The client (bonus) card page with the patient's barcode. */
@Serializable
object BarcodeRoute
