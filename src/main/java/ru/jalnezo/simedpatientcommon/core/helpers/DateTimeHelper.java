package ru.jalnezo.simedpatientcommon.core.helpers;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Дата-время с часовым поясом для вывода.
 * Строки сервера и БД в формате ISO 8601 ("yyyy-MM-dd'T'HH:mm:ss", дробные секунды и смещение
 * необязательны). Строка без смещения считается временем UTC: Parse читает её в UTC,
 * SetDefaultTimeZone переводит вывод в часовой пояс устройства.
 */
public class DateTimeHelper {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final Locale RU = new Locale("ru");
    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
    };

    private Date date;
    private TimeZone timeZone;

    /**
     * Текущий момент в часовом поясе устройства.
     */
    public DateTimeHelper() {
        date = new Date();
        timeZone = TimeZone.getDefault();
    }

    public static DateTimeHelper fromString(String value) {
        DateTimeHelper helper = new DateTimeHelper();
        helper.Parse(value);
        helper.SetDefaultTimeZone();
        return helper;
    }

    public static DateTimeHelper fromTimestamp(long millis) {
        return new DateTimeHelper().setTime(new Date(millis));
    }

    /**
     * Разбор строки; null или неразборчивая строка оставляют значение без изменений.
     */
    public void Parse(String value) {
        if (value == null) return;
        String text = value.trim().replaceAll("(\\d{2}:\\d{2}:\\d{2})\\.\\d+", "$1");
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(UTC);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(text, position);
            if (parsed != null && position.getIndex() == text.length()) {
                date = parsed;
                timeZone = UTC;
                return;
            }
        }
    }

    public void SetDefaultTimeZone() {
        timeZone = TimeZone.getDefault();
    }

    public DateTimeHelper setDateTimeNow() {
        date = new Date();
        timeZone = TimeZone.getDefault();
        return this;
    }

    /**
     * Текущий момент в UTC; toString() выводит его без смещения.
     */
    public DateTimeHelper setDateTimeNowWithoutTimeZone() {
        date = new Date();
        timeZone = UTC;
        return this;
    }

    public DateTimeHelper setTime(Date value) {
        date = value;
        return this;
    }

    public Date toDate() {
        return date;
    }

    public int getYear() {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Разница (this - other) в минутах.
     */
    public long differenceInMinutes(DateTimeHelper other) {
        return (date.getTime() - other.date.getTime()) / 60000L;
    }

    public String getTime() {
        return format("HH:mm");
    }

    public String getShortDottedDate() {
        return format("dd.MM.yyyy");
    }

    public String getDateTime() {
        return format("dd.MM.yyyy HH:mm");
    }

    public String getDateTimeLong() {
        return format("d MMMM yyyy HH:mm");
    }

    public String getWeeklyDate() {
        return format("EEEE, d MMMM");
    }

    /**
     * Строка для хранения: ISO 8601, со смещением, если часовой пояс не UTC.
     */
    @Override
    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat(
                UTC.equals(timeZone) ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    private String format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, RU);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
