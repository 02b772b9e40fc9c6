/*
 * Opens a local file in another app by looking up a MIME type from its extension and sending an
 * ACTION_VIEW intent for a file Uri.
 */
package builder.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * 用系统中能处理该类型的应用打开文件
 */
public class FilesOpen {
	/**
	 * 按扩展名取 MIME 类型，以 ACTION_VIEW 打开文件。context 可以是 Application，所以新开任务栈。
	 * 
	 * @param context
	 * @param filePath
	 *            文件绝对路径
	 */
	public static void open(Context context, String filePath) {
		// The full path goes to getFileExt, so "/sdcard/report.PDF" is looked up as "pdf".
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.getFileExt(filePath));
		// An unknown or missing extension falls back to the wildcard type, so the intent still
		// carries a type.
		if (type == null)
			type = "*/*";

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), type);
		context.startActivity(intent);
	}
}
