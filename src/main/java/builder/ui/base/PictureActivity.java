/*
 * Base screen that gathers pictures into a PictureLayout from the gallery or camera and uploads
 * them in a batch. A broadcast of the capture action starts the camera, and onActivityResult hands
 * the chosen or captured paths to layout_picture, which subclasses must assign. uploadFiles sends
 * local paths through BmobProFile, then saveFilesRecord stores one Files row per uploaded file
 * under a shared guid, findInsertedFiles reads those rows back, and picutureUploadComplete passes
 * them to the subclass. Progress and errors travel as messages to UploadHandler, which updates or
 * closes the shared progress dialog on the UI thread.
 */
package builder.ui.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import buider.bean.project.Files;

import builder.view.PictureLayout;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;

import com.bmob.BmobProFile;
import com.bmob.btp.callback.UploadBatchListener;
import com.lorrabex.BuildConstants;
import com.lorrabex.bean.User;
import com.chat.demo.config.BmobConstants;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import pic.choose.imageloader.MyAdapter;

/**
 * 
 * 封装文件上传的功能
 * 
 */
public abstract class PictureActivity extends BaseActivity {
	protected PictureLayout layout_picture;
	protected ProgressDialog mProgressDialog;

	private static final int MESSAGE_DISPLAY_PROGRESS = 0;
	private static final int MESSAGE_UPLOAD_DONE = 1;
	private static final int MESSAGE_UPLOAD_ERROR = 2;
	private static final int MESSAGE_UPLOAD_CANCEL = 3;
	/**
	 * Set when the user cancels the progress dialog; it suppresses further progress text and the
	 * saving of records, but nothing here stops the batch upload itself.
	 */
	private boolean canceled = false;
	private ImageCaptureRequestReceiver mImageCaptureRequestReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);

		mProgressDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				canceled = true;
			}
		});

		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		mImageCaptureRequestReceiver = new ImageCaptureRequestReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BuildConstants.ACTION_IMAGE_CAPTURE);
		registerReceiver(mImageCaptureRequestReceiver, intentFilter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mImageCaptureRequestReceiver);
	}

	/**
	 * 启动拍照请求
	 * 
	 */
	public class ImageCaptureRequestReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			takePhoto();
		}
	}

	/**
	 * Called with the stored Files rows, now carrying their server ids; the progress dialog stays
	 * open until the subclass calls pictureUploadDone.
	 */
	public abstract void picutureUploadComplete(List<Files> files);

	@SuppressWarnings("incomplete-switch")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or capture changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PictureLayout.REQUEST_CODE_SELECT_PICTURE:
				layout_picture.addImageFromGallery(MyAdapter.mSelectedImage);
				break;
			// 2 is the request code takePhoto uses; the file name is read back from preferences
			// rather than a field, so it is still available if the activity was recreated while
			// the camera was open.
			case 2:
				SharedPreferences mySharedPreferences = getSharedPreferences("BigBuilder", Activity.MODE_PRIVATE);
				String fileName = mySharedPreferences.getString("fileName", "");
				File dir = new File(BmobConstants.BMOB_PICTURE_PATH);
				File file = new File(dir, fileName);
				layout_picture.addPhoto(file.getAbsolutePath());
				break;
			}
		}
	}

	/**
	 * Only a finished batch that was not cancelled leads to saving records; errors are still
	 * reported even after a cancel.
	 */
	UploadBatchListener uploadListener = new UploadBatchListener() {

		@Override
		public void onError(int arg0, String arg1) {
			sendMessage(MESSAGE_UPLOAD_ERROR, null);
		}

		@Override
		public void onProgress(int curIndex, int curPercent, int total, int totalPercent) {
			if (!canceled)
				sendMessage(MESSAGE_DISPLAY_PROGRESS, "正在上传第" + curIndex + "个文件 " + curPercent + "%");
		}

		@Override
		public void onSuccess(boolean isFinish, String[] fileNames, String[] urls, BmobFile[] files) {
			if (isFinish && !canceled) {
				sendMessage(MESSAGE_DISPLAY_PROGRESS, "文件上传完毕");
				saveFilesRecord(files, urls);
			}
		}
	};

	protected void uploadFiles() {
		mProgressDialog.setMessage("开始上传文件");
		mProgressDialog.show();
		canceled = false;
		ArrayList<String> originalFiles = layout_picture.getPictures();
		ArrayList<String> uploadFiles = new ArrayList<String>();
		ArrayList<String> noUploadFiles = new ArrayList<String>();

		// Paths already on the web are set aside; only local paths go into the upload array.
		for (int i = 0; i < originalFiles.size() - 1; i++) {
			if (originalFiles.get(i).startsWith("http://")) {
				noUploadFiles.add(originalFiles.get(i));
			} else {
				uploadFiles.add(originalFiles.get(i));
			}
		}

		int totalFileCount = uploadFiles.size();
		String[] files = new String[totalFileCount];

		for (int i = 0; i < totalFileCount; i++) {
			files[i] = uploadFiles.get(i);
		}
		BmobProFile.getInstance(getApplicationContext()).uploadBatch(files, uploadListener);
	}

	/**
	 * 保存文件记录
	 * 
	 */
	private void saveFilesRecord(BmobFile[] bmobFiles, String[] urls) {
		// All rows of one batch share a fresh guid, so findInsertedFiles can fetch exactly these
		// rows back with their server-assigned ids; each row is tied to the current user by
		// objectId only.
		int size = bmobFiles.length;
		ArrayList<BmobObject> files = new ArrayList<BmobObject>();
		ArrayList<Files> fileRecords = new ArrayList<Files>();
		final String guid = UUID.randomUUID().toString();
		for (int i = 0; i < size; i++) {
			final BmobFile bmobFile = bmobFiles[i];

			Files file = new Files();
			file.name = bmobFile.getFilename();
			file.url = bmobFile.getUrl();
			file.guid = guid;
			User u = new User();

			u.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
			file.user = u;

			files.add(file);
			fileRecords.add(file);

		}

		// A failed insert reports an error and stops there, so picutureUploadComplete is never
		// called for this batch.
		new BmobObject().insertBatch(this, files, new SaveListener() {

			@Override
			public void onSuccess() {
				findInsertedFiles(guid);
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				sendMessage(MESSAGE_UPLOAD_ERROR, null);
			}

		});
	}

	private void findInsertedFiles(String guid) {
		BmobQuery<Files> queryFiles = new BmobQuery<Files>();
		queryFiles.addWhereEqualTo("guid", guid);
		queryFiles.findObjects(this, new FindListener<Files>() {

			@Override
			public void onSuccess(List<Files> files) {
				picutureUploadComplete(files);
			}

			@Override
			public void onError(int arg0, String arg1) {
				sendMessage(MESSAGE_UPLOAD_ERROR, null);
			}
		});
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed activity alive; the
	 * message kind travels in arg1 and the text, if any, in obj.
	 */
	static class UploadHandler extends Handler {
		private WeakReference<PictureActivity> mOuter;

		public UploadHandler(PictureActivity activity) {
			mOuter = new WeakReference<PictureActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PictureActivity outer = mOuter.get();
			if (outer != null) {
				if (outer.mProgressDialog == null)
					return;
				switch (msg.arg1) {
				case MESSAGE_DISPLAY_PROGRESS:
					outer.mProgressDialog.setMessage((String) msg.obj);
					break;
				case MESSAGE_UPLOAD_DONE:
					outer.mProgressDialog.dismiss();
					break;
				case MESSAGE_UPLOAD_ERROR:
					outer.ShowToast("文件上传发生错误");
					outer.mProgressDialog.dismiss();
					break;
				case MESSAGE_UPLOAD_CANCEL:
					outer.ShowToast("文件上传已经被取消");
					outer.mProgressDialog.dismiss();
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Created while the activity object is built, so it is bound to the main thread's looper and
	 * upload callbacks from any thread end up on the UI thread.
	 */
	private UploadHandler handler = new UploadHandler(this);

	/**
	 * The only sender of MESSAGE_UPLOAD_DONE; subclasses call it to close the progress dialog once
	 * they have handled the uploaded files.
	 */
	protected void pictureUploadDone() {
		Message message = handler.obtainMessage();
		message.arg1 = MESSAGE_UPLOAD_DONE;
		handler.sendMessage(message);
	}

	private void sendMessage(int type, Object strMsg) {
		Message message = handler.obtainMessage();
		message.arg1 = type;
		message.obj = strMsg;
		handler.sendMessage(message);
	}

	/**
	 * 拍照
	 * 
	 */
	private void takePhoto() {
		Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		openCameraIntent.putExtra("orientation", 0);
		File dir = new File(BmobConstants.BMOB_PICTURE_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// 原图
		SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		// The name is the capture time to the second, twelve digits plus .jpg, so two captures in
		// the same second would target the same file.
		String fileName = formatter.format(curDate) + ".jpg";

		// commit writes synchronously, so the name is stored before the camera starts.
		SharedPreferences mySharedPreferences = getSharedPreferences("BigBuilder", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("fileName", fileName);
		editor.commit();

		File file = new File(dir, fileName);
		Uri imageUri = Uri.fromFile(file);
		openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(openCameraIntent, 2);
	}

}
