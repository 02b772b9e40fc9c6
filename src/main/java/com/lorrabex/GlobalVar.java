/*
 * Shares one logger, one Gson instance and three date formats across the app through static
 * fields.
 */
package com.lorrabex;

import android.annotation.SuppressLint;

import builder.log.CommonLog;

import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class GlobalVar {
	public static CommonLog LOGGER = new CommonLog("Builder");
	public static Gson GSON = new Gson();
	
	/**
	 * The annotations silence lint about formats without an explicit locale, so the device default
	 * applies.
	 */
	@SuppressLint("SimpleDateFormat")
	public static DateFormat YMD_HM_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	@SuppressLint("SimpleDateFormat")
	public static DateFormat YMD_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	public static DateFormat YMD_HM_SS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
}
