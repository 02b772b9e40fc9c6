/*
 * The scale detector and the touch listener share mScale. Pinches change it within 1 to MAX_SCALE,
 * and drags move the image only while it is above 1. Both act on the view's scale and translation
 * properties, so the layout itself is never changed.
 */
package builder.ui.common;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import builder.ui.base.BaseActivity;
import builder.utils.ImageLoadOptions;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solsalio.kl.R;

/**
 * 查看单张图片：两指缩放，放大后单指拖动
 * 
 * Extra: "url" 图片地址（http:// 或 file://）
 */
public class ImageZoomActivity extends BaseActivity {
	private static final float MAX_SCALE = 5f;

	private ImageView iv_zoom_image;
	private ScaleGestureDetector mScaleDetector;
	/**
	 * Current zoom factor, which onScale keeps between 1 and MAX_SCALE.
	 */
	private float mScale = 1f;
	private float mLastX, mLastY;
	/** 上一次触摸事件的手指数，手指数变化后的第一次移动不拖动 */
	private int mLastPointerCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_zoom);
		setTitle("查看图片");

		iv_zoom_image = (ImageView) findViewById(R.id.iv_zoom_image);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("url"), iv_zoom_image,
				ImageLoadOptions.getOptions());

		mScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Multiplying makes pinches cumulative: at 2 with a factor of 1.5 the scale
				// becomes 3, while 4 times 1.5 is capped at 5.
				mScale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				iv_zoom_image.setScaleX(mScale);
				iv_zoom_image.setScaleY(mScale);
				// Back at 1 the image is re-centred, because drags are disabled at that scale and
				// any offset could not be undone.
				if (mScale == 1f) {
					iv_zoom_image.setTranslationX(0);
					iv_zoom_image.setTranslationY(0);
				}
				return true;
			}
		});
		iv_zoom_image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector sees every event first; the switch below then handles single-finger
				// drags.
				mScaleDetector.onTouchEvent(event);
				// 放大后单指拖动查看各部分；用 raw 坐标，不受图片自身位移影响
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					mLastX = event.getRawX();
					mLastY = event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					// Requiring one finger both now and on the previous event skips the first move
					// after a pinch, so a point left over from the pinch never turns into a jump.
					if (event.getPointerCount() == 1 && mLastPointerCount == 1 && mScale > 1f) {
						iv_zoom_image.setTranslationX(iv_zoom_image.getTranslationX() + event.getRawX() - mLastX);
						iv_zoom_image.setTranslationY(iv_zoom_image.getTranslationY() + event.getRawY() - mLastY);
					}
					// Updated on every move, even when nothing is dragged, so the next drag step
					// is measured from this event.
					mLastX = event.getRawX();
					mLastY = event.getRawY();
					break;
				}
				mLastPointerCount = event.getPointerCount();
				// Returning true claims the whole gesture, so the move and up events keep coming
				// to this listener.
				return true;
			}
		});
	}
}
