/*
 * Date helpers built on SimpleDateFormat with Locale.US and on Calendar in the default time zone.
 * The parsing helpers return null, an empty string or the current moment instead of throwing, so
 * callers must check for those values. Day-level results come from getDateDay, which drops the
 * time of day, and validateDate and getCurrentDate use it to compare against today's midnight.
 */
package ru.jalnezo.simedpatientcommon.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

class DateUtils {
    companion object {
        /**
         * Checks an 8-character ddMMyyyy string and returns it in outputFormat, or null. The year
         * must be at least 1900 and, unless allowFuture is set, not after the current year. Month
         * and day ranges are checked before a strict parse rejects impossible days: day 31 with
         * month 02 passes the range checks, but the non-lenient parse throws, so null is returned.
         */
        fun validateDate(
            date: String,
            outputFormat: String = "dd.MM.yyyy",
            allowFuture: Boolean = true,
        ): String? {
            var result: String? = null
            try {
                if (date.length == 8) {
                    val year = date.substring(4).toIntOrNull()
                    val day = date.substring(0, 2).toIntOrNull()
                    val month = date.substring(2, 4).toIntOrNull()

                    if (year != null && year >= 1900 && (year <= Calendar.getInstance()
                            .get(Calendar.YEAR) || allowFuture)
                    ) {
                        if (month != null && month <= 12 && month >= 1) {
                            if (day != null && day >= 1 && day <= 31) {
                                val sdfin = SimpleDateFormat("ddMMyyyy", Locale.US)
                                // Without strict mode an overflowing day would roll into the next
                                // month instead of failing.
                                sdfin.isLenient = false
                                val checkDate = sdfin.parse(date)
                                // The comparison is with today's midnight, so today itself does
                                // not count as the future.
                                if (checkDate != null && (allowFuture || checkDate <= getCurrentDate())) {
                                    result = SimpleDateFormat(
                                        outputFormat,
                                        Locale.US
                                    ).format(checkDate)
                                }
                            }
                        }
                    }
                }
            } catch (_: Exception) {
            }
            return result
        }

        // обрезка времени, возврат даты с 00:00):
        fun getDateDay(date: Date): Date {
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Formatting to a date-only string and parsing it back yields midnight of that day in
            // the default time zone.
            return dateFormatter.parse(dateFormatter.format(date))!!
        }

        fun getCurrentDate(): Date {
            return getDateDay(Calendar.getInstance().time)
        }

        fun getCurrentDateString(): String {
            return toString(getCurrentDate())
        }

        fun fromTimestamp(timestampSecs: Long, format: String = "dd.MM.yyyy"): String {
            val dateFormatter = SimpleDateFormat(format, Locale.US)
            val date = Date()
            // The input is in seconds and Date expects milliseconds.
            date.time = timestampSecs * 1000
            return dateFormatter.format(date)
        }

        fun toString(date: Date, format: String = "yyyy-MM-dd"): String {
            return SimpleDateFormat(format, Locale.US).format(date)
        }

        fun fromString(date: String): Date {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            return try {
                sdf.parse(date)!!
            } catch (_: Exception) {
                // An unparseable string gives the current moment, time of day included, not null.
                Date()
            }
        }

        /**
         * Parses date as yyyy-MM-dd and time as HH:mm. An unparseable time counts as 00:00, and an
         * unparseable date returns the current moment.
         */
        fun fromDateTime(date: String, time: String): Date {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val stf = SimpleDateFormat("HH:mm", Locale.US)
            var timeDate: Date? = null
            try {
                timeDate = stf.parse(time)
            } catch (_: Exception) {
            }
            return try {
                val res = sdf.parse(date)
                val calendar: Calendar = Calendar.getInstance()
                calendar.time = res!!
                calendar.set(Calendar.ZONE_OFFSET, 3 * 60 * 60 * 1000)
                calendar.set(Calendar.HOUR, timeDate?.hours ?: 0)
                calendar.set(Calendar.MINUTE, timeDate?.minutes ?: 0)
                calendar.time
            } catch (_: Exception) {
                Date()
            }
        }

        fun getFirstDayOfWeek(date: Date): Date {
            val calendar: Calendar = Calendar.getInstance()
            calendar.time = date
            // Moves to the Monday of the Calendar's current week, then clears the time fields to
            // midnight.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            return calendar.time
        }

        fun getFirstDayOfWeek(): Date {
            return getFirstDayOfWeek(getCurrentDate())
        }

        fun reformatDate(
            date: String,
            inputFormat: String = "yyyy-MM-dd",
            outputFormat: String = "dd.MM.yyyy"
        ): String {
            // Any parse failure, including a string that does not match inputFormat, returns an
            // empty string.
            try {
                val dateFormat = SimpleDateFormat(inputFormat, Locale.US)
                return SimpleDateFormat(outputFormat, Locale.US).format(dateFormat.parse(date)) ?: ""
            } catch (e: Exception) {
                return ""
            }
        }

        fun reformatDate(date: String): String {
            return reformatDate(date, "yyyy-MM-dd", "dd.MM.yyyy")
        }

        fun hoursToDate(dateTime: String): Long {
            // Integer division truncates, so 119 minutes yields 1 hour.
            val minutes = minutesToDate(dateTime)
            return minutes / 60
        }

        fun minutesToDate(dateTime: String): Long {
            val date = DateTimeHelper()
            date.Parse(dateTime)
            return date.differenceInMinutes(DateTimeHelper())
        }

        fun getAge(birthdate: Date): Int {
            val birthcal = Calendar.getInstance()
            birthcal.time = birthdate
            val today = Calendar.getInstance()
            val dayDiff = today.get(Calendar.DAY_OF_MONTH) - birthcal.get(Calendar.DAY_OF_MONTH)
            val monthDiff = today.get(Calendar.MONTH) - birthcal.get(Calendar.MONTH)
            val yearDiff = today.get(Calendar.YEAR) - birthcal.get(Calendar.YEAR)
            // Subtracts one year when this year's birthday has not yet come, and a year difference
            // of zero or less gives 0. For example, a birth on day 15 of the current month 24
            // years ago, checked on day 10, yields 24 - 1 = 23.
            return if (yearDiff > 0) {
                if (monthDiff > 0 || (monthDiff == 0 && dayDiff >= 0)) yearDiff else yearDiff - 1
            } else 0
        }
    }
}
