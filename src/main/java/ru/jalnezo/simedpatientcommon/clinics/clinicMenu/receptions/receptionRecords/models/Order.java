package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

/**
 * Счёт на оплату записи на приём.
 */
public class Order {
    public String orderNumber;
    public String orderDate;
    public Double orderSum;
    public boolean paymentStatus;
    public String paymentUrl;
}
