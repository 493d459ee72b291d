/*
 * Converts between epoch times and text. It parses with SimpleDateFormat patterns, formats in the
 * default zone or in GMT, and offers its own single-letter formatter that can also hand out
 * rolling sequence numbers. Inputs may be seconds or milliseconds; each formatter decides which by
 * comparing the value with a threshold and multiplies seconds by 1000. The sequence counter is
 * static, shared by all callers and guarded by the class lock.
 */
package com.mivenex.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateTime {
	/**
	 * Next value for the 'q' token, cycling from 1 to 999999999.
	 */
	static public long gsDateTimeSequence = 1;
	static public int gsTreeValDateTimeVal = 1;

	/**
	 * 时区
	 *
	 * @return
	 */
	static public int timezone() {
		// Raw offset from UTC in seconds, without daylight saving.
		return TimeZone.getDefault().getRawOffset() / 1000;
	}

	/**
	 * 根据模板解析时间字符串
	 *
	 * @return 返回秒数，解析失败返回0
	 */
	static public long parser(String datetime, String pattern) {
		SimpleDateFormat sdf = null;
		sdf = new SimpleDateFormat(pattern);
		try {
			// The result is in seconds; a parse failure returns 0.
			return sdf.parse(datetime).getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 将时间转换为时间字符串
	 *
	 * @param time
	 * @param pattern
	 * @return
	 */
	public static String fomatDate(long time, String pattern) {
		// Values below 1e11 are taken as seconds and scaled to milliseconds.
		if (time < 100000000000l)
			time *= 1000;

		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		return dateFormat.format(new Date(time));
	}

	/**
	 * GMT 时间格式
	 *
	 * @param time
	 * @param pattern
	 * @return
	 */
	public static String fomatGmtDate(long time, String pattern) {
		if (time < 100000000000l)
			time *= 1000;

		// The formatter uses the GMT zone regardless of the default zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		return dateFormat.format(new Date(time));
	}

	/**
	 * 估算过期时间
	 *
	 * @param time
	 * @param pattern
	 * @return
	 */
	public static String fomatExpire(String time, String pattern) {
		// A 10-digit string is taken as seconds and padded to milliseconds, and 13 digits as
		// milliseconds. Any other length returns the fixed no-expiry text without parsing.
		if (time.length() == 10) {
			time += "000";
		} else if (time.length() == 13) {

		} else {
			return "永不过期";
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
		return dateFormat.format(new Date(Long.parseLong(time)));
	}

	public static String getCurDateTime() {
		// Today's date in GMT as yyyyMMdd, which can differ from the local date near midnight.
		return fomatGmtDate(System.currentTimeMillis(), "yyyyMMdd");
	}

	/**
	 * 根据目标串格式化处理时间
	 *
	 * @param pattern
	 * @return
	 */
	static public String format(String time, String pattern, int tzone) {
		// Any exception, including a non-numeric string, yields an empty string.
		try {
			return format(Long.parseLong(time), pattern, tzone);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 根据目标串格式化处理时间
	 *
	 * @param pattern
	 * @return
	 */
	static public String format(long time, String pattern, int tzone) {
		char[] pats = pattern.toCharArray();
		int llen = pattern.length();
		System.currentTimeMillis();
		if (llen == 0)
			return "";
		// Values under 999999999 print as "----"; values under 9999999999 are seconds and are
		// scaled to milliseconds.
		if (time < 999999999)
			return "----";
		if (time < 9999999999L)
			time *= 1000;

		Date date = new Date();
		// A tzone of -1 takes getTimezoneOffset() minutes times 60. tzone is then added straight
		// onto the millisecond time before the Calendar, in the default zone, splits it into
		// fields.
		if (tzone == -1) {
			tzone = date.getTimezoneOffset() * 60;
		}
		time += tzone;
		date.setTime(time);

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		String str = "";
		// Each letter becomes a zero-padded field: d day, m month, y year minus 2000, h or H
		// 24-hour hour, i minute, s second, u milliseconds, Y four-digit year; any other character
		// is copied as is.
		for (int i = 0; i < llen; i++) {
			switch (pats[i]) {
			case 'd':
				str += String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH));
				break;
			case 'm':
				str += String.format("%02d", calendar.get(Calendar.MONTH) + 1);
				break;
			case 'y':
				str += String.format("%02d", calendar.get(Calendar.YEAR) - 2000);
				break;
			case 'h':
			case 'H':
				str += String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
				break;
			case 'i':
				str += String.format("%02d", calendar.get(Calendar.MINUTE));
				break;
			case 's':
				str += String.format("%02d", calendar.get(Calendar.SECOND));
				break;
			case 'u':
				str += String.format("%03d", calendar.get(Calendar.MILLISECOND));
				break;
			case 'Y':
				str += String.format("%04d", calendar.get(Calendar.YEAR));
				break;
			case 'q':
				// q后跟1-9的数字，输出对应位数的循环序列号
				if (pats[i + 1] >= '1' && pats[i + 1] <= '9') {
					int len = (int) (pats[i + 1] - '0');
					String strs;
					synchronized (DateTime.class) {
						strs = String.format("%09d", gsDateTimeSequence++);
						if (gsDateTimeSequence > 999999999L)
							gsDateTimeSequence = 1;
					}
					int start = 9 - len;
					str += strs.substring(start);
					i++;
				}
				break;
			default:
				str += pats[i];
				break;
			}
		}
		return str;
	}

	/**
	 * 生成当前的时间
	 *
	 * @param pattern
	 * @return
	 */
	static public String format(String pattern) {
		// Current time with no zone shift.
		return format(System.currentTimeMillis(), pattern, 0);
	}
}
