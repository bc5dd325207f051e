package ru.jalnezo.simedpatientcommon.core.entities;

/**
 * Constants keep their declared order. ordinal() and values() follow it, so inserting one in the
 * middle shifts every later ordinal.
 */
public enum NotificationType {
  Unknown,

  AuthorizationResult, //Авторизация ресультат
  RegistrationResult, //Регистрация результат
  Notification, //Уведомление
  Mailing, //Рассылка
  ReceptionRecord, //Результат приёма
  SiMedMobileProblem,
  MedicalRecord, //Медицинская запись
  Action, //Действие
  DocumentForReview, //Документ для ознакомления
  ReceptionRecordReminder, //Напоминание о приеме
  DocumentForReviewAdvanced,
  SignContractResult, ///Результат подписи договора
  SignReceptionDocumentResult, ///Результат подписи документа ознакомления
  TaxationRequestResult; ///Результат заявки
}
