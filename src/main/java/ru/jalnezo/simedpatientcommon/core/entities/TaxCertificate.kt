package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity

data class TaxCertificate(
  val id: Int = 0,//id записи в серверной БД
  val guid: String,//guid справки мобильного приложения, мы выдаем, не АИС. нужно для документа в одном экземпляре.
  val userId: Int,//id пользователя
  val year: Int,//год, за который получаем справку
  val sum: Float = 0.0f,//сумма платежей пациента
  val orderType: TaxationOrderType? = null,//вид приказа формы документа
  val status: ActionStatus,//статус заказа на формирование справки
  val error: String?=null,//текст ошибки при формировании справки
  val payerFIO:String,//ФИО пациента, испольняется при создании в АИС пациента, а также в шапке справки
  val payerBirthdate:String,//ДР пациента, испольняется при создании в АИС пациента
  val timestamp: Long,
  val file: ReceptionDocumentEntity? = null//файл справки
) {
  /**
   * Same result as copy(file = file). Every other field, including id and guid, is kept, so the
   * result still describes the same certificate, now with the given file or none.
   */
  fun clone(file: ReceptionDocumentEntity?): TaxCertificate {
    return TaxCertificate(
      id = this.id,
      guid = this.guid,
      userId = this.userId,
      year = this.year,
      sum = this.sum,
      orderType = this.orderType,
      status = this.status,
      error = this.error,
      payerFIO = this.payerFIO,
      payerBirthdate = this.payerBirthdate,
      timestamp = this.timestamp,
      file = file
    )
  }
}
