/*
 * Lets the signed-in user change their password. The confirm button goes through onClick to
 * resetPassword, which checks the two new-password fields. It then asks Bmob to update the current
 * user's password from the old and new values and shows the outcome in a dialog.
 */
package builder.ui.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import builder.ui.base.BaseActivity;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.UpdateListener;

import com.solsalio.kl.R;

public class PasswordSetActivity extends BaseActivity implements View.OnClickListener {
	private EditText et_old_password;
	private EditText et_new_password_1;
	private EditText et_new_password_2;
	
	private ImageButton ibtn_confirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_set);

		// initView must follow setContentView, because findViewById only finds views once the
		// layout is inflated.
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_confirm:
			resetPassword();
			break;
		default:
			break;
		}
	}

	private void initView() {
		et_old_password = (EditText) findViewById(R.id.et_old_password);
		et_new_password_1 = (EditText) findViewById(R.id.et_new_password_1);
		et_new_password_2 = (EditText) findViewById(R.id.et_new_password_2);
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		setTitle("修改密码");
		
		ibtn_confirm.setOnClickListener(this);
	}

	/**
	 * Only the two new-password fields are checked here: both must be non-empty and equal before
	 * any request is sent, and the old password is passed on exactly as typed.
	 */
	private void resetPassword() {
		String oldPassword = et_old_password.getText().toString();
		String password_1  = et_new_password_1.getText().toString();
		String password_2  = et_new_password_2.getText().toString();

		if (!TextUtils.isEmpty(password_1) && !TextUtils.isEmpty(password_2)) {
			if (!password_1.equals(password_2)) {
				showErrorMessage("密码输入不一致");
				return;
			} else {
				// The update is asynchronous, and each callback only shows a dialog; the failure
				// code and message are not displayed.
				BmobUser.updateCurrentUserPassword(this, oldPassword,
						password_1, new UpdateListener() {
							@Override
							public void onSuccess() {
								showSuccessDialog("密码修改成功", "可以用新密码进行登录啦");
							}
							@Override
							public void onFailure(int code, String msg) {
								showErrorDialog("密码修改失败");
							}
						});
			}
		} else {
			showErrorMessage("新密码不能为空");
		}
	}
}
