/*
 * Shows the profile of a user passed in through the "User" intent extra and, for anyone other than
 * the logged-in user, offers a button that opens a chat with them. initView must run before init,
 * because init writes the profile fields into the views it looks up. The chat button builds a chat
 * user from the profile's avatar, username and object id and starts the chat screen with it.
 */
package builder.ui.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import builder.ui.base.BaseActivity;
import builder.utils.ImageLoadOptions;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.v3.BmobUser;

import com.lorrabex.bean.User;
import com.chat.demo.ui.ChatActivity;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The activity is its own click listener; onClick dispatches on the view id and acts only for
 * btn_chat.
 */
public class ContactInfoActivity extends BaseActivity implements View.OnClickListener{

	private CircleImageView iv_avatar;
	private EditText et_tel;
	private EditText et_email;
	private EditText et_department;
	private EditText et_position;
	private TextView tv_name;
	private Button btn_chat;
	
	private User mUser;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_contact_info);
		initView();
		init();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_chat:
			chat();
			break;
		default:
			break;
		}
	}
	private void initView()
	{
		btn_chat = (Button)this.findViewById(R.id.btn_chat);
		tv_name = (TextView)this.findViewById(R.id.tv_name);
		et_tel = (EditText)this.findViewById(R.id.et_tel);
		et_email = (EditText)this.findViewById(R.id.et_email);
		et_department = (EditText)this.findViewById(R.id.et_department);
		et_position = (EditText)this.findViewById(R.id.et_position);
		iv_avatar = (CircleImageView)this.findViewById(R.id.iv_avatar);

		btn_chat.setOnClickListener(this);
	}
	private void init() {
		setTitleWithoutDoneButton("个人信息");
		
		// The whole profile comes from the launching intent; no query is made here.
		mUser = (User) getIntent().getSerializableExtra("User");

		tv_name.setText(mUser.getUsername());
		et_tel.setText(mUser.getMobilePhoneNumber());
		et_email.setText(mUser.getEmail());
		// When the user has no department, the field keeps whatever text the layout gives it.
		if(mUser.department!=null)
			et_department.setText(mUser.department.name);
		et_position.setText(mUser.position);
		
		// No chat button when viewing one's own profile
		if(BmobUser.getCurrentUser(this).getObjectId().equals(mUser.getObjectId())){
			btn_chat.setVisibility(View.GONE);
		}

		ImageLoader.getInstance().displayImage(mUser.getAvatar(), iv_avatar, ImageLoadOptions.getOptions());
	}
	
	private void chat () {

		Intent intent = new Intent(this, ChatActivity.class);
		// Only the avatar, username and object id are copied across; the chat screen receives this
		// object under the "user" key.
		BmobChatUser targetUser = new BmobChatUser();
		targetUser.setAvatar(mUser.getAvatar());
		targetUser.setUsername(mUser.getUsername());
		targetUser.setObjectId(mUser.getObjectId());
		
		Bundle bundle = new Bundle();
		bundle.putSerializable("user", targetUser); 
		intent.putExtras(bundle);
		startActivity(intent); 
	}

}
