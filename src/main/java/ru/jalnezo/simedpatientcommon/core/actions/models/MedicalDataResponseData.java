/*
 * Holds a medical-data response: a GUID, document items, an error text and a success flag.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models;

import java.util.List;

import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem;

public class MedicalDataResponseData {
    public String guid;
    public List<EDocumentItem> items;
    public String error;
    public Boolean success;
}
