package builder.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Universal Image Loader 的显示选项，各界面显示图片（头像、照片）共用
 */
public class ImageLoadOptions {
	private static DisplayImageOptions options;

	public static DisplayImageOptions getOptions() {
		if (options == null) {
			options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.considerExifParams(true)
					.build();
		}
		return options;
	}
}
