/*
 * Static helpers that turn epoch milliseconds into display strings (mm:ss counters, relative
 * "ago/later" text, dates, weekday names) and parse or compare dates. Formatting and same-day
 * checks use the device's default time zone, and a new SimpleDateFormat is built on each call.
 */
package me.obnonia.rk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    /**
     * The L suffix makes the multiplication long; in int arithmetic 31,536,000,000 would exceed
     * the int range.
     */
    private static final long YEAR_OF_MILLISECONDS = 365L * 24 * 60 * 60 * 1000;
    private static final long MOUTH_OF_MILLISECONDS = -1702967296L;
    private static final long DAY_OF_MILLISECONDS = 86400000L;
    private static final long HOUR_OF_MILLISECONDS = 3600000L;
    private static final long MINUTES_OF_MILLISECONDS = 60000L;


    public static int getDayOfWeek(long timeInMillis) {
        Date date = new Date(timeInMillis);   //输入日期
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        return 7;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone; text that does not parse returns 0.
     */
    public static long dateToLong(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            Date date = sdf.parse(dateString);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    //00:00
    public static String timeParse(long millis) {
        // Rounds to whole seconds before splitting, so 65,400 ms becomes 65 s and prints "01:05".
        // Minutes are not capped at 59, so 3,600,000 ms gives "60:00".
        long minute = Math.round(millis / 1000F) / 60;//分钟
        long sec = Math.round(millis / 1000F) % 60;//换算成秒
        String formatted = minute < 10 ? "0" + minute + ":" : minute + ":";//秒
        if (sec < 10) {
            formatted += ("0" + sec);
        } else {
            formatted += sec;
        }
        return formatted;
    }

    /**
     * 距现在多长时间或多长时间后获取描述信息
     * 大于0：多长时间前
     * 小于0：多长时间后
     *
     * @param data
     * @return
     */
    public static String getRecentlyDate(long data) {
        // A positive difference means data is in the past. Within three days either way it returns
        // seconds, minutes, hours or days with 前 or 后; otherwise it returns an MM-dd date under a
        // year away, or a full yyyy-MM-dd date.
        long curTime = System.currentTimeMillis();
        //相差的时间
        long time = curTime - data;//带单位符号,毫秒
        if (time > 0 && time < 1000) //马上
        {
            return "刚刚";
        } else if (time > 1000 && time <= 3 * DAY_OF_MILLISECONDS) {
            time = time / 1000;//秒
            if (time < 60) {
                return time + "秒前";
            }
            time = time / 60;//分
            if (time < 60) {
                return time + "分钟前";
            }
            time = time / 60;//小时
            if (time < 24) {
                return time + "小时前";
            }
            time = time / 24;//天
            if (time <= 3) {
                return time + "天前";
            }
        } else if (time < 0 && time >= -3 * DAY_OF_MILLISECONDS) {
            // Negated so the future case uses the same positive unit steps.
            time = -time / 1000;//秒
            if (time < 60) {
                return time + "秒后";
            }
            time = time / 60;//分
            if (time < 60) {
                return time + "分钟后";
            }
            time = time / 60;//小时
            if (time < 24) {
                return time + "小时后";
            }
            time = time / 24;//天
            if (time <= 3) {
                return time + "天后";
            }
        } else if (Math.abs(time) < YEAR_OF_MILLISECONDS)//一年内
        {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd");

            return format.format(new Date(data));
        }
        {// 其他直接格式化为日期
            // Reached only when no branch above has returned, i.e. for times a year or more away.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            return formatter.format(new Date(data));
        }
    }

    // 获取简易日期
    public static String getSimple(long data) {

        SimpleDateFormat format = new SimpleDateFormat("yy-MM-dd");

        return format.format(new Date(data));
    }

    //获取与现在相差的天数
    public static String getStandardDate(long data) {

        // Returns whole days between now and data, ignoring direction and truncating, e.g. 36
        // hours gives "1".
        long time = System.currentTimeMillis() - data;

        try {
            time = Math.abs(time / 1000);
            long day = time / 60 / 60 / 24;
            return "" + day;
        } catch (Exception e) {

            e.printStackTrace();

        }

        return "";
    }

    //是否是同一天
    public static boolean isSameData(String time1, String time2) {
        try {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();

            //首先定义你的格式
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");

            Long temp = new Long(time1);
            Long temp2 = new Long(time2);

            String d1 = sdf.format(temp);
            String d2 = sdf2.format(temp2);

            Date date1 = sdf.parse(d1);
            Date date2 = sdf2.parse(d2);
            cal1.setTime(date1);
            cal2.setTime(date2);
            return isSameDay(cal1, cal2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 != null && cal2 != null) {
            // Compares era, year and day of year, so identical dates in different years differ;
            // either argument null gives false.
            return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                    cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                    cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
        } else {
            return false;
        }
    }

    public static String getTime(long times) {
        // Formats only minute and second of the timestamp's local time, dropping hours.
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
        return sdf.format(times);
    }

    public static String getDateToString(long milSecond) {
        SimpleDateFormat format = new SimpleDateFormat("HH");
        return format.format(milSecond);
    }

    public static String getDayToString(long milSecond) {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd");
        return format.format(milSecond);
    }

    public static String getWeek(long date) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(date));
        int year=c.get(Calendar.YEAR);
        int month= c.get(Calendar.MONTH);
        int day=c.get(Calendar.DAY_OF_MONTH);
        // Saturday is handled by the default branch.
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return "周日";
            case Calendar.MONDAY:
                return "周一";
            case Calendar.TUESDAY:
                return "周二";
            case Calendar.WEDNESDAY:
                return "周三";
            case Calendar.THURSDAY:
                return "周四";
            case Calendar.FRIDAY:
                return "周五";
            default:
                return "周六";
        }
    }
}
