/*
 * Gathers app-wide settings and codes as static fields: configuration strings, page sizes, a
 * storage folder, integer type codes for contacts, materials, trainings and meetings, request
 * codes, action strings and a date picker tag.
 */
package com.lorrabex;

import android.annotation.SuppressLint;

public class BuildConstants {
	public static String APP_ID = "YOUR_BMOB_APP_ID";
	public static String BAIDU_API_KEY = "YOUR_BAIDU_API_KEY";
	public static String BAIDU_SECRET_KEY = "YOUR_BAIDU_SECRET_KEY";
	
	public static final String AVATAR_PREFFIX = "http://file.bmob.cn/";
	
	/**
	 * Page sizes are not final, so a runtime change reaches every later reader.
	 */
	public static int SMALLER_PAGE_SIZE = 6;
	public static int NORMAL_PAGE_SIZE = 10;
	
	/**
	 * The annotation only silences lint about a hard-coded /sdcard path; the trailing slash lets a
	 * file name be appended directly.
	 */
	@SuppressLint("SdCardPath")
	public static final String MyAvatarDir = "/sdcard/BigBuilder/avatar/";
	
	/**
	 * Contact codes start at 0, while the material, training and meeting codes start at 1, so zero
	 * matches none of those.
	 */
	public static final int CONTACTS_TYPE_USER_INFO = 0;
	public static final int CONTACTS_TYPE_SINGLE_SELECT = 1;
	public static final int CONTACTS_TYPE_MULTI_SELECT = 2;
	
	public static final int MATERIAL_QUALITY_FILE = 1;
	public static final int MATERIAL_PROGRESS_FILE = 2;
	public static final int MATERIAL_ECONOMY_FILE = 3;
	public static final int MATERIAL_SECURITY_FILE = 4;
	public static final int MATERIAL_OTHER_FILE = 5;
	
	
	public static final int TRAINING_TYPE_SITE = 1;
	public static final int TRAINING_TYPE_COMPANY = 2;
	public static final int TRAINING_TYPE_DEPARTMENT = 3;
	public static final int TRAINING_TYPE_OTHER = 4;

	public static final int MEETING_TYPE_FIRST = 1;
	public static final int MEETING_TYPE_SUPERVISION = 2;
	public static final int MEETING_TYPE_SPECIAL_TOPIC = 3;
	public static final int MEETING_TYPE_INTERNAL = 4;
	public static final int MEETING_TYPE_OTHER = 5;
	
	public static final int REQUESTCODE_UPLOADAVATAR_CAMERA = 1;
	public static final int REQUESTCODE_UPLOADAVATAR_LOCATION = 2;
	public static final int REQUESTCODE_UPLOADAVATAR_CROP = 3;
	
	/**
	 * Shares the value 1 with REQUESTCODE_UPLOADAVATAR_CAMERA, so the number alone cannot tell
	 * them apart.
	 */
	public static final int REQUESTCODE_SUBMIT_TASK = 1;
	
	public final static String ACTION_IMAGE_CAPTURE = "action.image.capture.request";
	
	/**
	 * Actions match by exact string; only the daily dynamic and logout ones use the builder.
	 * prefix.
	 */
	public final static String ACTION_TASK_LIST_UPDATE = "task.list.update";
	public final static String ACTION_FLOW_LIST_UPDATE = "flow.list.update";	
	public final static String ACTION_PROCESS_LIST_UPDATE = "process.list.update";
	public final static String ACTION_ORDER_LIST_UPDATE = "order.list.update";
	public final static String ACTION_DAILY_DYNAMIC_UPDATE = "builder.daily.dynamic.update";
	public final static String ACTION_DAILY_AUDIT_LIST_UPDATE = "daily.audit.list.update";
	public final static String ACTION_REPORT_LIST_UPDATE = "report.list.update";
	public final static String ACTION_SELECT_USER_FINISH = "select.user.finish";
	public final static String ACTION_LOGOUT = "builder.account.logout";
	
	public static final String DATEPICKER_TAG = "DatePickerTag";

}
