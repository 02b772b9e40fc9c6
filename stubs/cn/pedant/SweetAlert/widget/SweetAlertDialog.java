// Stand-in for SweetAlertDialog under the imported package cn.pedant.SweetAlert.widget: hands on to the served cn.pedant.SweetAlert.SweetAlertDialog.
package cn.pedant.SweetAlert.widget;

import android.content.Context;

/**
 * The served dialog under the name the app imports. The type constants (WARNING_TYPE,
 * SUCCESS_TYPE, ERROR_TYPE) are the served ones; the chained setters return this class, and the
 * click listeners take this class.
 */
public class SweetAlertDialog extends cn.pedant.SweetAlert.SweetAlertDialog {

	public SweetAlertDialog(Context context, int alertType) {
		super(context, alertType);
	}

	@Override
	public SweetAlertDialog setTitleText(String text) {
		super.setTitleText(text);
		return this;
	}

	@Override
	public SweetAlertDialog setContentText(String text) {
		super.setContentText(text);
		return this;
	}

	@Override
	public SweetAlertDialog setCancelText(String text) {
		super.setCancelText(text);
		return this;
	}

	@Override
	public SweetAlertDialog setConfirmText(String text) {
		super.setConfirmText(text);
		return this;
	}

	@Override
	public SweetAlertDialog showCancelButton(boolean isShow) {
		super.showCancelButton(isShow);
		return this;
	}

	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		super.setCancelClickListener(adapt(listener));
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		super.setConfirmClickListener(adapt(listener));
		return this;
	}

	/**
	 * Wraps a listener of this class in the served dialog's listener, which then hands this
	 * dialog on.
	 */
	private cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener adapt(
			final OnSweetClickListener listener) {
		return new cn.pedant.SweetAlert.SweetAlertDialog.OnSweetClickListener() {
			@Override
			public void onClick(cn.pedant.SweetAlert.SweetAlertDialog dialog) {
				listener.onClick(SweetAlertDialog.this);
			}
		};
	}

	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}
}
