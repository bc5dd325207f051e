package ru.jalnezo.simedpatientcommon.core.entities;

import android.graphics.Bitmap;

/**
 * Plain holder filled field by field. Unset numbers stay 0 and unset strings stay null.
 */
public class ReceptionDataModel
{

        public int id;
        public int patient_id;//Код пациента
        public int branch_id;//Код филиала
        public int clinic_id;//Код клиники
        public String date;//Дата приема
        public String time;//Время приема
        public int duration;//Длительность приема в минутах
        public String doctor;//ФИО врача (если не null, значит сотрудник является врачом)
        public String worker;//Должность сотрудника, например "выездная медсестра"


        /**
         * Although typed float, only the listed codes are meaningful.
         */
        public float evaluation;//Оценка (-1 восклицательный, 0 никакой, 1 большой палец вверх, 2 большой палец вниз, 5 улыбка в 3 столбика)
        public String comment;//Комментарий пациента

        //Дополнительная информация
        public String clinic_name;

        public int originalId;//Id исходной записи на прием, с которой была сделана данная потомок, если данная запись сделана как зависимая
        public int is_sent;//Признак отправки на сервер

        /**
         * Kept only in memory through setImage/getImage. It stays null until setImage is called.
         */
        private Bitmap _logo;


        public void setImage(Bitmap bitmap) //Добавление аватара медучреждения
        {
                _logo = bitmap;
        }

        public Bitmap getImage() //Аватар медучреждения
        {
                return _logo;
        }


}
