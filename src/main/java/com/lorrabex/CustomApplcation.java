/*
 * Application object that keeps itself in a static field, starts Bmob with the app id, configures
 * the global image loader with the shared display options, and holds an in-memory contact list for
 * the life of the process.
 */
package com.lorrabex;

import android.app.Application;

import builder.utils.ImageLoadOptions;

import cn.bmob.v3.Bmob;

import com.lorrabex.bean.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动时初始化 Bmob 和 Universal Image Loader，并缓存通讯录
 */
public class CustomApplcation extends Application {
	private static CustomApplcation mInstance;
	private List<User> mContactList = new ArrayList<User>();

	public static CustomApplcation getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so getInstance works for anything running after onCreate; before that it
		// returns null.
		mInstance = this;
		Bmob.initialize(this, BuildConstants.APP_ID);
		initImageLoader();
	}

	private void initImageLoader() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(ImageLoadOptions.getOptions())
				.build();
		// The loader must be initialised before any displayImage call, such as those in the
		// adapters.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 通讯录缓存，从未查询过时为空列表
	 */
	public List<User> getContactList() {
		return mContactList;
	}

	public void setContactList(List<User> contactList) {
		// Keeps the given list itself, not a copy.
		mContactList = contactList;
	}
}
