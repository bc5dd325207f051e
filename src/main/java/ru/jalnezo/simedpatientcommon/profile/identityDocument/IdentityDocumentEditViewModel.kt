/*
 * Holds the editable state of an identity-document form as MutableStateFlows: one value per field,
 * plus an invalid flag for each field. Each setter passes raw input through a filter taken from
 * inputOptions, stores the result, and clears that field's invalid flag, so an error shows only
 * until the user edits that field again. inputOptions is derived from type, so init, reset and
 * setType recompute it whenever they change type. validate sets every invalid flag in one pass.
 * getIdentityDocument builds the entity from the current values without checking those flags.
 */
package ru.jalnezo.simedpatientcommon.profile.identityDocument

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.flow.MutableStateFlow

import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.utils.DateUtils

class IdentityDocumentEditViewModel(application: Application) : AndroidViewModel(application) {
    val type = MutableStateFlow(IdentityDocumentType.PassportRF)
    /**
     * Computed once from the default type; after that, only init, reset and setType keep it
     * matching type.
     */
    val inputOptions = MutableStateFlow(getInputOptions(type.value))
    val serial = MutableStateFlow("")
    val number = MutableStateFlow("")
    val issuedDate = MutableStateFlow("")
    val issuedBy = MutableStateFlow("")
    val issuerCode = MutableStateFlow("")

    val isSerialInvalid = MutableStateFlow(false)
    val isNumberInvalid = MutableStateFlow(false)
    val isIssuedByInvalid = MutableStateFlow(false)
    val isIssuedDateInvalid = MutableStateFlow(false)
    val isIssuerCodeInvalid = MutableStateFlow(false)

    /**
     * Copies an existing entity into the form; unlike reset, it leaves the invalid flags as they
     * are.
     */
    fun init(value: IdentityDocument) {
        serial.value = value.serial
        number.value = value.number
        issuedDate.value = value.dateString()
        issuedBy.value = value.organization ?: ""
        issuerCode.value = value.organizationCode ?: ""
        // The !! throws a NullPointerException when docType matches no IdentityDocumentType.
        type.value = IdentityDocumentType.getTypeById(value.docType)!!
        inputOptions.value = getInputOptions(type.value)
    }

    fun reset() {
        serial.value = ""
        number.value = ""
        issuedDate.value = ""
        issuedBy.value = ""
        issuerCode.value = ""
        type.value = IdentityDocumentType.PassportRF
        inputOptions.value = getInputOptions(type.value)
        isSerialInvalid.value = false
        isNumberInvalid.value = false
        isIssuedByInvalid.value = false
        isIssuedDateInvalid.value = false
        isIssuerCodeInvalid.value = false
    }

    /**
     * Serial, number and date are cleared because their filters depend on the type; issuedBy and
     * issuerCode are kept.
     */
    fun setType(value: Int) {
        type.value = IdentityDocumentType.getTypeById(value)!!
        inputOptions.value = getInputOptions(type.value)
        serial.value = ""
        number.value = ""
        issuedDate.value = ""
    }

    fun setSerial(value: String) {
        // The filter returns the string to store, so rejected characters never reach serial.
        serial.value = inputOptions.value.serialValidator(value)
        isSerialInvalid.value = false
    }

    fun setNumber(value: String) {
        number.value = inputOptions.value.numberValidator(value)
        isNumberInvalid.value = false
    }

    fun setIssuedDate(value: String) {
        issuedDate.value = inputOptions.value.issueDateValidator(value)
        isIssuedDateInvalid.value = false
    }

    fun setIssuedBy(value: String) {
        // Input of 1000 characters or more is ignored and the old value is kept. Otherwise
        // whitespace other than a plain space is dropped, so "a\nb" is stored as "ab".
        issuedBy.value = if (value.length < 1000) {
            value.filter {  !it.isWhitespace() || it == ' ' }
        } else {
            issuedBy.value
        }
        isIssuedByInvalid.value = false
    }

    fun setIssuerCode(value: String) {
        issuerCode.value = inputOptions.value.issuerCodeValidator(value)
        isIssuerCodeInvalid.value = false
    }

    /**
     * Recomputes the flags for serial, number, issuedBy and issuerCode from their current values.
     */
    fun validate(): Boolean {
        val options = inputOptions.value
        isSerialInvalid.value = !validateInput(serial.value, options.serialRequired, options.serialLength)
        isNumberInvalid.value = !validateInput(number.value, options.numberRequired, options.numberLength)
        isIssuedByInvalid.value = !validateInput(issuedBy.value, options.issuedByRequired, options.issuedByLength)
        // The issuer code is never required, so a blank code passes; a non-blank code must match
        // issuerCodeLength when one is set.
        isIssuerCodeInvalid.value = !validateInput(issuerCode.value, false, options.issuerCodeLength)

        // Future dates are rejected; a null or empty result marks the date invalid. Nothing here
        // sets the date flag back to false, only setIssuedDate and reset do.
        val date = DateUtils.validateDate(issuedDate.value, allowFuture = false)
        if (date.isNullOrEmpty()) {
            isIssuedDateInvalid.value = true
        }

        return !(
            isSerialInvalid.value ||
            isNumberInvalid.value ||
            isIssuedDateInvalid.value ||
            isIssuedByInvalid.value ||
            isIssuerCodeInvalid.value
        )
    }

    /**
     * The date is the validateDate output, or an empty string if it does not validate. The issuer
     * code is sent only for PassportRF and is null for every other type.
     */
    fun getIdentityDocument(): IdentityDocument {
        return IdentityDocument(
            type.value.num,
            getApplication<Application>().getString(IdentityDocumentType.getTextId(type.value.num)!!),
            serial.value,
            number.value,
            DateUtils.validateDate(issuedDate.value, allowFuture = false) ?: "",
            issuedBy.value,
            if (type.value == IdentityDocumentType.PassportRF) issuerCode.value else null,
        )
    }

    /**
     * A blank text passes unless the field is required. A non-blank text must have exactly the
     * given length when one is set, so serial "123" with length 4 fails.
     */
    private fun validateInput(text: String, isRequired: Boolean, length: Int?): Boolean {
        return if (text.isBlank()) {
            !isRequired
        } else {
            length == null || text.length == length
        }
    }
}
