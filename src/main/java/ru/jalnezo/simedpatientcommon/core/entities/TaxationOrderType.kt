package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Вид приказов заказа справок для вычета
 * */
enum class TaxationOrderType(val type:Int) {
  /**
   * Приказ 289(старый)
   * */
  Order289(1),
  /**
   * Приказ 824(новый)
   * */
  Order824(2);

  companion object {
    /**
     * Вид заказа по коду
     * @param type Код типа(1 - 289, 2 - 824)
     * */
    fun fromInt(type:Int):TaxationOrderType? {
      // An unknown code returns null instead of throwing.
      return TaxationOrderType.entries.firstOrNull {
        it.type == type
      }
    }

    /**
     * Тип приказа вычетов по нужному году
     * @param year Год, за который запрашиваем справку
     * @return [TaxationOrderType]
     * */
    fun getByYear(year:Int):TaxationOrderType {
      // 2024 and later map to Order824. Every earlier year, even zero or negative, gets Order289.
      if(year >= 2024)
        return Order824
      return Order289
    }
  }
}
