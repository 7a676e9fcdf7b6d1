/*
 * Date and time helpers over Calendar and SimpleDateFormat in the default time zone and locale: an
 * age from a dash-separated birthday, duration strings from millis or seconds, current date and
 * timestamp strings, a one-second click throttle, and strict parsing of two date patterns.
 * parseMillis is the parser that isValidDate, toDateString and isToday all use. lastClickTime is
 * static, so every caller of isClickAllowed shares one throttle.
 */
package com.common.commontool.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class TimeUtil {


	public static int getAge(String birthDayTime) {

		// Anything but three dash-separated parts gives 0; non-numeric parts throw
		// NumberFormatException from parseInt.
		birthDayTime = birthDayTime.trim();
		String[] birthday = birthDayTime.split("-");
		if (birthday == null || birthday.length != 3) {
			return 0;
		}

		int age = 0;

		int year = Integer.parseInt(birthday[0]);
		int month = Integer.parseInt(birthday[1]);
		int day = Integer.parseInt(birthday[2]);
		Calendar cal = Calendar.getInstance();
		int yearNow = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so 1 is added to match the 1-based month in the text.
		int monthNow = cal.get(Calendar.MONTH) + 1;
		int dayNow = cal.get(Calendar.DAY_OF_MONTH);

		int yearMinus = yearNow - year;
		int monthMinus = monthNow - month;
		int dayMinus = dayNow - day;

		// The result is one more than the completed years once this year's birthday is reached: a
		// birth year 24 back gives 25 on or after its month and day and 24 before it, the birth
		// year itself gives 1 from the birthday on and 0 before, and future birthdays give 0.
		if (yearMinus < 0) {
			return age;
		} else if (yearMinus == 0) {
			if (monthMinus < 0) {
				return age;
			} else if (monthMinus == 0) {
				if (dayMinus < 0) {
					return age;
				} else if (dayMinus >= 0) {
					return 1;
				}
			} else if (monthMinus > 0) {
				return 1;
			}
		} else if (yearMinus > 0) {
			if (monthMinus < 0) {

			} else if (monthMinus == 0) {
				if (dayMinus < 0) {

				} else if (dayMinus >= 0) {
					age = yearMinus + 1;
					return age;
				}
			} else if (monthMinus > 0) {
				return yearMinus + 1;
			}
		}
		age = yearMinus;

		return age;
	}

	public static String formatMillis(long millis) {
		StringBuilder sb = new StringBuilder();

		long milli = millis;
		// Integer division splits the total, and hours appear only when nonzero: 3723000 ms gives
		// "01:02:03", and 125000 ms gives "02:05".
		long hou = milli / (1000 * 60 * 60);
		long min = milli % (1000 * 60 * 60) / (1000 * 60);
		long sec = milli % (1000 * 60) / 1000;

		String str = "";
		if (hou != 0) {
			sb = new StringBuilder();
			sb.append(str);
			sb.append(String.format("%02d", hou));
			sb.append(":");
			str = sb.toString();
		}

		if (min != 0) {
			sb = new StringBuilder();
			sb.append(str);
			sb.append(String.format("%02d", min));
			sb.append(":");
			str = sb.toString();
		} else {
			str += "00:";
		}
		if (sec != 0) {
			sb = new StringBuilder();
			sb.append(str);
			sb.append(String.format("%02d", sec));
			str = sb.toString();
		} else {
			str += "00";
		}
		return str;
	}

	public static String formatSeconds(long seconds) {
		StringBuilder sb = new StringBuilder();

		// Same layout as formatMillis but from seconds: 59 gives "00:59", and 3600 gives
		// "01:00:00".
		long hou = seconds / (60 * 60);
		long min = seconds % (60 * 60) / 60;
		long sec = seconds % 60;

		String str = "";
		if (hou != 0) {
			sb = new StringBuilder();
			sb.append(str);
			sb.append(String.format("%02d", hou));
			sb.append(":");
			str = sb.toString();
		}

		if (min != 0) {
			sb = new StringBuilder();
			sb.append(str);
			sb.append(String.format("%02d", min));
			sb.append(":");
			str = sb.toString();
		} else {
			str += "00:";
		}
		if (sec != 0) {
			sb = new StringBuilder();
			sb.append(str);
			sb.append(String.format("%02d", sec));
			str = sb.toString();
		} else {
			str += "00";
		}
		return str;
	}


	public static String formatSecondsFixed(long seconds) {
		StringBuilder sb = new StringBuilder();

		// Unlike formatSeconds, hours are always printed, so 59 gives "00:00:59"; hours above 99
		// print more than two digits.
		long hou = seconds / (60 * 60);
		long min = seconds % (60 * 60) / 60;
		long sec = seconds % 60;

		String str = "";
		if (hou != 0) {
			sb = new StringBuilder();
			sb.append(str);
			sb.append(String.format("%02d", hou));
			sb.append(":");
			str = sb.toString();
		} else {
			str += "00:";
		}

		if (min != 0) {
			sb = new StringBuilder();
			sb.append(str);
			sb.append(String.format("%02d", min));
			sb.append(":");
			str = sb.toString();
		} else {
			str += "00:";
		}
		if (sec != 0) {
			sb = new StringBuilder();
			sb.append(str);
			sb.append(String.format("%02d", sec));
			str = sb.toString();
		} else {
			str += "00";
		}
		return str;
	}

	public static String getCurrentDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

    @SuppressLint("SimpleDateFormat")
	public static String getCurrentDateTime(){
    	// Fixed-width digits around a dash, with no separators, in the default time zone.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
		Date curDate = new Date(System.currentTimeMillis()); 
		String str = formatter.format(curDate);
		return str;
    }

    public static String getVoiceDuration(int seconds) {
        StringBuffer s = new StringBuffer();
        // Values above 60 are capped, so 75 gives 60 followed by a double quote; smaller and
        // negative values pass through unchanged.
        if (seconds > 60) {
            seconds = 60;
        }
        s.append(seconds).append("\"");
        return s.toString();
    }

    private static long lastClickTime;

    /*
	 * 是否允许点击
	 */
    public static boolean isClickAllowed() {
        // Allowed only after more than 1000 ms since the previous call, and every call resets the
        // clock whether allowed or not; calls at 0, 800 and 1500 ms give true, false, false,
        // because the third is only 700 ms after the second.
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (1000 < timeD) {
            lastClickTime = System.currentTimeMillis();
            return true;
        }
        lastClickTime = System.currentTimeMillis();
        return false;
    }
	/**
	 * The date-time pattern must come first: DateFormat.parse(String) ignores trailing text, so
	 * the date-only pattern would read "… 10:00:00" as midnight of that day.
	 */
	private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

	/** Millis of a "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" text, or -1 when it is neither. */
	public static long parseMillis(String date) {
		if (date == null) {
			return -1;
		}
		for (String pattern : DATE_PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Strict parsing rejects out-of-range fields such as month 13 or day 32 instead of
			// rolling them into the next month.
			format.setLenient(false);
			try {
				return format.parse(date.trim()).getTime();
			} catch (java.text.ParseException e) {
				// try the next pattern
			}
		}
		return -1;
	}

	public static boolean isValidDate(String date) {
		return parseMillis(date) != -1;
	}

	/** The "yyyy-MM-dd" day of a date text, or the text itself when it is no date. */
	public static String toDateString(String date) {
		long millis = parseMillis(date);
		// A date-time text comes back as only its day, and unparseable text comes back unchanged,
		// so isToday then compares it raw with today's string.
		return millis == -1 ? date : new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
	}

	public static boolean isToday(String date) {
		return getCurrentDate().equals(toDateString(date));
	}

	public static boolean isThisYear(Date date) {
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		// Both years come from Calendar in the default time zone, so an instant near midnight on
		// New Year's Eve can fall in different years in different zones.
		return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
	}

	/** The current time as "yyyyMMddHHmmss", for file names. */
	public static String getTimeStamp() {
		// Fourteen fixed-width digits from year to second, so these strings sort by time when
		// compared as text.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
