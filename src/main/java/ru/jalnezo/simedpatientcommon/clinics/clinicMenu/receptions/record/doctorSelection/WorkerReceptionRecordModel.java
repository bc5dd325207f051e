package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection;

import java.util.ArrayList;

import ru.jalnezo.simedpatientcommon.core.constants.WorkerPostType;

/**
 * Модель данных для информации о работнике для записи на прием
 * workWithAdult равно true, если работник работает со взрослыми пациентами
 * workWithPediatrician равно true, если работник работает с детьми
 */
public class WorkerReceptionRecordModel {
    //region Поля
    public int id;
    /**
     * Every field is public and mutable; the constructor fills them all, but nothing stops later
     * code from changing them.
     */
    public String name;
    public String photo;
    public String desc;
    public String specialization;
    public String qualification;
    public String services;
    public boolean onlyPrepaid;
    public String workWith;
    public boolean workWithAdult;
    public boolean workWithPediatrician;
    public String workWithPediatricianFrom;
    public String workWithPediatricianTo;
    public boolean denyRecordCancel;
    /**
     * The constructor stores the caller's list itself, not a copy, so later changes to either list
     * show in both.
     */
    public ArrayList<Integer> DOCT_IDs;
    public String postName;
    /**
     * Kept as the raw int; getWorkerPostType maps it to the enum on each call, so the stored value
     * is never checked here.
     */
    public int postType;
    public String experience;
    //endregion

    //region Конструкторы

    /**
     * Конструктор на основе набора полей
     * @param id Идентификатор работника
     * @param name ФИО работника
     * @param photo Фотография
     * @param desc Описание
     * @param specialization Специализация
     * @param qualification Квалификация
     * @param services Услуги
     * @param onlyPrepaid Возможна ли запись только при предоплате
     * @param workWith "Работает с"
     * @param workWithAdult Работает со взрослыми
     * @param workWithPediatrician Работает с детьми
     * @param workWithPediatricianFrom Начало приема с детьми
     * @param workWithPediatricianTo Конец приема с детьми
     * @param denyRecordCancel Запрет отмены записи
     * @param doctIDs Коллекция ID работников
     * @param postName Наименование должности
     * @param postType Тип должности
     * @param experience Опыт, стаж работы
     */
    public WorkerReceptionRecordModel(int id, String name, String photo, String desc, String specialization, String qualification, String services,
                                      boolean onlyPrepaid, String workWith, boolean workWithAdult, boolean workWithPediatrician,
                                      String workWithPediatricianFrom, String workWithPediatricianTo, boolean denyRecordCancel, ArrayList<Integer> doctIDs, String postName,
                                      int postType, String experience) {
        this.id = id;
        this.name = name;
        this.photo = photo;
        this.desc = desc;
        this.specialization = specialization;
        this.qualification = qualification;
        this.services = services;
        this.onlyPrepaid = onlyPrepaid;
        this.workWith = workWith;
        this.workWithAdult = workWithAdult;
        this.workWithPediatrician = workWithPediatrician;
        this.workWithPediatricianFrom = workWithPediatricianFrom;
        this.workWithPediatricianTo = workWithPediatricianTo;
        this.denyRecordCancel = denyRecordCancel;
        DOCT_IDs = doctIDs;
        this.postName = postName;
        this.postType = postType;
        this.experience = experience;
    }
//endregion

    /**
     * Возвращает enum с типом работника
     */
    public WorkerPostType getWorkerPostType()
    {
        // Conversion is left to WorkerPostType.fromInt, so any code not known to that mapping is
        // handled there, not in this model.
        return WorkerPostType.Companion.fromInt(postType);
    }
}
