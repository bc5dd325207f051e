package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Поисковая модель услуги в рамках интерфейса "больше информации"
 * */
data class ServiceSearchModel(//поисковые данные на доктора и услуги в рамках того, как показываются на экране интерфейсом
  val doctorId:Int,
  val doctorName:String,
  val serviceId:Int,
  val serviceName:String
)
