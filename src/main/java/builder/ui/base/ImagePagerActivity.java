/*
 * Reads the URL array and the start index from the intent and gives the array to a ViewPager
 * through the inner adapter. The title is kept in step with the shown page by showIndex, which is
 * called once for the start page and then on each page change. mUrls is shared by the title and
 * the adapter.
 */
package builder.ui.base;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import builder.utils.ImageLoadOptions;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solsalio.kl.R;

/**
 * 图片查看器：左右滑动浏览一组图片
 * 
 * Extras: "image_urls" 图片地址数组（可含 null，该页不显示图片），"image_index" 先显示的序号
 */
public class ImagePagerActivity extends BaseActivity {
	private String[] mUrls;
	private ViewPager vp_image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);

		mUrls = getIntent().getStringArrayExtra("image_urls");
		int index = getIntent().getIntExtra("image_index", 0);

		vp_image = (ViewPager) findViewById(R.id.vp_image);
		vp_image.setAdapter(new ImagePagerAdapter());
		vp_image.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndex(position);
			}
		});
		vp_image.setCurrentItem(index);
		// For index 0 the current item does not change, so no page-selected callback arrives; the
		// title for the first page is set directly here.
		showIndex(index);
	}

	/**
	 * 标题显示 "当前/总数"
	 */
	private void showIndex(int position) {
		// Example: position 0 of 3 URLs shows 1/3.
		setTitle((position + 1) + "/" + mUrls.length);
	}

	class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mUrls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page key is the ImageView itself, because instantiateItem returns the view it
			// added.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImagePagerActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A null entry leaves a blank page but keeps the page count and the numbering.
			if (mUrls[position] != null)
				ImageLoader.getInstance().displayImage(mUrls[position], imageView, ImageLoadOptions.getOptions());
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view matches the addView in instantiateItem, so a page the pager drops
			// also leaves the container.
			container.removeView((View) object);
		}
	}
}
