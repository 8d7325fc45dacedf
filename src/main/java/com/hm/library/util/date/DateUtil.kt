/*
 * Formats and compares dates for display. timeLogic turns a timestamp or a string into a relative
 * label (seconds, minutes or hours ago, yesterday, day before). Older or future times fall back to
 * dateToString. Both string paths parse through strToDate, which returns null instead of throwing.
 * timeShort and timeFull give fixed patterns, with time-only output when isSameDay says the date
 * is today, and all of them go through the shared SimpleDateFormat instances at the bottom.
 */
package com.hm.library.util.date

import android.text.TextUtils
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateUtil {
    /**
     * 根据系统时间生成逻辑时间描述
     * 　　1、1分钟以内,显示多少秒前
     * 　　2、1小时以内，显示多少分钟前
     * 　　3、24小时以内，显示多少小时前
     * 　　4、昨天,显示昨天和时间
     * 　　5、前天,显示前天和时间
     * 　　6、否则,具体日期
     */
    fun timeLogic(time: Long, format: DateFormat = DateUtil.DATE_FORMAT_TILL_SECOND) : String{
        // The millis are printed with format and reparsed by the string overload, so sub-second
        // precision is dropped and format must be able to parse what it prints.
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = time
        return timeLogic(format.format(calendar.time), format)
    }

    /**
     * 根据系统时间生成逻辑时间描述
     * 　　1、1分钟以内,显示多少秒前
     * 　　2、1小时以内，显示多少分钟前
     * 　　3、24小时以内，显示多少小时前
     * 　　4、昨天,显示昨天和时间
     * 　　5、前天,显示前天和时间
     * 　　6、否则,具体日期
     */
    fun timeLogic(dateStr: String?, format: DateFormat = DateUtil.DATE_FORMAT_TILL_SECOND): String {
        val sysC = Calendar.getInstance()
        val sysTime = sysC.timeInMillis
        val sendTime = strToDate(dateStr, format)
        if(sendTime == null) return ""
        val sendTimeC = Calendar.getInstance()
        sendTimeC.time = sendTime
        // Elapsed whole seconds; a send time in the future gives a negative value that matches no
        // branch.
        var interval = (sysTime - sendTimeC.timeInMillis) / 1000
        var buffer = StringBuffer()
        // Example: 90 s gives 1分钟前, and 30 h (108000 s) gives 昨天; yesterday here means 24 to 48
        // hours elapsed, not the previous calendar day.
        if (interval in 0..59) buffer.append(interval.toString() + "秒前")
        else if (interval >= 60 && interval < 3600) buffer.append((interval / 60).toString() + "分钟前")
        else if (interval >= 3600 && interval < 3600 * 24) buffer.append((interval / 3600).toString() + "小时前")
        else if (interval >= 3600 * 24 && interval < 3600 * 24 * 2) buffer.append("昨天")
        else if (interval >= 3600 * 24 * 2 && interval < 3600 * 24 * 3) buffer.append("前天")
        if (buffer.isNotEmpty()){
            // Only the relative labels end with 前 (前天 ends with 天), so 昨天 and 前天 get the send
            // time's HH:mm appended, e.g. 昨天 14:05.
            if (!buffer.endsWith("前"))  buffer.append(" ").append(DateUtil.DATE_FORMAT_HHmm.format(sendTime))
            return buffer.toString()
        }else{
            // Three days or more, or a time in the future, falls back to a plain date.
            return dateToString(dateStr, format)
        }
    }

    fun strToDate(dateStr: String?, format: DateFormat?): Date? {
        var data: Date? = null
        if(!TextUtils.isEmpty(dateStr)){
            try {
                // A null format falls back to the seconds pattern. An empty or null string skips
                // parsing, and a parse failure is printed; both return null.
                data = if(format == null){
                    DateUtil.DATE_FORMAT_TILL_SECOND.parse(dateStr)
                }else{
                    format.parse(dateStr!!)
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
        }
        return data
    }

    fun dateToString(timeStr: String?, format: DateFormat?): String{
        try {
            val sendTime = DateUtil.strToDate(timeStr, format)
            val sendTimeC = Calendar.getInstance()
            // When parsing failed, sendTime is null and setting it throws, which the catch turns
            // into an empty string.
            sendTimeC.time = sendTime
            // Dates in the current year drop the year, e.g. 03月05日; dates in other years keep it.
            return if(sendTimeC.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)){
                DateUtil.DATE_FORMAT_TILL_DAY_CURRENT_YEAR.format(sendTime)
            }else{
                // 年年月月日日
                DateUtil.DATE_FORMAT_TILL_DAY_CH.format(sendTime)
            }
        }catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun timeShort(dateStr: String?, format: DateFormat = DATE_FORMAT_TILL_SECOND): String {
        val sysC = Calendar.getInstance()
        val sendTimeC = strToDate(dateStr, format)
        if(sendTimeC == null) return ""
        // Same day as now gives HH:mm; any other day gives month, day and time.
        if(isSameDay(sysC.time, sendTimeC)){
            return DATE_FORMAT_HHmm.format(sendTimeC)
        }else{
            return DATE_FORMAT_MMddHHmm.format(sendTimeC)
        }
    }

    fun timeShort(time: Long): String {
        val sysC = Calendar.getInstance()
        sysC.timeInMillis = time
        val sendTimeC = sysC.time
        // Unlike the string overload, today's times include seconds here.
        if(isSameDay(Calendar.getInstance().time, sendTimeC)){
            return DATE_FORMAT_HHmmss.format(sendTimeC)
        }else{
            return DATE_FORMAT_MMddHHmm.format(sendTimeC)
        }
    }

    fun timeFull(time: Long): String {
        val sysC = Calendar.getInstance()
        sysC.timeInMillis = time
        return DATE_FORMAT_TILL_SECOND.format(sysC.time)
    }

    /**
     * 是否同一天
     */
    fun isSameDay(date1: Date?, date2: Date?): Boolean {
        if (date1 != null && date2 != null) {
            val cal1 = Calendar.getInstance()
            cal1.time = date1
            val cal2 = Calendar.getInstance()
            cal2.time = date2
            return isSameDay(cal1, cal2)
        } else {
            return false
        }
    }

    /**
     * 是否同一天
     */
    fun isSameDay(cal1: Calendar?, cal2: Calendar?): Boolean {
        return if (cal1 != null && cal2 != null) {
            // Compares era, year and day of year in the default time zone, so two times on the
            // same date match whatever their hour.
            cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(
                Calendar.DAY_OF_YEAR
            ) == cal2.get(Calendar.DAY_OF_YEAR)
        } else {
            false
        }
    }

    fun isToday(cal1: Calendar?): Boolean {
        // Compares against a fresh Calendar holding the current moment.
        return isSameDay(cal1, Calendar.getInstance())
    }

    /**
     * Shared formatter instances: every method above formats or parses through these, and
     * timeLogic and timeShort default to DATE_FORMAT_TILL_SECOND, so input strings must match its
     * pattern.
     */
    val DATE_FORMAT_TILL_SECOND_MILL = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val DATE_FORMAT_TILL_SECOND = SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss")
    val DATE_FORMAT_TILL_DAY_CURRENT_YEAR = SimpleDateFormat("MM月dd日")
    val DATE_FORMAT_TILL_DAY_CH = SimpleDateFormat("yyyy年MM月dd日")
    val DATE_FORMAT_HHmm = SimpleDateFormat("HH:mm")
    val DATE_FORMAT_HHmmss = SimpleDateFormat("HH:mm:ss")
    val DATE_FORMAT_MMddHHmm = SimpleDateFormat("MM月dd日 HH:mm")

    /**
     * @param second 单位秒
     * @return 时长字符串
     */
    fun secondToStr(second: Int): String {
        // Example 3725 s: sec starts at 125, hour becomes 1, min 2 and sec 5, giving 01:02:05.
        var sec = second % 3600
        var hour = 0
        var min = 0
        if (second >= 3600) {
            hour = second / 3600
            // With a remainder under 60, min stays 0 and sec already holds the seconds, e.g. 3630
            // gives 01:00:30.
            if (sec >= 60) {
                min = sec / 60
                sec %= 60
            }
        } else {
            // Under an hour, 125 gives 00:02:05; hours above 99 widen the first field, since %02d
            // only pads.
            min = second / 60
            sec = second % 60
        }
        return String.format("%02d:%02d:%02d", hour, min, sec)
    }
}
