// Stand-in for the Bmob file SDK's UploadBatchListener: progress and the answer of BmobProFile.uploadBatch.
package com.bmob.btp.callback;

import cn.bmob.v3.datatype.BmobFile;

public abstract class UploadBatchListener {
	public abstract void onSuccess(boolean isFinish, String[] fileNames, String[] urls, BmobFile[] files);

	public abstract void onProgress(int curIndex, int curPercent, int total, int totalPercent);

	public abstract void onError(int code, String msg);
}
