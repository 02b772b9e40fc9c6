/*
 * Image loading callbacks that act only on success, storing the loaded address as the target
 * view's tag; start, failure and cancel do nothing.
 */
package com.lorrabex;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * 图片加载完成后把地址记在 View 的 tag 上，列表据此判断同一头像不必重新加载
 */
public class MyImageLoadingListener implements ImageLoadingListener {

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// A null view is skipped; after a failure the tag keeps whatever it held before.
		if (view != null)
			view.setTag(imageUri);
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}
}
