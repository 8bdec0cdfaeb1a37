/*
 * Formats, parses and compares dates and times in the default time zone and locale, and turns
 * timestamps or durations into short Chinese labels such as 年前, 小时前 or 时分秒. Most parsing and
 * formatting goes through static SimpleDateFormat fields that every caller shares, while a few
 * methods build a formatter per call from the pattern constants. Each comparison with now reads
 * the clock inside the method. Parse errors that are caught are logged and mapped to a fallback
 * value (false, null, 0, -1 or an empty string) instead of being thrown.
 */
package com.utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String YEAR_PATTERN = "yyyy";
    public static final String MONTH_PATTERN = "yyyy-MM";
    public static final String HOUR_MINUTE_PATTERN = "HH:mm";
    public static final String HOUR_MINUTE_SECOND_PATTERN = "HH:mm:ss";
    public static final String MINUTE_SECOND_PATTERN = "mm:ss";
    public static final String MONTH_DAY_HOUR_MINUTE_PATTERN = "MM-dd HH:mm";
    public static final String MONTH_DAY_HOUR_MINUTE_SECOND_PATTERN = "MM-dd HH:mm:ss";
    public static final String DATE_HOUR_MINUTE_PATTERN = "yyyy-MM-dd HH:mm";
    public static final String DOT_DATE_PATTERN = "yyyy.MM.dd";
    public static final String DOT_DATE_HOUR_MINUTE_PATTERN = "yyyy.MM.dd HH:mm";
    public static final String CN_MONTH_DAY_HOUR_MINUTE_PATTERN = "MM月dd日 HH:mm";
    /**
     * 日期时间格式化器
     */
    private static final SimpleDateFormat FULL_DATETIME_FORMATTER = new SimpleDateFormat(DATETIME_PATTERN);
    /**
     * 日期格式化器
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat(DATE_PATTERN);
    /**
     * 月日格式化器
     */
    private static final SimpleDateFormat MONTH_DAY_FORMATTER = new SimpleDateFormat("MM-dd");
    private static final SimpleDateFormat MONTH_DAY_TIME_FORMATTER = new SimpleDateFormat(MONTH_DAY_HOUR_MINUTE_PATTERN);
    /**
     * Parses text in the shape Date.toString() produces; Locale.US keeps day and month names in
     * English whatever the device language, and parseDateTime uses it as its fallback.
     */
    private static final SimpleDateFormat ENGLISH_DATE_FORMATTER = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
    private static final SimpleDateFormat TIME_FORMATTER = new SimpleDateFormat("HH:mm:ss");
    public static final long ELAPSED_DIVISOR_MILLIS = 1471228928L;
    public static final String CN_MONTH_DAY_PATTERN = "MM月dd日";
    public static final String CN_YEAR_MONTH_DAY_PATTERN = "yyyy年MM月dd日";

    /**
     * 判断当前时间是否在 [beginHour, endHour] 区间，
     * 注意时间格式要为24小时制，如9-18。
     * 情形一：如果结束小时小于开始小时，如22-6，那么 22点至次日6点都在区间内。
     * 情形二：如果结束小时大于开始小时，如6-22，那么 6点至晚上22点都在区间内。
     * 情形三：如果两者相等，如22-22，仅当当前时间恰为该整点时返回 true。
     *
     * @param beginHour
     * @param endHour
     * @return
     */
    public static boolean isNowInTimeRange(int beginHour, int endHour) {
        // Works on minutes since local midnight, so seconds are dropped: 23:30 becomes 1410. Both
        // bounds are inclusive at minute level, so for 9-18 the time 18:00 passes and 18:01 fails,
        // and equal bounds match during the whole minute hh:00.
        Calendar ca = Calendar.getInstance();
        int minu = ca.get(Calendar.HOUR_OF_DAY) * 60 + ca.get(Calendar.MINUTE);
        int startminu = beginHour * 60;
        int endminu = endHour * 60;
        // Wrapping range such as 22-6: start 1320, end 360; at 23:30 (1410) the second test
        // passes, at 05:59 (359) the first does, and at 06:01 (361) neither does.
        if (endminu < startminu) {
            // 在整晚的某个时间段时
            if (minu <= endminu) {
                return true;
            } else if (minu >= startminu && minu < 24 * 60) {
                return true;
            }
            return false;
        } else if (endminu > startminu) {
            // 在整天的某个时间段下
            if (minu >= startminu && minu <= endminu) {
                return true;
            }
            return false;
        } else {
            // 开始与结束相同
            if (minu == startminu) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns false for null, empty or unparseable input; otherwise parses the yyyy-MM-dd HH:mm:ss
     * text and checks that year, month and day of month match today in the default time zone,
     * ignoring the time of day.
     */
    public static boolean isSameDayAsNow(String fullDateTime) {
        if (fullDateTime == null || "".equals(fullDateTime)) {
            return false;
        }
        Date now = new Date();
        Date that;
        try {
            that = FULL_DATETIME_FORMATTER.parse(fullDateTime);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        Calendar left = Calendar.getInstance();
        Calendar right = Calendar.getInstance();
        left.setTime(that);
        right.setTime(now);
        boolean bSameYear = (left.get(Calendar.YEAR) == right.get(Calendar.YEAR));
        boolean bSameMonth = (left.get(Calendar.MONTH) == right.get(Calendar.MONTH));
        boolean bSameDay = (left.get(Calendar.DAY_OF_MONTH) == right.get(Calendar.DAY_OF_MONTH));
        return bSameYear && bSameMonth && bSameDay;
    }

    /**
     * 判断时间是否在本月
     *
     * @return boolean
     */
    public static boolean isThisMonth(Date date) {
        return isSamePeriod(date, MONTH_PATTERN);
    }

    /**
     * 判断日期与当前时间按给定格式是否在同一周期内
     *
     * @param compareDate
     * @param pattern
     * @return boolean
     */
    private static boolean isSamePeriod(Date compareDate, String pattern) {
        // A new formatter per call, so the pattern sets the granularity: with yyyy-MM both dates
        // must share year and month, with yyyy only the year.
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        String compareDateStr = df.format(compareDate);
        String nowDateStr = df.format(new Date());
        if (compareDateStr.equals(nowDateStr)) {
            return true;
        }
        return false;
    }


    /**
     * 判断时间是否在本周（仅比较周数）
     *
     * @param date
     * @return
     */
    public static boolean isSameWeek(Date date) {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        // setFirstDayOfWeek comes before the first get so WEEK_OF_YEAR is computed with weeks
        // starting on Monday; nThisWeek is read before setTime replaces the current time with the
        // target.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        int nThisWeek = c.get(Calendar.WEEK_OF_YEAR);
        c.setTime(date);
        int nTargetWeek = c.get(Calendar.WEEK_OF_YEAR);
        if (nThisWeek == nTargetWeek) {
            return true;
        }
        return false;
    }

    /**
     * 判断时间是否在今年
     *
     * @return boolean
     */
    public static boolean isThisYear(Date date) {
        return isSamePeriod(date, YEAR_PATTERN);
    }


    /**
     * Same check as isSameDayAsNow, done by comparing yyyy-MM-dd strings; an unparseable input
     * makes parseFullDateTime return null and the result false.
     */
    public static boolean isSameDay(String fullDateTime) {
        Date date = parseFullDateTime(fullDateTime);
        Date today = new Date();

        if (date != null && DATE_FORMATTER.format(today).equals(DATE_FORMATTER.format(date))) {
            return true;
        }
        return false;
    }

    /**
     * 判断时间是否是今天
     *
     * @param date
     * @return
     */
    public static boolean isToday(Date date) {
        return isSamePeriod(date, DATE_PATTERN);
    }

    /**
     * 判断时间是否是昨天
     *
     * @param date
     * @return
     */
    public static boolean isYesterday(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Shifts each instant by its zone offset and divides by MILLIS_PER_DAY to get a local day
        // number; yesterday means exactly one less than today's number, so 00:00 and 23:59 of
        // yesterday both give true and two days back gives false.
        long compareTime = (date.getTime() + calendar.getTimeZone().getOffset(date.getTime())) / MILLIS_PER_DAY;
        long nowTimeInMillis = calendar.getTimeInMillis();
        long nowTime = (nowTimeInMillis + calendar.getTimeZone().getOffset(nowTimeInMillis)) / MILLIS_PER_DAY;
        return nowTime - compareTime == 1 ? true : false;
    }


    /**
     * Uses the shared full-pattern formatter; a ParseException is logged and turned into null,
     * which callers such as isSameDay and getDaysAgo check for.
     */
    public static Date parseFullDateTime(String fullDateTime) {
        try {
            return FULL_DATETIME_FORMATTER.parse(fullDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 判断 yyyy-MM-dd 格式的日期字符串是否是今天
     *
     * @param date
     * @return
     */
    public static boolean isDateToday(String date) {
        // Exact string match against today's yyyy-MM-dd text, so an unpadded single-digit month or
        // any trailing time never matches; null gives false.
        Date today = new Date();
        if (DATE_FORMATTER.format(today).equals(date)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据传入格式的日期字符串获取毫秒数
     *
     * @param date
     * @param format
     * @return long
     */
    public static long parseTimeMillis(String date, String format) {
        // Returns 0 when date is empty or parsing fails, so 0 also stands for failure; an empty
        // format falls back to DATETIME_PATTERN, and each call builds its own formatter in the
        // default locale.
        long mills = 0;
        try {
            if (!StringUtils.isEmpty(date)) {
                if (TextUtils.isEmpty(format)) {
                    format = DATETIME_PATTERN;
                }
                SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
                Date parse = formatter.parse(date);

                mills = parse.getTime();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mills;
    }

    /**
     * 将毫秒数格式化成yyyy-MM-dd HH:mm:ss的格式
     */
    public static String formatFullDateTime(long timesmills) {
        // Only positive millis are formatted; 0 or a negative value gives an empty string.
        if (timesmills > 0) {
            SimpleDateFormat formatter = new SimpleDateFormat(DateUtils.DATETIME_PATTERN, Locale.getDefault());
            return formatter.format(new Date(timesmills));
        }

        return "";
    }


    /**
     * Returns a new default-zone Calendar the caller may change, as getDaysBetween does through
     * truncateToDay.
     */
    public static Calendar toCalendar(long timeMillis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeMillis);
        return cal;
    }

    /**
     * Compares calendar fields rather than elapsed time: the first of year, month, day, hour and
     * minute whose now-minus-then is positive names the unit. A time in December viewed the next
     * January gives 1年前, and a time within the current minute gives 刚刚.
     */
    public static String formatTimeAgo(Date date) {
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTime(date);

        int year = timeCalendar.get(Calendar.YEAR);
        int month = timeCalendar.get(Calendar.MONTH);
        int day = timeCalendar.get(Calendar.DATE);
        int hour = timeCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = timeCalendar.get(Calendar.MINUTE);

        Calendar nowCalendar = Calendar.getInstance();
        if (nowCalendar.get(Calendar.YEAR) - year > 0) {
            return nowCalendar.get(Calendar.YEAR) - year + "年前";
        } else if (nowCalendar.get(Calendar.MONTH) - month > 0) {
            return nowCalendar.get(Calendar.MONTH) - month + "月前";
        } else if (nowCalendar.get(Calendar.DATE) - day > 0) {
            return nowCalendar.get(Calendar.DATE) - day + "天前";
        } else if (nowCalendar.get(Calendar.HOUR_OF_DAY) - hour > 0) {
            return nowCalendar.get(Calendar.HOUR_OF_DAY) - hour + "小时前";
        } else if (nowCalendar.get(Calendar.MINUTE) - minute > 0) {
            return nowCalendar.get(Calendar.MINUTE) - minute + "分钟前";
        }
        return "刚刚";
    }

    /**
     * 将当前的的时间格式化成yyyy-MM-dd HH:mm:ss的格式
     */
    public static String getCurrentDateTime() {
        Date currentDate = new Date();
        return FULL_DATETIME_FORMATTER.format(currentDate);

    }

    /**
     * Tries yyyy-MM-dd HH:mm:ss first, then the English Date.toString() shape; returns null for
     * empty input or when both fail, logging only the second error.
     */
    public static Date parseDateTime(String datetime) {
        if (StringUtils.isNotEmpty(datetime)) {
            try {
                return FULL_DATETIME_FORMATTER.parse(datetime);
            } catch (ParseException e) {
                try {
                    return ENGLISH_DATE_FORMATTER.parse(datetime);
                } catch (ParseException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return null;
    }


    public static String formatCompact(Date date) {
        if (date != null) {
            return COMPACT_FORMATTER.format(date);
        }
        return "";
    }

    public static String formatDate(Date date) {
        if (date != null) {
            return DATE_FORMATTER.format(date);
        }
        return "";
    }

    public static String formatMonthDay(Date date) {
        if (date != null) {
            return MONTH_DAY_FORMATTER.format(date);
        }
        return "";
    }

    /**
     * yyyy-MM-dd
     *
     * @param date
     * @return
     */
    public static String formatDateShort(Date date) {
        if (date != null) {
            return DATE_FORMATTER.format(date);
        }
        return "";
    }

    /**
     * 计算给定日期时间距今多少天，跨年或跨月时返回31
     */
    public static int getDaysAgo(String fullDateTime) {
        // Returns -1 for empty or unparseable input. When now's year and month are both no greater
        // than the input's, the result is today's day of month minus the input's, floored at 0:
        // today the 10th and input the 3rd gives 7. Otherwise the result is 31.
        if (StringUtils.isNullOrEmpty(fullDateTime)) {
            return -1;
        }
        Date dateTime = DateUtils.parseFullDateTime(fullDateTime);
        if (dateTime == null) {
            return -1;
        }
        Calendar timeCalendar = Calendar.getInstance();
        timeCalendar.setTime(dateTime);
        int year = timeCalendar.get(Calendar.YEAR);
        int month = timeCalendar.get(Calendar.MONTH);
        int day = timeCalendar.get(Calendar.DATE);

        Calendar nowCalendar = Calendar.getInstance();
        if (nowCalendar.get(Calendar.YEAR) - year <= 0 && nowCalendar.get(Calendar.MONTH) - month <= 0) {
            int daysAgo = nowCalendar.get(Calendar.DATE) - day;
            if (daysAgo > 0) {
                daysAgo = nowCalendar.get(Calendar.DATE) - day;
            } else {
                daysAgo = 0;
            }
            return daysAgo;
        } else {
            return 31;
        }
    }

    /**
     * 计算某年某月有多少天
     */
    public static int getDaysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // Day 0 of a month rolls back to the last day of the month before, so month here is
        // 1-based: month 2 sets March's day 0 and yields February's length, 28 or 29. This works
        // because the default Calendar is lenient.
        calendar.set(year, month, 0);

        return calendar.get(Calendar.DATE);
    }


    /**
     * 相差的天数
     *
     * @param millisecond1
     * @param millisecond2
     * @return
     */
    public static int getDaysBetween(long millisecond1, long millisecond2) {
        // Truncates only the earlier timestamp to its local midnight, then divides the difference
        // by whole days, truncating toward zero. If millisecond1 is day 3 at 10:00 and
        // millisecond2 is day 1 at 15:00, the gap from day-1 midnight is 2 days 10 hours, giving
        // 2; swapped, the result is -2.
        if (millisecond1 > millisecond2) {
            millisecond2 = truncateToDay(DateUtils.toCalendar(millisecond2)).getTimeInMillis();
        } else {
            millisecond1 = truncateToDay(DateUtils.toCalendar(millisecond1)).getTimeInMillis();
        }

        long diff = millisecond1 - millisecond2;
        return (int) (diff / MILLIS_PER_DAY);
    }

    public static final long MILLIS_PER_DAY = 86400000L;

    /**
     * Changes the passed calendar in place and returns that same object, not a copy.
     */
    public static Calendar truncateToDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    public static String formatDuration(long millis) {
        if (millis == 0) {
            return "0秒";
        }

        // Integer division drops the fraction at each step: 3,725,000 ms gives 3725 s, 1 hour,
        // (3725 - 3600) / 60 = 2 minutes and 5 seconds, so 1时2分5秒; anything under a second, such
        // as 500 ms, gives 0秒.
        long second = millis / 1000;
        long hour = second / (60 * 60);
        long minute = (second - hour * 3600) / 60;
        second = (second - hour * 3600 - minute * 60);

        if (hour != 0) {
            return hour + "时" + minute + "分" + second + "秒";
        }

        if (minute != 0) {
            return minute + "分" + second + "秒";
        }

        return second + "秒";
    }

    /**
     * 获取两个时间格式(yyyy-MM-dd HH:mm:ss)时间之间相隔的分钟数
     */
    public static int getMinutesBetween(String date1, String date2) {
        int minutesBtw = 0;
        try {
            // Returns date2 minus date1 in whole minutes, truncated toward zero, so 10:00:00 to
            // 10:01:59 gives 1; a parse failure is logged and yields 0.
            Date d1 = FULL_DATETIME_FORMATTER.parse(date1);
            Date d2 = FULL_DATETIME_FORMATTER.parse(date2);
            long diff = d2.getTime() - d1.getTime();
            minutesBtw = (int) (diff / (60 * 1000));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return minutesBtw;
    }

    /**
     * 获取两个毫秒数之间相差的天数
     *
     * @return
     */
    public static int getDayDiff(long timeStamp1, long timeStamp2) {
        // Counts calendar-day boundaries in the default zone rather than 24-hour spans, so 23:59
        // and 00:01 of the next day differ by one; the result is positive when timeStamp1 falls on
        // the later day.
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(timeStamp1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(timeStamp2);

        int year1 = calendar1.get(Calendar.YEAR);
        int year2 = calendar2.get(Calendar.YEAR);

        int day1 = calendar1.get(Calendar.DAY_OF_YEAR);
        int day2 = calendar2.get(Calendar.DAY_OF_YEAR);

        if (year1 - year2 > 0) {
            // Across year boundaries the length (365 or 366) of each year from the earlier one up
            // to the later one is added. Day 1 of the next year against day 365 of a 365-day year
            // gives 1 - 365 + 365 = 1.
            return day1 - day2 + daysInYears(year2, year1);
        } else if (year1 - year2 < 0) {
            // Mirror case: day 365 of a 365-day year against day 1 of the next year gives 365 - 1
            // - 365 = -1.
            return day1 - day2 - daysInYears(year1, year2);
        }

        return day1 - day2;
    }

    /**
     * Adds the length of each year from fromYear up to but not including toYear, so a 365-day year
     * followed by a leap year gives 731 and an empty range gives 0. clear() resets the fields
     * before each set so nothing from the current time or the previous pass carries over.
     */
    private static int daysInYears(int fromYear, int toYear) {
        Calendar calendar = Calendar.getInstance();
        int days = 0;
        for (int year = fromYear; year < toYear; year++) {
            calendar.clear();
            calendar.set(year, Calendar.JANUARY, 1);
            days += calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        return days;
    }

    /**
     * 获取两个毫秒数之间相差的小时数
     *
     * @return
     */
    public static int getHourDiff(long timeStamp1, long timeStamp2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(timeStamp1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(timeStamp2);

        // Hour-of-day difference plus whole calendar days times 24: with timeStamp1 at 01:00 the
        // next day and timeStamp2 at 23:00, 1 - 23 + 1 × 24 = 2.
        int hour1 = calendar1.get(Calendar.HOUR_OF_DAY);
        int hour2 = calendar2.get(Calendar.HOUR_OF_DAY);

        return hour1 - hour2 + getDayDiff(timeStamp1, timeStamp2) * 24;
    }

    /**
     * 获取两个毫秒数之间相差的分钟数
     *
     * @return
     */
    public static int getMinuteDiff(long timeStamp1, long timeStamp2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(timeStamp1);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(timeStamp2);

        // Same scheme one level down: minute difference plus getHourDiff times 60, so 10:59
        // against 11:00 gives 59 - 0 + (-1) × 60 = -1.
        int minute1 = calendar1.get(Calendar.MINUTE);
        int minute2 = calendar2.get(Calendar.MINUTE);

        return minute1 - minute2 + getHourDiff(timeStamp1, timeStamp2) * 60;
    }


    /**
     * 获取过去的时间
     *
     * @param millisec 事情所发生时的秒
     * @return
     */
    public static String formatElapsed(long millisec) {
        long current = System.currentTimeMillis();

        // The argument is in seconds and becomes milliseconds here before whole elapsed days are
        // counted against the current clock.
        millisec = millisec * 1000;

        int days = (int) ((current - millisec) / MILLIS_PER_DAY);
        String timeAgo = "";
        int year = days;
        // Past 365 days the text becomes the year-field difference, then 年, then the day-of-year
        // difference, which can be negative; otherwise it is just the day count.
        if (year > 365) {
            Calendar currentCalendar = DateUtils.toCalendar(current);
            Calendar sentCalendar = DateUtils.toCalendar(millisec);
            year = currentCalendar.get(Calendar.YEAR) - sentCalendar.get(Calendar.YEAR);
            int day = currentCalendar.get(Calendar.DAY_OF_YEAR) - sentCalendar.get(Calendar.DAY_OF_YEAR);
            timeAgo = year + "年" + day;
        } else {
            timeAgo = String.valueOf(days);
        }

        return timeAgo;
    }


    public static String normalizeDateString(String datetime) {
        // parseDateTime returns Date, so the Date overload of formatFullDateTime is chosen even
        // for null, which yields an empty string; the result is always yyyy-MM-dd HH:mm:ss text or
        // empty.
        Date date = parseDateTime(datetime);
        return formatFullDateTime(date);
    }

    public static String formatFullDateTime(Date date) {
        if (date != null) {
            return FULL_DATETIME_FORMATTER.format(date);
        }
        return "";
    }

    public static String formatTime(Date date) {
        if (date != null) {
            return TIME_FORMATTER.format(date);
        }
        return "";
    }

    public static String formatMonthDayTime(Date date) {
        if (date != null) {
            return MONTH_DAY_TIME_FORMATTER.format(date);
        }
        return "";
    }

    /**
     * 得到dat是星期几
     *
     * @param dat
     * @return
     */
    public static String getChineseWeekday(Date dat) {
        String[] weekdays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        Calendar cal = Calendar.getInstance();
        cal.setTime(dat);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes the
        // array starting at 星期日.
        int index = cal.get(Calendar.DAY_OF_WEEK) - 1;
        if (index < 0) {
            index = 0;
        }

        return weekdays[index];
    }

    /**
     * Twelve digits with no separators: a four-digit year, then month, day, hour and minute, two
     * digits each.
     */
    private static final SimpleDateFormat COMPACT_FORMATTER = new SimpleDateFormat("yyyyMMddHHmm");
}
