package ru.jalnezo.simedpatientcommon.core.actions.models;

/**
 * Выполненное сервером действие пациента (ответ CheckActionsForMobile).
 * ActionType - код ответа (PatientActionType), Data - результат в виде JSON-строки.
 */
public class PatientAction {
    public String ActionGUID;
    public int ActionType;
    public String Data;
    public ActionSourceData ActionSourceData;

    public PatientActionType getActionType() {
        return PatientActionType.valueOf(ActionType);
    }
}
