// Stand-in for AppMsg (com.devspark.appmsg): a message shown over the activity's content for a while.
package com.devspark.appmsg;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A coloured strip of text laid over the activity's content view (android.R.id.content), taken
 * away again after the style's duration.
 */
public class AppMsg {

	/** How long a message stays, in milliseconds. */
	private static final int LENGTH_SHORT = 3000;
	private static final int LENGTH_LONG = 5000;

	public static final Style STYLE_ALERT = new Style(LENGTH_LONG, 0xffcc3333);
	public static final Style STYLE_CONFIRM = new Style(LENGTH_SHORT, 0xff669900);

	private final Activity mActivity;
	private final TextView mView;
	private final int mDuration;
	private int mGravity = Gravity.TOP;
	private Animation mInAnimation, mOutAnimation;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private AppMsg(Activity activity, CharSequence text, Style style) {
		mActivity = activity;
		mDuration = style.duration;
		mView = new TextView(activity);
		mView.setText(text);
		mView.setTextColor(0xffffffff);
		mView.setBackgroundColor(style.background);
		mView.setGravity(Gravity.CENTER);
		int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
		mView.setPadding(padding, padding, padding, padding);
	}

	public static AppMsg makeText(Activity context, CharSequence text, Style style) {
		return new AppMsg(context, text, style);
	}

	/**
	 * Animations played when the message comes and when it goes.
	 */
	public AppMsg setAnimation(int inAnimation, int outAnimation) {
		mInAnimation = AnimationUtils.loadAnimation(mActivity, inAnimation);
		mOutAnimation = AnimationUtils.loadAnimation(mActivity, outAnimation);
		return this;
	}

	/**
	 * Where the message sits in the content view, e.g. Gravity.BOTTOM.
	 */
	public AppMsg setLayoutGravity(int gravity) {
		mGravity = gravity;
		return this;
	}

	public void show() {
		final FrameLayout content = (FrameLayout) mActivity.findViewById(android.R.id.content);
		content.addView(mView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, mGravity));
		if (mInAnimation != null) {
			mView.startAnimation(mInAnimation);
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				long outDuration = 0;
				if (mOutAnimation != null) {
					mView.startAnimation(mOutAnimation);
					outDuration = mOutAnimation.getDuration();
				}
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						content.removeView(mView);
					}
				}, outDuration);
			}
		}, mDuration);
	}

	/**
	 * How long a message stays and its background colour.
	 */
	public static class Style {
		private final int duration;
		private final int background;

		private Style(int duration, int background) {
			this.duration = duration;
			this.background = background;
		}
	}
}
