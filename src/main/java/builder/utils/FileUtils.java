/*
 * File helpers: recursive deletion of a file or folder tree, and the lowercase extension after the
 * last dot of a name.
 */
package builder.utils;

import java.io.File;

public class FileUtils {
	/**
	 * 删除文件；是文件夹时连同其中的内容一起删除
	 * 
	 * @param file
	 */
	public static void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteFile(child);
				}
			}
		}
		file.delete();
	}

	/**
	 * 取文件扩展名（不含点，小写）；没有扩展名时返回 ""
	 * 
	 * @param fileName
	 */
	public static String getFileExt(String fileName) {
		int index = fileName.lastIndexOf('.');
		if (index < 0)
			return "";
		// For "photo.tar.JPG" the last dot gives "jpg"; a name ending in a dot gives "".
		return fileName.substring(index + 1).toLowerCase();
	}
}
