/*
 * An EditText that shows a clear icon as its right compound drawable while it has text, and
 * empties itself when a touch is released over that icon. The text watcher keeps the icon in step
 * with the content, and the touch handler checks the same drawable slot to know whether the icon
 * is showing.
 */
package builder.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.solsalio.kl.R;

/**
 * 带清除按钮的输入框：有文字时右侧显示清除图标，点击图标清空文字
 */
public class ClearEditText extends EditText {
	private Drawable mClearDrawable;

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		mClearDrawable = getResources().getDrawable(R.drawable.ic_clear_text);
		// setCompoundDrawables draws with the bounds already set on each drawable, so the icon
		// gets its intrinsic size here.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		setClearIconVisible(false);

		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setClearIconVisible(s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] drawables = getCompoundDrawables();
		// Keeps the left, top and bottom drawables and swaps only the right one.
		setCompoundDrawables(drawables[0], drawables[1], visible ? mClearDrawable : null, drawables[3]);
	}

	/**
	 * 在清除图标上抬起手指时清空文字
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// The icon sits between the end of the text area and the right padding, so only that
			// horizontal strip clears the text.
			if (event.getX() > getWidth() - getTotalPaddingRight() && event.getX() < getWidth() - getPaddingRight()) {
				setText("");
			}
		}
		// The event is still passed on, so focus and cursor handling work as usual.
		return super.onTouchEvent(event);
	}
}
