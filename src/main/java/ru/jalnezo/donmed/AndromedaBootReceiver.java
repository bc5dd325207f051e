/*
 * Reacts to the boot-completed broadcast by scheduling background message polling for the user
 * saved in the database. It loads the current user and builds a GetMessagesRequest from the user's
 * phone, the application clinic id and the barcode for that clinic and patient. It then hands the
 * request to BackgroundAlarmManagerCreator. Without a saved user nothing is scheduled.
 */
package ru.jalnezo.donmed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.jalnezo.simedpatientcommon.ToastMaster;
import ru.jalnezo.simedpatientcommon.core.businessLogic.ClinicDataManager;
import ru.jalnezo.simedpatientcommon.core.businessLogic.UserDataManager;
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel;
import ru.jalnezo.simedpatientcommon.notifications.models.GetMessagesRequest;
import ru.jalnezo.simedpatientcommon.notifications.service.BackgroundAlarmManagerCreator;

public class AndromedaBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            Context ctx = context.getApplicationContext();
            try {
                // Устанавливаем менеджер сообщений
                ToastMaster.Debug(ctx, "myapp - Запуск MessagesHttpAlarmManager" + context.getApplicationContext().getPackageName());

                // Создаём менеджер для текущего пользователя, если он есть
                UserDataModel user = UserDataManager.getInstance(ctx).LoadFromDB().getCurrentUser();
                if (user != null) {
                    GetMessagesRequest messagesRequest = new GetMessagesRequest();
                    // Asks only for new messages of type 0.
                    messagesRequest.onlyNew = true;
                    messagesRequest.messageType = 0;
                    messagesRequest.phone = user.Phone;

                    messagesRequest.medorgId = ClinicDataManager.getInstance(ctx).getApplicationClinicId();
                    // The barcode depends on the clinic id, so medorgId must be filled in first.
                    messagesRequest.barcode = UserDataManager.getInstance(ctx).getBarcodeObserver(messagesRequest.medorgId, user.PatientId);

                    BackgroundAlarmManagerCreator.createBackgroundHttpAlarmManager(ctx.getApplicationContext(), messagesRequest);
                } else {
                    ToastMaster.Debug(ctx, "Не создан пользователь, чтобы запустить менеджер сообщений");
                }
            } catch (Exception e) {
                // Any failure is shown only as a debug toast, and the receiver does not retry.
                ToastMaster.Debug(ctx, e.toString());
            }
        }
    }
}
