/*
 * Every string-to-Date path goes through parse, which turns a ParseException into null, and every
 * output is written with a fresh SimpleDateFormat. The day arithmetic parses a yyyy-MM-dd string,
 * shifts it with Calendar and formats it back. The Chinese formatters read a BmobDate's string as
 * yyyy-MM-dd HH:mm:ss.
 */
package builder.utils;

import android.annotation.SuppressLint;

import cn.bmob.v3.datatype.BmobDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期字符串的转换与比较。每次调用都新建 SimpleDateFormat，因为它不是线程安全的。
 */
@SuppressLint("SimpleDateFormat")
public class DateUtils {
	private static final String YMD = "yyyy-MM-dd";
	private static final String YMD_HM = "yyyy-MM-dd HH:mm";
	private static final String YMD_HMS = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 今天的日期，格式 yyyy-MM-dd
	 */
	public static String getDateOfToday() {
		return new SimpleDateFormat(YMD).format(new Date());
	}

	/**
	 * 比较两个 yyyy-MM-dd 日期
	 * 
	 * @return 前者较晚时大于0，相同为0，较早时小于0
	 */
	public static int compareDate(String date1, String date2) {
		// SimpleDateFormat.parse stops after the pattern, so any trailing time is ignored and only
		// the day is compared.
		return YmdStrToDate(date1).compareTo(YmdStrToDate(date2));
	}

	/**
	 * yyyy-MM-dd 转为 Date，无法解析时返回 null
	 */
	public static Date YmdStrToDate(String date) {
		return parse(YMD, date);
	}

	/**
	 * yyyy-MM-dd HH:mm 转为 Date。带秒的字符串（yyyy-MM-dd HH:mm:ss）连秒一起解析。
	 */
	public static Date YmdHmStrToDate(String date) {
		// The seconds pattern is tried first, because the minutes pattern would also accept a
		// string with seconds, reading only its prefix and dropping them.
		Date dt = parse(YMD_HMS, date);
		if (dt == null)
			dt = parse(YMD_HM, date);
		return dt;
	}

	/**
	 * yyyy-MM-dd HH:mm:ss 转为 Date，无法解析时返回 null
	 */
	public static Date YmdHmsStrToDate(String date) {
		return parse(YMD_HMS, date);
	}

	/**
	 * 去掉时分秒："yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd HH:mm" → "yyyy-MM-dd"
	 */
	public static String removeHms(String date) {
		// Splits at the first space; a string without a space is returned unchanged.
		int index = date.indexOf(' ');
		if (index < 0)
			return date;
		return date.substring(0, index);
	}

	/**
	 * 去掉秒："yyyy-MM-dd HH:mm:ss" → "yyyy-MM-dd HH:mm"
	 */
	public static String removeSecond(String date) {
		int index = date.lastIndexOf(':');
		// Cuts at the last colon only when it differs from the first, so "HH:mm" with a single
		// colon is kept and "HH:mm:ss" loses ":ss".
		if (index > date.indexOf(':'))
			return date.substring(0, index);
		return date;
	}

	/**
	 * 前一天，格式 yyyy-MM-dd
	 */
	public static String getSpecifiedDayBefore(String date) {
		return addDays(date, -1);
	}

	/**
	 * 后一天，格式 yyyy-MM-dd
	 */
	public static String getSpecifiedDayAfter(String date) {
		return addDays(date, 1);
	}

	/**
	 * 中文日期，如 2015年3月7日
	 */
	public static String toChineseFormat(BmobDate date) {
		// The single-letter M and d drop leading zeros in the output.
		return new SimpleDateFormat("yyyy年M月d日").format(YmdHmsStrToDate(date.getDate()));
	}

	/**
	 * 中文月日，如 3月7日
	 */
	public static String toChineseMdFormat(BmobDate date) {
		return new SimpleDateFormat("M月d日").format(YmdHmsStrToDate(date.getDate()));
	}

	private static String addDays(String date, int days) {
		Calendar c = Calendar.getInstance();
		// Calendar.add rolls across month and year ends, so adding 1 to a month's last day gives
		// the 1st of the next month.
		c.setTime(YmdStrToDate(date));
		c.add(Calendar.DATE, days);
		return new SimpleDateFormat(YMD).format(c.getTime());
	}

	private static Date parse(String pattern, String date) {
		try {
			// parse accepts a valid prefix and, being lenient by default, rolls out-of-range
			// fields such as month 13 into the next year; only an unparsable start gives null.
			return new SimpleDateFormat(pattern).parse(date);
		} catch (ParseException e) {
			return null;
		}
	}
}
