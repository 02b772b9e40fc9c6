/*
 * Creates an AlertDialog builder with only its cancelability set; the caller adds the title and
 * items and calls show().
 */
package builder.utils;

import android.app.AlertDialog;
import android.content.Context;

public class DialogUtils {
	/**
	 * 取得对话框的 Builder，调用者再设置列表项并 show()
	 * 
	 * @param context
	 * @param cancelable
	 *            能否用返回键或点击外部取消
	 */
	public static AlertDialog.Builder getAlertDialog(Context context, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(cancelable);
		return builder;
	}
}
