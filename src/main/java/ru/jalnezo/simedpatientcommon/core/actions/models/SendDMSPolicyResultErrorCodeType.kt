package ru.jalnezo.simedpatientcommon.core.actions.models

//Коды ошибок отправки сведений о полисе ДМС
public enum class SendDMSPolicyResultErrorCodeType(public val code: Int) {
    //Ошибки нет
    None(code = 0),
    //Страховая организация отличается от запрошенной
    InsuranceOrganizationMismatch(code = 1),
    //Отклонена оператором
    RejectedByOperator(code = 2),
    //Внутренняя ошибка сервиса
    InternalError(code = 10);

    public companion object {
        /**
         * Linear scan of the four entries. Codes skip 3 through 9, so a code such as 5 matches
         * nothing.
         */
        public fun getByValue(value: Int): SendDMSPolicyResultErrorCodeType? {
            // Перебор значений SendDMSPolicyResultErrorCodeType
            for (item in SendDMSPolicyResultErrorCodeType.entries) {
                // Если код значения совпал, возвращаем значение
                if (item.code == value) {
                    return item
                }
            }
            // Codes with no entry give null, which callers must handle.
            return null
        }
    }
}
