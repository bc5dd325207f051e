package ru.jalnezo.simedpatientcommon.core.api.responses;

/**
 * Ответ на запрос, запускающий действие на сервере: GUID действия для CheckActionsForMobile.
 */
public class CreateActionResponse {
    private String actionGUID;

    public String getActionGUID() {
        return actionGUID;
    }
}
