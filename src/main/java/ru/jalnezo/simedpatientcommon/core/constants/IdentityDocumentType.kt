/*
 * Links identity document kinds to integer codes and to string resource ids for their labels. Both
 * lookups scan the entries by code and return null when nothing matches, so callers must handle
 * null. sortedOptions gives a display order that differs from declaration order.
 */
package ru.jalnezo.simedpatientcommon.core.constants

import ru.jalnezo.simedpatientcommon.R

/**
 * num is the external code and is sparse, for example 3, 4, 6, 10.
 */
enum class IdentityDocumentType(val num: Int, val textId: Int) {
    BirthCertificate(3, R.string.id_birth_crt),
    OfficerID(4, R.string.id_officer_id),
    MinMorFlotPassport(6, R.string.id_minmorflot),
    ForeignPassport(10, R.string.id_foreign_passport),
    ResidentCardRF(12, R.string.id_resident_card),
    RefugeID(13, R.string.id_refuge_id),
    TemporaryIdentityCardRF(14, R.string.id_temporary_id),
    TemporaryResidencePermitRF(15, R.string.id_temporary_residence),
    CertificateGrantingTemporaryAsylum(18, R.string.id_temporary_asylum),
    PassportRF(21, R.string.id_passport),
    InternationalPassportRF(22, R.string.id_international_passport),
    ForeignBirthCertificate(23, R.string.id_foreign_birth_crt),
    MilitaryID(24, R.string.id_military_id),
    SailorPassport(26, R.string.id_sailor_passport),
    ReserveOfficerID(27, R.string.id_reserve_officer_id),
    ForeignResidentCard(62, R.string.id_foreign_resident_card),
    ;

    companion object {

        @JvmStatic
        fun getTextId(value : Int) : Int? {
            // getTextId(21) yields R.string.id_passport, while getTextId(5) yields null.
            return IdentityDocumentType.entries.find { it.num == value }?.textId
        }

        @JvmStatic
        fun getTypeById(id: Int): IdentityDocumentType? {
            // Same scan as getTextId, but returns the entry itself.
            return IdentityDocumentType.entries.find { it.num == id }
        }

        /**
         * Lists all sixteen entries once each, starting with PassportRF.
         */
        val sortedOptions = listOf(
            PassportRF, InternationalPassportRF, BirthCertificate, ForeignPassport,
            ForeignBirthCertificate, ForeignResidentCard, CertificateGrantingTemporaryAsylum,
            TemporaryResidencePermitRF, TemporaryIdentityCardRF, RefugeID, ResidentCardRF,
            OfficerID, ReserveOfficerID, MilitaryID, SailorPassport, MinMorFlotPassport
        )
    }
}
