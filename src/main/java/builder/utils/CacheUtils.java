/*
 * Both methods open the same private preferences file, BuilderCache, so a value saved under a key
 * is read back under that same key.
 */
package builder.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 草稿文字保存在 SharedPreferences 中，下次打开界面时恢复
 */
public class CacheUtils {
	private static final String CACHE_NAME = "BuilderCache";

	public static void saveStringValue(Context context, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
		// commit writes to storage synchronously before returning.
		sp.edit().putString(key, value).commit();
	}

	/**
	 * 没有保存过时返回 ""
	 */
	public static String getStringValue(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, "");
	}
}
