/*
 * Formats dates, times, week ranges and durations as short display strings, mostly with Chinese
 * labels or Android string resources. Each method is static and stands alone; the week-range and
 * relative formatters read the current clock and the default locale and time zone, so results
 * depend on when and where they run.
 */
package com.privoza.client.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.privoza.client.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormatter {
	
	private static final String[] MONTH_NAMES = { "一月", "二月", "三月", "四月", "五月",
		"六月", "七月", "八月", "九月", "十月", "十一月", "十二月" };
	private static final String[] WEEK_DAY_NAMES = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

	public static CharSequence formatMonthDay(Context context, Date date) {
		if (date == null) {
			return null;
		}
		
		// Unpadded month and day: month 3, day 5 gives "3.5".
		return DateFormat.format("M.d", date);
	}
	
	public static CharSequence formatDate(Date date) {
		if (date == null) {
			return null;
		}
		
		return DateFormat.format("yyyy-MM-dd", date);
	}
	
	public static String getWeekRange() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		// Moves to the locale's first day of the current week, then one day later; where Sunday
		// comes first, the range runs Monday to the Sunday six days on.
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		c.add(Calendar.DAY_OF_MONTH, 1);
		
		// Calendar months are zero-based, hence the +1.
		String begin = String.format("%d月%d日", c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH));
		c.add(Calendar.DAY_OF_MONTH, 6);
		String end = String.format("%d月%d日", c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH));
		
		return "(" + begin + "-" + end + ")";
	}
	
	public static String getWeekDayName(int day) {
		if (day < 1 || day > 7) {
			throw new IllegalArgumentException();
		}
		
		// Day 1 is SUN, matching Calendar.SUNDAY = 1 through Calendar.SATURDAY = 7.
		return WEEK_DAY_NAMES[day - 1];
	}
	
	public static String formatDayRelative(Context context, Date date, boolean showMinutes) {
		// Without a context the date's toString text is returned.
		if (context == null) {
			return date.toString();
		}
		final long milliTime = date.getTime();
		if (DateUtils.isToday(milliTime)) {
			if (showMinutes) {
				return DateUtils.formatDateTime(context, milliTime, DateUtils.FORMAT_SHOW_TIME);
			}
			return "今天";
		}
		
		// A date from yesterday falls within today once 24 hours are added.
		if (DateUtils.isToday(milliTime + 24 * 60 * 60 * 1000)) {
			return "昨天";
		}
		
		return DateUtils.formatDateTime(context, milliTime, DateUtils.FORMAT_SHOW_DATE);
	}
	
	public static String formatDateRange(Date begin, Date end) {
		// Null input or a begin after the end gives null; equal dates are allowed.
		if (begin == null || end == null || begin.after(end)) {
			return null;
		}
		
		Calendar calendar = Calendar.getInstance();
		Date cur = calendar.getTime();
		calendar.setTime(begin);
		final int beginYear = calendar.get(Calendar.YEAR);
		calendar.setTime(end);
		final String format;
		// The end shows its year only when it falls in a later year than the begin; the begin
		// always shows its year.
		if (beginYear < calendar.get(Calendar.YEAR)) {
			format = "yyyy.MM.dd";
		} else {
			format = "MM.dd";
		}
		//回复原时间
		calendar.setTime(cur);
		return new StringBuilder()
				.append(DateFormat.format("yyyy.MM.dd", begin))
				.append('-')
				.append(DateFormat.format(format, end))
				.toString();
	}
	
	public static Date addDays(Date date, int days) {
		long oneDay = 24L * 60 * 60 * 1000;
		// Adds fixed 24-hour blocks, not calendar days, so across a daylight-saving change the
		// local clock time shifts by the offset.
		long time = date.getTime() + oneDay * days;
		return new Date(time);
	}

	public static String getLastWeekRange() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);
		// Going back seven days first applies the same week logic to the previous week.
		c.add(Calendar.DAY_OF_YEAR, -7);
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		c.add(Calendar.DAY_OF_MONTH, 1);

		String begin = String.format("%d月%d日", c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH));
		c.add(Calendar.DAY_OF_MONTH, 6);
		String end = String.format("%d月%d日", c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH));

		return "上周(" + begin + "-" + end + ")";
	}

    public static String formatRelativeTime(Context context, Date pastDate) {
        Date now = new Date();
        long diffMill = now.getTime() - pastDate.getTime();
        // Truncates toward zero: 59 seconds gives 0 and the just-now string, 90 minutes gives 1
        // hour, and 7 days or more gives a plain date.
        int diffMinutes = (int) (diffMill / (60L * 1000));
        if (diffMinutes == 0) {
            return context.getString(R.string.date_format_just_now);
        }

        if (diffMinutes < 60) {
            return context.getString(R.string.date_format_minutes_ago, diffMinutes);
        }

        int diffHours = diffMinutes / 60;
        if (diffHours < 24) {
            return context.getString(R.string.date_format_hours_ago, diffHours);
        }

        int diffDays = diffHours / 24;
        if (diffDays < 7) {
            return context.getString(R.string.date_format_days_ago, diffDays);
        }

        return DateUtils.formatDateTime(context, pastDate.getTime(), DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * 是否在当前时间的24小时内
     */
    public static boolean isWithinOneDay(Date date) {
        Date now = new Date();
        final long oneDay = 24 * 60 * 60 * 1000;
        long nowTime = now.getTime();
        long dateTime = date.getTime() + oneDay;
        // True for anything less than 24 hours old, and for any future date.
        return nowTime < dateTime;
    }

    public static boolean isSameDay(Date d1, Date d2) {
        TimeZone tz = TimeZone.getDefault();
        long t1 = d1.getTime() + tz.getOffset(d1.getTime());
        long t2 = d2.getTime() + tz.getOffset(d2.getTime());

        long oneDay = 24 * 60 * 60 * 1000;
        // Days are compared as local calendar day numbers in the default time zone.
        return (t1 / oneDay) == (t2 / oneDay);
    }

	public static String formatDuration(int durationMillis) {
		// 3,725,000 ms is 3725 s, shown as "1:02:05"; 65,000 ms has no hours and gives "01:05".
		int totalSeconds = durationMillis / 1000;
		int seconds = totalSeconds % 60;		// second
		int minutes = (totalSeconds / 60) % 60;	// minute
		int hours   = totalSeconds / 3600;		// hour
		StringBuilder builder = new StringBuilder();
		Formatter formatter = new Formatter(builder, Locale.getDefault());
		builder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
		} else {
			return formatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

    public static String formatSecondsShort(int seconds) {
        String result;
        // 45 gives 45", 120 gives 2', and 125 gives 2'5".
        if (seconds < 60) {
            result = seconds + "\"";
        } else {
            int minutes = seconds / 60;
            int extraSeconds = seconds % 60;
            if (extraSeconds == 0) {
                result = minutes + "'";
            } else {
                result = String.format("%d'%d\"", minutes, extraSeconds);
            }
        }
        return result;
    }
}
