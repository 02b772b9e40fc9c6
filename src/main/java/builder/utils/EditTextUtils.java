/*
 * Helpers for an EditText. One focuses the field and puts the cursor at the end, optionally
 * toggling the soft keyboard. The other inserts text at the cursor when the field has focus and at
 * the end of the text otherwise.
 */
package builder.utils;

import android.content.Context;
import android.text.Editable;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class EditTextUtils {
	/**
	 * 设置输入光标 requestFocus(toogle)
	 * 
	 * @param et
	 * @param toggleKeyborad
	 *            是否显示键盘
	 */
	public static void requestFocus(EditText et, boolean toggleKeyborad) {
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.requestFocus();
		// Puts the cursor after the last character, so typing continues the existing text.
		et.setSelection(et.getText().length());

		if (toggleKeyborad) {
			InputMethodManager mInputMethodManager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// This toggles the keyboard rather than forcing it open, so if the keyboard is already
			// visible this call hides it.
			mInputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * EditText插入字符串,如果有焦点则光标处，否则在文本末插入字符串
	 * 
	 * @param et
	 * @param text
	 */
	public static void insert(EditText et, String text) {
		if (!et.hasFocus()) {
			et.append(text);
		} else {
			int index = et.getSelectionStart();
			Editable edit = et.getEditableText();// 获取EditText的文字
			// A negative start means there is no selection, and a start at the end gives the same
			// result as appending. For example, with "abc" and the cursor at 1, inserting "X"
			// gives "aXbc".
			if (index < 0 || index >= edit.length()) {
				edit.append(text);
			} else {
				edit.insert(index, text);// 光标所在位置插入文字
			}
		}
	}
}
