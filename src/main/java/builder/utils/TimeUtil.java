/*
 * Formats a timestamp in seconds as a chat time label, measured against the current day on the
 * device's calendar and time zone.
 */
package builder.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class TimeUtil {
	/**
	 * 聊天式的时间标签：今天 "今天 HH:mm"，昨天 "昨天 HH:mm"，今年内 "M月d日 HH:mm"，更早 "yyyy-MM-dd HH:mm"
	 * 
	 * @param timesamp
	 *            秒数
	 */
	public static String getChatTime(long timesamp) {
		// Date expects milliseconds, so seconds are multiplied by 1000: 1500000000 becomes
		// 1500000000000.
		Date date = new Date(timesamp * 1000);
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar today = Calendar.getInstance();
		String hm = new SimpleDateFormat("HH:mm").format(date);

		// A different year always gets the full date, so the day difference below only compares
		// days within the same year.
		if (then.get(Calendar.YEAR) != today.get(Calendar.YEAR))
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);

		int days = today.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
		if (days == 0)
			return "今天 " + hm;
		if (days == 1)
			return "昨天 " + hm;
		return new SimpleDateFormat("M月d日 HH:mm").format(date);
	}
}
