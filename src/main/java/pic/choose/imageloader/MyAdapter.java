/*
 * Grid adapter over image file paths that shows each picture through the image loader and lets a
 * tap toggle it in the static selection list read by the picker's caller. The check state is taken
 * from that list on every bind, so a recycled cell always shows the state of its current image.
 */
package pic.choose.imageloader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import builder.utils.ImageLoadOptions;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.solsalio.kl.R;

import java.util.LinkedList;
import java.util.List;

/**
 * 相册图片的网格，点击一张图片勾选或取消勾选
 */
public class MyAdapter extends BaseAdapter {
	/**
	 * 用户勾选的图片的绝对路径，按勾选顺序。调用者打开相册前清空，返回后读取。
	 */
	public static List<String> mSelectedImage = new LinkedList<String>();

	private LayoutInflater mInflater;
	private List<String> mImages;

	public MyAdapter(Context context, List<String> images) {
		mInflater = LayoutInflater.from(context);
		mImages = images;
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public Object getItem(int position) {
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up once per inflated cell and kept in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_picture_multi_choose, parent, false);
			holder = new ViewHolder();
			holder.iv_picture = (ImageView) convertView.findViewById(R.id.iv_picture);
			holder.cb_picture = (CheckBox) convertView.findViewById(R.id.cb_picture);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final String path = mImages.get(position);
		// Plain paths are wrapped in the file scheme the loader needs for local images.
		ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), holder.iv_picture,
				ImageLoadOptions.getOptions());
		// contains walks the linked list, so the cost grows with the number of picks.
		holder.cb_picture.setChecked(mSelectedImage.contains(path));

		final CheckBox cb = holder.cb_picture;
		// 每次绑定都重设，回收的格子总是对应它现在显示的图片
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A path is never added twice, because a tap on a picked image removes it instead.
				if (mSelectedImage.contains(path)) {
					mSelectedImage.remove(path);
					// The checkbox is set directly, since changing the list alone does not redraw
					// the cell.
					cb.setChecked(false);
				} else {
					mSelectedImage.add(path);
					cb.setChecked(true);
				}
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView iv_picture;
		CheckBox cb_picture;
	}
}
