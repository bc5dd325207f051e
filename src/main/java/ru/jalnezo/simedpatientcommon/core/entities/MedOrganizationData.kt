/*
 * Holds one medical organization's record: an access flag, its id and name, legal details, contact
 * and policy links, and a list of branches. isEquals compares two records field by field. It
 * checks the branch lists first, then each scalar field. It returns false at the first difference
 * it finds.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class MedOrganizationData(
    val allowAccess: Boolean,
    val medOrgId: Int,
    val name: String,
    val legalName: String?,
    val legalAddress: String?,
    val phones: String?,
    val paymentRulesLink: String?,
    val paymentReturnRulesLink: String?,
    val personPolicyLink: String?,
    val privacyPolicyLink: String?,
    val personAgreementLink: String?,
    val userAgreementLink: String?,
    val clinicDocumentsLink: String?,
    val userDomain: String?,
    val ogrn : String?,
    val kpp : String?,
    val webSiteLink : String?,
    val telegram : String?,
    var branches: List<BranchDataModel>
){
    /**
     * Unlike the generated equals, branches are matched through BranchDataModel.IsEquals. With [A,
     * B] against [B, A], the result is false because the check is order-sensitive.
     */
    fun isEquals(other: MedOrganizationData) :Boolean{
        // Checking size first keeps other.branches[index] in range when other has fewer branches.
        if(branches.size != other.branches.size)
            return false
        // forEachIndexed is inline, so the return false inside it exits isEquals itself, not just
        // the lambda.
        branches.forEachIndexed { index, branchDataModel ->
            if (!branchDataModel.IsEquals(other.branches[index]))
                return false
        }
        if (allowAccess != other.allowAccess) return false
        if (medOrgId != other.medOrgId) return false
        if (name != other.name) return false
        // Nullable fields compare with Kotlin's null-aware !=, so two nulls count as equal.
        if (legalName != other.legalName) return false
        if (legalAddress != other.legalAddress) return false
        if (phones != other.phones) return false
        if (paymentRulesLink != other.paymentRulesLink) return false
        if (paymentReturnRulesLink != other.paymentReturnRulesLink) return false
        if (personPolicyLink != other.personPolicyLink) return false
        if (privacyPolicyLink != other.privacyPolicyLink) return false
        if (personAgreementLink != other.personAgreementLink) return false
        if (userAgreementLink != other.userAgreementLink) return false
        if (clinicDocumentsLink != other.clinicDocumentsLink) return false
        if (userDomain != other.userDomain) return false
        if (ogrn != other.ogrn) return false
        if (kpp != other.kpp) return false
        if (webSiteLink != other.webSiteLink) return false
        if (telegram != other.telegram) return false

        return true
    }
}
