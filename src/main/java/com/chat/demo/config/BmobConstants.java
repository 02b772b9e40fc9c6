/*
 * Holds the folder on external storage where taken photos are saved.
 */
package com.chat.demo.config;

import android.os.Environment;

public class BmobConstants {
	/**
	 * 拍照图片的存放目录
	 */
	public static String BMOB_PICTURE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BigBuilder/picture/";
}
