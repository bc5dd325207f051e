package ru.jalnezo.simedpatientcommon.core.constants

/**
 * Raw codes fall into two ranges: 0 to 8 for general settings and 110 to 123 for the E-registry
 * block, so ordinal matches raw only up to 8. The PhoneValidationMode entry is a setting key,
 * distinct from the PhoneValidationMode enum that holds its possible values.
 */
enum class SettingType(val raw: Int) {
    /**
     * Разрешить запись без выбора услуги
     */
    AllowRecordWithoutServices(0),

    /**
     * Интервал перед конференциями для которого доступны ссылки
     */
    ConferenceLinkIntervalAvailability(1),

    /**
     * Разрешить врачам веб-клиента записывать пациентов всем врачам клиники (в противном случае -- только
     * в составе Смены/Группы)
     */
    AllowRecordForAllClinic(2),

    /**
     * Разрешить онлайн-оплату
     */
    AllowOnlinePayment(3),

    /**
     * Использовать учет медицинских записей
     */
    UseMedicalRecords(4),

    /**
     * Вариант валидации телефонного номера
     */
    PhoneValidationMode(5),

    UseMainPatientCard(6),

    BannerLinearListCellType(7),

    /**
     * Флаг структуры подтверждения записи
     */
    ConfirmationRecordDialogStructure2(8),



    /** E-registry **/

    /**
     * Использовать обоюдную проверку ЭЦП
     */
    UseEDocumentSigning(110),

    /**
     * Использовать длинный текст на подписание договора с юридическим лицом
     */
    UseLongPersonContract(111),

    /**
     * Максимальный возраст, до которого требуется законный представитель
     */
    MaxAgeForLegalPersonNeeded(112),

    /**
     * Требовать прокрутку до конца для подписания договоров с юридическим лицом
     */
    RequireScrollToBottomContractForSigning(113),

    /**
     * За сколько часов до приема запрещена отмена записи
     */
    DenyCancelReceptionRecordHourCount(114),

    /**
     * Использовать загрузку полисов ОМС/ДМС и паспорта/СНИЛС
     */
    UseDMSPolicies(115),

    /**
     * Использовать заявки по налогообложению
     */
    UseTaxationRequests(116),

    /**
     * Использовать регистрацию дополнительных клиентов
     */
    RegisteringAdditionClients(117),

    /**
     * Отображать кнопку обратной связи
     */
    UseFeedBack(118),

    /**
     * Просылать информацию об оплате в ЕГИС ОЗ
     */
    UseSendToEGISInfo(119),

    /**
     * Отображать только старших меддецинских сотрудников при записи в клинику
     */
    ShowOnlySeniorMedical(120),

    /**
     * Использовать опрос
     */
    UseQuestionary(121),

    /**
     * Запрашивать ИНН в заявках по налогообложению
     */
    InnIsMandatoryInTaxationRequests(122),

    /**
     * Определить способ указания источника
     */
    UseExternalReviewSource(123)
}
