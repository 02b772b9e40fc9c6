// Stand-in for DynamicBox (mehdi.sakout.dynamicbox): loading, exception and custom views laid over a target view.
package mehdi.sakout.dynamicbox;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsalio.kl.R;

import java.util.HashMap;

/**
 * Puts the target view into a FrameLayout that takes its place (and its layout params) in the
 * parent, next to a loading view, an exception view and the custom views added by tag. Showing
 * one of them hides the target; hideAll shows the target again. A click on the exception view
 * goes to the click listener, which the callers use to retry.
 */
public class DynamicBox {

	private final View mTargetView;
	private final FrameLayout mContainer;
	private final LinearLayout mLoadingLayout;
	private final LinearLayout mExceptionLayout;
	private final TextView tv_loading_message;
	private final TextView tv_exception_title;
	private final TextView tv_exception_message;
	private final HashMap<String, View> mCustomViews = new HashMap<String, View>();

	public DynamicBox(Context context, View targetView) {
		mTargetView = targetView;
		ViewGroup parent = (ViewGroup) targetView.getParent();
		int index = parent.indexOfChild(targetView);
		ViewGroup.LayoutParams params = targetView.getLayoutParams();
		parent.removeViewAt(index);
		mContainer = new FrameLayout(context);
		mContainer.addView(targetView, matchParent());
		parent.addView(mContainer, index, params);

		mLoadingLayout = centredColumn(context);
		mLoadingLayout.addView(new ProgressBar(context));
		tv_loading_message = new TextView(context);
		tv_loading_message.setText(R.string.dynaimic_box_loading_message);
		mLoadingLayout.addView(tv_loading_message);
		mContainer.addView(mLoadingLayout, matchParent());

		mExceptionLayout = centredColumn(context);
		tv_exception_title = new TextView(context);
		tv_exception_title.setText(R.string.dynaimic_box_exception_title);
		tv_exception_title.setTypeface(Typeface.DEFAULT_BOLD);
		tv_exception_title.setTextSize(18);
		mExceptionLayout.addView(tv_exception_title);
		tv_exception_message = new TextView(context);
		tv_exception_message.setText(R.string.dynaimic_box_exception_message);
		mExceptionLayout.addView(tv_exception_message);
		mContainer.addView(mExceptionLayout, matchParent());
	}

	private static LinearLayout centredColumn(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setVisibility(View.GONE);
		return layout;
	}

	private static FrameLayout.LayoutParams matchParent() {
		return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Adds a view that showCustomView(tag) shows in place of the target.
	 */
	public void addCustomView(View customView, String tag) {
		customView.setVisibility(View.GONE);
		mContainer.addView(customView, matchParent());
		mCustomViews.put(tag, customView);
	}

	public void setLoadingMessage(String message) {
		tv_loading_message.setText(message);
	}

	public void setOtherExceptionTitle(String title) {
		tv_exception_title.setText(title);
	}

	public void setOtherExceptionMessage(String message) {
		tv_exception_message.setText(message);
	}

	/**
	 * Called when the exception view is clicked.
	 */
	public void setClickListener(View.OnClickListener listener) {
		mExceptionLayout.setOnClickListener(listener);
	}

	public void showLoadingLayout() {
		show(mLoadingLayout);
	}

	public void showExceptionLayout() {
		show(mExceptionLayout);
	}

	public void showCustomView(String tag) {
		show(mCustomViews.get(tag));
	}

	/**
	 * Hides the loading, exception and custom views and shows the target again.
	 */
	public void hideAll() {
		show(mTargetView);
	}

	/**
	 * Makes the given child of the container the only one shown. The target is made invisible
	 * rather than gone, so a container that wraps its content keeps the target's size.
	 */
	private void show(View view) {
		for (int i = 0; i < mContainer.getChildCount(); i++) {
			View child = mContainer.getChildAt(i);
			if (child == view) {
				child.setVisibility(View.VISIBLE);
			} else if (child == mTargetView) {
				child.setVisibility(View.INVISIBLE);
			} else {
				child.setVisibility(View.GONE);
			}
		}
	}
}
