/*
 * Queries the media store once in onCreate and hands the paths to MyAdapter, which records picks
 * in its static list. The confirm button returns no intent data, so the caller reads the selection
 * from that list instead.
 */
package pic.choose.imageloader;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;

import builder.ui.base.BaseActivity;

import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 从手机存储中的图片里多选。勾选的绝对路径放在 MyAdapter.mSelectedImage，点确定后返回 RESULT_OK。
 */
public class PictureMultiChooseActivity extends BaseActivity {
	private GridView gv_picture;
	private ImageButton ibtn_confirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picture_multi_choose);
		setTitle("选择图片");

		gv_picture = (GridView) findViewById(R.id.gv_picture);
		// The empty view shows when the query finds no images or returns no cursor.
		gv_picture.setEmptyView(findViewById(R.id.tv_picture_none));
		gv_picture.setAdapter(new MyAdapter(this, queryImages()));

		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		ibtn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving by the back key skips this, so the result stays RESULT_CANCELED while
				// the selection list may still hold picks.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	/**
	 * 手机存储中所有图片的绝对路径，最新的在前
	 */
	private List<String> queryImages() {
		List<String> images = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor gives an empty list and an empty grid.
		if (cursor == null)
			return images;
		while (cursor.moveToNext()) {
			// Column 0 is DATA, the only column requested: the image's absolute path.
			images.add(cursor.getString(0));
		}
		cursor.close();
		return images;
	}
}
