/*
 * Lists the kinds of user action requests and responses, each with a numeric code, and maps codes
 * back to constants through a static lookup table.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Типы запросов действий пользователя
 */
public enum  PatientActionType {

    /**
     * Requests and responses come in pairs of consecutive codes with the request first, e.g. 7 and
     * 8, or 1001 and 1002.
     */
    unknown(0),
    authorization_request(1),
    authorization_response(2),
    cancel_record_request(5),
    cancel_record_response(6),
    get_medical_data_request(7),
    get_medical_data_response(8),
    sign_reception_document_request(13),
    sign_reception_document_response(14),
    sign_person_dogovor_request(15),
    sign_person_dogovor_response(16),
    send_identity_data_request(17),
    send_identity_data_response(18),
    send_dms_policy_request(19),
    send_dms_policy_response(20),
    get_taxation_request(21),
    get_taxation_response(22),
    sign_egisz_refusal_request(25),
    sign_egisz_refusal_response(26),
    custom_action_request(1001),
    custom_action_response(1002);




    private final int patientActionType;
    /**
     * Filled in the static block once all constants exist; no two constants share a code, so no
     * entry overwrites another.
     */
    private static Map<Integer, PatientActionType> map = new HashMap<Integer, PatientActionType>();

    static {
        for (PatientActionType type : PatientActionType.values()) {
            map.put(type.patientActionType, type);
        }
    }

    /**
     * Returns null for a code with no constant, e.g. 3 or 9; the int parameter makes this an
     * overload beside the built-in valueOf(String).
     */
    public static PatientActionType valueOf(int value) {
        return (PatientActionType) map.get(value);
    }

    PatientActionType(int patientActionType)
    {
        this.patientActionType = patientActionType;
    }

    public int getPatientActionTypeCode() {
        return patientActionType;
    }


}
