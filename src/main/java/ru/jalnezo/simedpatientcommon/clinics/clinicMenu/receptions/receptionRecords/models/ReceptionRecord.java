/*
 * Holds one appointment record as public mutable fields: clinic, branch, doctor, date and time,
 * video-conference links, billing totals, review, order and attached medical documents. Helper
 * methods derive display values from these fields: the partially paid amount, a formatted date
 * with time, the cancelled and reviewed flags, the year, and a typed payment state. copy makes a
 * field-by-field duplicate whose lists and nested objects are shared with the source.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models;

import java.util.List;

import ru.jalnezo.simedpatientcommon.core.constants.PaymentState;
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;
import ru.jalnezo.simedpatientcommon.utils.DateUtils;

public class ReceptionRecord {

    public int medorgId;
    public String medorgName;
    public int branchId;
    public String branchName;
    public String branchAddress;
    public int workerId;
    public String workerName;
    public int doctorId;
    public String doctorName;
    public int internetRecordType;
    /**
     * Read by isCancelled, where any value above 1 counts as cancelled.
     */
    public int internetRecordState;
    public String date;
    public String time;
    public String timeString;
    public Integer duration;
    public String conferenceUrl;
    public String conferenceUrlDirect;
    public String conferenceType;
    public boolean paymentStatus;
    /**
     * Raw payment state, which getPaymentState converts to the typed value through
     * PaymentState.fromInt; a new record starts at 2, not 0.
     */
    public int paymentState = 2;
    public boolean remote;

    public ReceptionRecordType recordType;

    public String documentName;
    public Integer documentType;
    public Integer documentNumber;
    public Integer docId;

    public Double documentSum;
    public Double documentSumDiscount;
    /**
     * getPartiallyPaid adds this to order.orderSum, and a null here counts as nothing paid.
     */
    public Double documentPaySum;

    public Boolean hazMedicalData;
    public Integer medicalDataCount;

    public String internetEntryGUID;
    public Integer recRecId;
    public Integer internetEntryId;

    public double sum;
    /**
     * Amount due after the discount; getPartiallyPaid compares the paid total against it.
     */
    public double sumDiscount;

    public List<ServiceContextRow> services;

    public Review review;
    public Order order;
    public String workerFIO;
    /**
     * While this is set, isCancelled returns true whatever internetRecordState holds.
     */
    public boolean processOfCancellation;
    public String workerExternalReviewLink;

    public List<ReceptionDocumentEntity> medicalData;
    public boolean isMedicalDataLoading;

    /**
     * Sums documentPaySum and the order's orderSum, skipping nulls, and returns that total only
     * when it is below sumDiscount, otherwise 0. Example: 300 + 200 = 500 against a sumDiscount of
     * 1000 returns 500, while 600 + 400 = 1000 returns 0. A record with nothing paid also gives 0,
     * so a result of 0 alone does not tell unpaid from fully paid.
     */
    public double getPartiallyPaid()
    {
        double allPaidSum = 0;
        if (documentPaySum != null)
            allPaidSum += documentPaySum;
        if (order != null && order.orderSum != null)
            allPaidSum += order.orderSum;

        boolean isPartiallyPaid = allPaidSum < sumDiscount;

        return isPartiallyPaid ? allPaidSum : 0;
    }

    /**
     * Reformats date through DateUtils, then appends a space and timeString unless timeString is
     * null or the "-" placeholder; a timeString of "10:30" gives the reformatted date followed by
     * " 10:30".
     */
    public String getDateString() {
        String dateString = DateUtils.Companion.reformatDate(date);
        if (timeString != null && ! timeString.equals("-"))
            dateString += " " + timeString;

        return dateString;
    }

    /**
     * States 0 and 1 count as active; a higher state, or a cancellation still in progress, counts
     * as cancelled.
     */
    public boolean isCancelled() {
        return internetRecordState > 1 || processOfCancellation;
    }

    /**
     * A review object that has no rating is treated as no review.
     */
    public boolean hasReview() {
        return review != null && review.rating != null;
    }

    /**
     * Builds a new DateTimeHelper on every call, so no parsed state carries over between calls;
     * date is parsed first, then the zone is set, then the year is read.
     */
    public int getYear() {
        DateTimeHelper dateTimeHelper = new DateTimeHelper();
        dateTimeHelper.Parse(date);
        dateTimeHelper.SetDefaultTimeZone();
        return dateTimeHelper.getYear();
    }

    public PaymentState getPaymentState() {
        return PaymentState.Companion.fromInt(paymentState);
    }

    /**
     * Copies every field by plain assignment, so services, medicalData, review and order are the
     * same objects in both records, and changing one of these lists through the copy also changes
     * the original.
     */
    public ReceptionRecord copy() {
        ReceptionRecord receptionRecord = new ReceptionRecord();
        receptionRecord.medorgId = this.medorgId;
        receptionRecord.medorgName = this.medorgName;
        receptionRecord.branchId = this.branchId;
        receptionRecord.branchName = this.branchName;
        receptionRecord.branchAddress = this.branchAddress;
        receptionRecord.workerId = this.workerId;
        receptionRecord.workerName = this.workerName;
        receptionRecord.doctorId = this.doctorId;
        receptionRecord.doctorName = this.doctorName;
        receptionRecord.internetRecordType = this.internetRecordType;
        receptionRecord.internetRecordState = this.internetRecordState;
        receptionRecord.date = this.date;
        receptionRecord.time = this.time;
        receptionRecord.timeString = this.timeString;
        receptionRecord.duration = this.duration;
        receptionRecord.conferenceUrl = this.conferenceUrl;
        receptionRecord.conferenceUrlDirect = this.conferenceUrlDirect;
        receptionRecord.conferenceType = this.conferenceType;
        receptionRecord.paymentStatus = this.paymentStatus;
        receptionRecord.paymentState = this.paymentState;
        receptionRecord.recordType = this.recordType;
        receptionRecord.remote = this.remote;
        receptionRecord.documentName = this.documentName;
        receptionRecord.documentType = this.documentType;
        receptionRecord.documentNumber = this.documentNumber;
        receptionRecord.docId = this.docId;
        receptionRecord.documentSum = this.documentSum;
        receptionRecord.documentSumDiscount = this.documentSumDiscount;
        receptionRecord.documentPaySum = this.documentPaySum;
        receptionRecord.hazMedicalData = this.hazMedicalData;
        receptionRecord.medicalDataCount = this.medicalDataCount;
        receptionRecord.internetEntryGUID = this.internetEntryGUID;
        receptionRecord.recRecId = this.recRecId;
        receptionRecord.internetEntryId = this.internetEntryId;
        receptionRecord.sum = this.sum;
        receptionRecord.sumDiscount = this.sumDiscount;
        receptionRecord.services = this.services;
        receptionRecord.review = this.review;
        receptionRecord.order = this.order;
        receptionRecord.processOfCancellation = this.processOfCancellation;
        receptionRecord.medicalData = this.medicalData;
        receptionRecord.isMedicalDataLoading = this.isMedicalDataLoading;
        receptionRecord.workerExternalReviewLink = this.workerExternalReviewLink;
        receptionRecord.workerFIO = this.workerFIO;
        return receptionRecord;
    }

    /**
     * Leaves out paymentState, recordType, workerFIO, workerExternalReviewLink and
     * isMedicalDataLoading, so these fields do not appear in the returned text.
     */
    @Override
    public String toString() {
        return "ReceptionRecord{" +
                "medorgId=" + medorgId +
                ", medorgName='" + medorgName + '\'' +
                ", branchId=" + branchId +
                ", branchName='" + branchName + '\'' +
                ", branchAddress='" + branchAddress + '\'' +
                ", workerId=" + workerId +
                ", workerName='" + workerName + '\'' +
                ", doctorId=" + doctorId +
                ", doctorName='" + doctorName + '\'' +
                ", internetRecordType=" + internetRecordType +
                ", internetRecordState=" + internetRecordState +
                ", date='" + date + '\'' +
                ", time='" + time + '\'' +
                ", timeString='" + timeString + '\'' +
                ", duration=" + duration +
                ", conferenceUrl='" + conferenceUrl + '\'' +
                ", conferenceUrlDirect='" + conferenceUrlDirect + '\'' +
                ", conferenceType='" + conferenceType + '\'' +
                ", paymentStatus=" + paymentStatus +
                ", remote=" + remote +
                ", documentName='" + documentName + '\'' +
                ", documentType=" + documentType +
                ", documentNumber=" + documentNumber +
                ", docId=" + docId +
                ", documentSum=" + documentSum +
                ", documentSumDiscount=" + documentSumDiscount +
                ", documentPaySum=" + documentPaySum +
                ", hazMedicalData=" + hazMedicalData +
                ", medicalDataCount=" + medicalDataCount +
                ", internetEntryGUID='" + internetEntryGUID + '\'' +
                ", recRecId=" + recRecId +
                ", internetEntryId=" + internetEntryId +
                ", sum=" + sum +
                ", sumDiscount=" + sumDiscount +
                ", services=" + services +
                ", review=" + review +
                ", order=" + order +
                ", processOfCancellation=" + processOfCancellation +
                ", medicalData=" + medicalData +
                '}';
    }
}
