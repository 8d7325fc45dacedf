/*
 * Holds a single date and time as plain public fields, either solar (year, month, day) or lunar
 * (lunarYear, lunarMonth, lunarDay), plus hour and minute shared by both. Constructors fill one
 * side or the other, and the formatting methods read back only the side they name. A year of 0
 * means that side is unset, so the solar formatters return "" and nongLiStr does the same on
 * lunarYear. getCalendar turns the solar fields back into a Calendar, which getWeek relies on.
 */
package com.hm.library.util.date;

import java.io.Serializable;
import java.util.Calendar;

public class DateInfo implements Serializable {

    public boolean isleap;

    /**
     * Ordered Sunday first, so a DAY_OF_WEEK value minus one indexes it directly.
     */
    public static String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    // 公历
    public int year, month, day, hour, minute;

    // 农历
    public int lunarYear, lunarMonth, lunarDay;

    /**
     * Preformatted text supplied by callers; the formatting methods below never read these, and
     * their locals of the same names shadow them.
     */
    public String _month, _day, _year, _hour, _shengXiao;


    public DateInfo() {
    }

    public DateInfo(Calendar mCalendar) {
        this(mCalendar, false);
    }

    public DateInfo(Calendar mCalendar, boolean isLunar) {
        // A null calendar leaves every field at zero, so all formatters then return "".
        if(mCalendar == null) return;
        int y = mCalendar.get(Calendar.YEAR);    // 获取年
        // Calendar.MONTH counts from 0, so 1 is added to store months as 1 to 12.
        int m = mCalendar.get(Calendar.MONTH) + 1;    // 获取月
        int d = mCalendar.get(Calendar.DAY_OF_MONTH);    // 获取天
        int h = mCalendar.get(Calendar.HOUR_OF_DAY);    // 小时
        int min = mCalendar.get(Calendar.MINUTE);    // 分钟

        // Only one date side is filled; the other stays 0.
        if(isLunar) {  // 农历
            lunarYear = y;
            lunarMonth = m;
            lunarDay = d;
        } else {  // 公历
            year = y;
            month = m;
            day = d;
        }
        hour = h;
        minute = min;
    }

    public DateInfo(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public DateInfo(int year, int month, int day, int hour) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
    }

    public DateInfo(String year, String month, String day, String hour) {
        this._month = month;
        this._day = day;
        this._year = year;
        this._hour = hour;
    }

    public DateInfo(int year, int month, int day, int hour, String _year, String _month, String _day, String _hour, String shengXiao) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;

        this._month = _month;
        this._day = _day;
        this._year = _year;
        this._hour = _hour;
        this._shengXiao = shengXiao;
    }

    public String toString() {
        return gongLi();
    }

    public String gongLi() {
        // year 0 is treated as an unset date.
        if(year == 0) return "";
        return year+"年" + (month) + "月" + (day) + "日 " + (hour) + "点";
    }

    public String gongLiStr() {
        if(year == 0) return "";

        // Each part is zero-padded to two digits: month 3, day 7, hour 9 give "-03-07 09:00";
        // minutes are always written as "00".
        String _month = month + "";
        if (month < 10) {
            _month = "0"+month;
        }

        String _day = day + "";
        if (day < 10) {
            _day = "0"+day;
        }

        String _hour = hour + "";
        if (hour < 10) {
            _hour = "0"+hour;
        }

        return year + "-" + _month + "-" + _day + " " + _hour + ":" + "00";
    }

    public String nongLiStr() {
        if(lunarYear == 0) return "";
        String _month = lunarMonth + "";
        if (lunarMonth < 10) {
            _month = "0"+lunarMonth;
        }

        String _day = lunarDay + "";
        if (lunarDay < 10) {
            _day = "0"+lunarDay;
        }

        String _hour = hour + "";
        if (hour < 10) {
            _hour = "0"+hour;
        }

        return lunarYear + "-" + _month + "-" + _day + " " + _hour + ":" + "00";
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        // month-1 restores Calendar's zero-based month; seconds are set to 1 and lunar fields are
        // ignored.
        calendar.set(year, month-1 , day, hour, 0, 1);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * 星期
     */
    public String getWeek() {
        Calendar calendar = getCalendar();
        int w = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so w-1 falls in 0 to 6.
        return weekDays[w-1];
    }

    /**
     * 时:分
     */
    public String getTimeStr() {

        // Checks year, not hour, so an unset date yields "" even if time fields are set.
        if(year == 0) return "";
        String _hour = hour + "";
        if (hour < 10) {
            _hour = "0"+hour;
        }

        String _min = minute + "";
        if (minute < 10) {
            _min = "0"+minute;
        }
        return _hour + ":" + _min;
    }

    /**
     * 年/月/日
     */
    public String getDateStr() {
        if(year == 0) return "";
        String _month = month + "";
        if (month < 10) {
            _month = "0"+month;
        }

        String _day = day + "";
        if (day < 10) {
            _day = "0"+day;
        }

        return year + "/" + _month + "/" + _day;
    }
}
