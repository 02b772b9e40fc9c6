/*
 * onCreate binds the text views and the two buttons, then loads the user by the id from the
 * intent, with the department included. The views are filled when the query succeeds, and a toast
 * is shown when it fails. The password button opens PasswordSetActivity; logout runs the inherited
 * logout, broadcasts ACTION_LOGOUT and closes the screen.
 */
package builder.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import builder.ui.base.BaseActivity;
import builder.utils.ImageLoadOptions;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.GetListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.bean.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solsalio.kl.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The signed-in user's own details (extra "UserId"), with the password change and the logout.
 */
public class SetMyInfoActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_name, tv_tel, tv_email, tv_department, tv_position;
	private CircleImageView iv_avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_my_info);
		setTitleWithoutDoneButton("我的信息");

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_tel = (TextView) findViewById(R.id.tv_tel);
		tv_email = (TextView) findViewById(R.id.tv_email);
		tv_department = (TextView) findViewById(R.id.tv_department);
		tv_position = (TextView) findViewById(R.id.tv_position);
		iv_avatar = (CircleImageView) findViewById(R.id.iv_avatar);
		findViewById(R.id.btn_password).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);

		queryUser(getIntent().getStringExtra("UserId"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_password:
			startActivity(new Intent(this, PasswordSetActivity.class));
			break;
		case R.id.btn_logout:
			logout();
			// Logout runs first, the ACTION_LOGOUT broadcast follows, and finish then closes this
			// screen.
			sendSimpleBroadcast(BuildConstants.ACTION_LOGOUT);
			finish();
			break;
		default:
			break;
		}
	}

	private void queryUser(String userId) {
		BmobQuery<User> query = new BmobQuery<User>();
		// include fetches the department object together with the user, so department.name is
		// filled rather than left as a bare pointer.
		query.include("department");
		query.getObject(this, userId, new GetListener<User>() {

			@Override
			public void onSuccess(User user) {
				tv_name.setText(user.getUsername());
				tv_tel.setText(user.getMobilePhoneNumber());
				tv_email.setText(user.getEmail());
				// For a user without a department, the department field keeps its layout text.
				if (user.department != null) {
					tv_department.setText(user.department.name);
				}
				tv_position.setText(user.position);
				ImageLoader.getInstance().displayImage(user.getAvatar(), iv_avatar, ImageLoadOptions.getOptions());
			}

			@Override
			public void onFailure(int code, String msg) {
				// On failure the fields keep their layout defaults and only the toast appears.
				ShowToast("读取个人信息失败");
			}
		});
	}
}
