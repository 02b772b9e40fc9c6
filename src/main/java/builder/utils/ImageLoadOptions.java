/*
 * Lazily builds one shared set of image display options: memory and disk caching, EXIF
 * orientation, and the default avatar for empty or failed loads.
 */
package builder.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.solsalio.kl.R;

/**
 * Universal Image Loader 的显示选项，各界面显示图片（头像、照片）共用
 */
public class ImageLoadOptions {
	private static DisplayImageOptions options;

	public static DisplayImageOptions getOptions() {
		// Built on the first call and reused by every later caller.
		if (options == null) {
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.showImageForEmptyUri(R.drawable.default_avatar)
					.showImageOnFail(R.drawable.default_avatar)
					.build();
		}
		return options;
	}
}
