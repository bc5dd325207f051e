/*
 * Holds a stored application notification as mutable public fields. fromMessage builds one from a
 * server Message for a given clinic and card barcode. getDatetimeStartMillis turns the stored
 * start string into epoch milliseconds through DateTimeHelper.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.notifications.models.Message;

/**
 * Уведомление приложения (таблица NOTIFICATION).
 */
public class NotificationApp {
    public int notificationId;
    public int clinicId;
    public String title;
    public String content;
    public String dateStart;
    public String dateEnd;
    public boolean isShown;
    public boolean isNeedPush;
    public NotificationType type;
    public String memorandumValue;
    public int remoteMessageId;
    public String image;
    public boolean isImageExist;
    /**
     * Holds an ApplicationNotificationType value; PushNotificationHelper passes it on as the
     * target_type extra.
     */
    public int objectType;
    public String objectId;
    public String userBarcode;
    public boolean allowRecord;
    public int recordObjectType;
    public int recordObjectID;

    public NotificationApp() {
    }

    public NotificationApp(int clinicId, int notificationId, String title, String content,
                           String dateStart, String dateEnd, boolean isShown, boolean isNeedPush,
                           NotificationType type, String memorandumValue, int remoteMessageId,
                           int objectType, String objectId, boolean allowRecord,
                           int recordObjectType, int recordObjectID) {
        this.clinicId = clinicId;
        this.notificationId = notificationId;
        this.title = title;
        this.content = content;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.isShown = isShown;
        this.isNeedPush = isNeedPush;
        this.type = type;
        this.memorandumValue = memorandumValue;
        this.remoteMessageId = remoteMessageId;
        this.objectType = objectType;
        this.objectId = objectId;
        this.allowRecord = allowRecord;
        this.recordObjectType = recordObjectType;
        this.recordObjectID = recordObjectID;
    }

    /**
     * Уведомление из сообщения сервера; id сообщения хранится как remoteMessageId.
     */
    public static NotificationApp fromMessage(Message message, int medorgId, String userBarcode) {
        // The local notificationId is 0 here, dateEnd and memorandumValue are null, isShown takes
        // the message's read flag, and type is always NotificationType.Notification.
        NotificationApp notification = new NotificationApp(medorgId, 0, message.getTitle(),
                message.getContent(), message.getDateTime(), null, message.getReaded(),
                message.getNeedPush(), NotificationType.Notification, null, message.getId(),
                message.getObjectType(), message.getObjectId(), message.getAllowRecord(),
                message.getRecordObjectType(), message.getRecordObjectId());
        notification.userBarcode = userBarcode;
        notification.image = message.getImage();
        // An empty image string counts as no image, the same as null.
        notification.isImageExist = message.getImage() != null && !message.getImage().isEmpty();
        return notification;
    }

    /**
     * Время начала в миллисекундах; null, если время не задано.
     */
    public Long getDatetimeStartMillis() {
        if (dateStart == null) return null;
        // The helper starts at the current moment, and Parse leaves that unchanged for a string it
        // cannot read, so such a start string yields the current time rather than null.
        DateTimeHelper helper = new DateTimeHelper();
        // Parse reads a string without an offset as UTC, so the returned milliseconds do not
        // depend on the device time zone.
        helper.Parse(dateStart);
        return helper.toDate().getTime();
    }
}
