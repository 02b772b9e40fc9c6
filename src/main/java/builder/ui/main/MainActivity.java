/*
 * Shows the main screen as a tab host with four tabs, built by index from three parallel arrays:
 * fragment classes, icon resources and titles read from a string-array resource. Each tab's title
 * is also its tag, and mCurTab holds the selected one. The header add button reads it to choose
 * which screen to open, and onMessage reads it to decide whether to refresh the home fragment.
 * onCreate builds the views, registers a receiver that closes the activity on the logout action,
 * and starts the Bmob chat service and SMS with the app id. While resumed, the activity sits in
 * MyMessageReceiver.ehList as a listener. A back press exits only if it comes within 2000 ms of
 * the previous press.
 */
package builder.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import builder.ui.base.BaseActivity;
import builder.ui.contacts.ContactsActivity;
import builder.ui.flow.FlowListActivity;
import builder.ui.setting.SetMyInfoActivity;
import builder.ui.task.TaskAddActivity;
import builder.utils.ImageLoadOptions;

import cn.bmob.im.BmobChat;
import cn.bmob.im.BmobChatManager;
import cn.bmob.im.BmobUserManager;
import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.im.inteface.EventListener;
import cn.bmob.sms.BmobSMS;

import com.lorrabex.BuildConstants;
import com.chat.demo.MyMessageReceiver;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class MainActivity extends BaseActivity implements View.OnClickListener, EventListener {
	private LayoutInflater layoutInflater;
	private CircleImageView iv_avatar;
	private ImageButton ibtn_add, ibtn_contact;
	private LogoutReceiver mLogoutReceiver;
	private FragmentTabHost mTabHost;
	private String mCurTab;
	/**
	 * Time of the previous back press in milliseconds. It is static, so all instances share it,
	 * and it starts at 0, so the first press can never exit.
	 */
	private static long firstTime;

	/**
	 * Read by index alongside mImageViewArray and mTextviewArray; initView loops over this array's
	 * length, so the other two arrays need at least four entries each.
	 */
	private Class<?> fragmentArray[] = { HomeFragment.class, ProjectFragment.class, MyFlowFragment.class, TaskFragment.class };// Fragment数组

	private int mImageViewArray[] = new int[] { R.drawable.tab_home_btn, R.drawable.tab_project_btn, R.drawable.tab_flow_btn, R.drawable.tab_task_btn };// Tab选项卡的图片

	private String mTextviewArray[]; // Tab选项卡的文字

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Needs the layout set just above, because it looks up views in it.
		initView();

		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		initLogoutReceiver();

		// -----------BmobIM SDK初始化--------
		BmobChat.getInstance(this).init(BuildConstants.APP_ID);
		// 开启定时检测服务（单位为秒）
		BmobChat.getInstance(this).startPollService(120);
		// Hands this activity, which implements EventListener, to the chat service after init has
		// given it the app id.
		BmobChat.getInstance(this).start(this);

		// SMS------------------------------
		BmobSMS.initialize(this, BuildConstants.APP_ID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Added on resume and removed in onPause, so the listener is present only while this
		// screen is in the foreground; mNewNum is set back to 0 on every return.
		MyMessageReceiver.ehList.add(this);
		MyMessageReceiver.mNewNum = 0;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyMessageReceiver.ehList.remove(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mLogoutReceiver);
	}

	@Override
	public void onBackPressed() {
		// Example: with firstTime 0, a press at 10000 shows the toast and records 10000; a press
		// at 11500 passes 12000 > 11500 and exits; a press at 12500 instead shows the toast again.
		// The time is recorded after every press.
		if (firstTime + 2000 > System.currentTimeMillis()) {
			super.onBackPressed();
			finish();
		} else {
			ShowToast("再按一次退出程序");
		}
		firstTime = System.currentTimeMillis();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_avatar:
			setUserInfo();
			break;
		case R.id.ibtn_add:
			// Only the titles at index 2 and 3 act, which are the MyFlowFragment and TaskFragment
			// tabs; the tab listener hides this button on tabs 0 and 1.
			if (mCurTab != null) {
				if (mCurTab.equals(mTextviewArray[2])) {
					// 申请流程
					queryEntFlowList();
				} else if (mCurTab.equals(mTextviewArray[3])) {
					// 新建工作
					addTask();
				}
			}
			break;
		case R.id.ibtn_contact:
			// 查询联系人
			showContacts();
			break;

		default:
			break;
		}
	}

	@Override
	public void onAddUser(BmobInvitation invatation) {
	}

	@Override
	public void onMessage(BmobMsg message) {
		// A non-null message is saved first. The home fragment is then found by tag, which works
		// because each tag is its tab's title; it can be null if that tab has not been created
		// yet.
		if (message != null) {
			BmobChatManager.getInstance(this).saveReceiveMessage(true, message);
		}
		if (mCurTab.equals(mTextviewArray[0])) {
			HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(mTextviewArray[0]);
			if (homeFragment != null) {
				homeFragment.refresh();
			}
		}
	}

	@Override
	public void onNetChange(boolean arg0) {
	}

	@Override
	public void onOffline() {
	}

	@Override
	public void onReaded(String arg0, String arg1) {
	}

	/**
	 * Closes the activity when the logout action is broadcast.
	 */
	public class LogoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Closing the activity leads to onDestroy, which unregisters this receiver.
			finish();
		}
	}

	private void initLogoutReceiver() {
		mLogoutReceiver = new LogoutReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BuildConstants.ACTION_LOGOUT);
		registerReceiver(mLogoutReceiver, intentFilter);
	}

	private void initView() {
		layoutInflater = LayoutInflater.from(this);
		iv_avatar = (CircleImageView) findViewById(R.id.iv_avatar);
		ibtn_add = (ImageButton) findViewById(R.id.ibtn_add);
		ibtn_contact = (ImageButton) findViewById(R.id.ibtn_contact);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		// mCurTab starts at the first title, which matches the tab the host shows first; later
		// changes come through the tab listener.
		mTextviewArray = getResources().getStringArray(R.array.build_helper_tab);
		if (mTextviewArray != null && mTextviewArray.length > 0) {
			mCurTab = mTextviewArray[0];
		}

		int count = fragmentArray.length;
		for (int i = 0; i < count; i++) {
			// 为每一个Tab按钮设置图标、文字和内容
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));
			// 将Tab按钮添加进Tab选项卡中
			mTabHost.addTab(tabSpec, fragmentArray[i], null);
		}

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				mCurTab = tabId;
				// Tabs 0 and 1 have no add action, so the button is hidden there and shown on tabs
				// 2 and 3.
				if (mCurTab.equals(mTextviewArray[0]) || mCurTab.equals(mTextviewArray[1])) {
					ibtn_add.setVisibility(View.GONE);
				} else {
					ibtn_add.setVisibility(View.VISIBLE);
				}
			}
		});

		ibtn_add.setOnClickListener(this);
		ibtn_contact.setOnClickListener(this);
		iv_avatar.setOnClickListener(this);

		// load current user information
		BmobChatUser user = BmobUserManager.getInstance(this).getCurrentUser();
		// The current user's avatar URL is loaded into the circular header image.
		ImageLoader.getInstance().displayImage(user.getAvatar(), iv_avatar, ImageLoadOptions.getOptions());
	}

	private void showContacts() {
		Intent intent = new Intent(this, ContactsActivity.class);
		intent.putExtra("Type", BuildConstants.CONTACTS_TYPE_USER_INFO);
		startActivity(intent);
	}

	private void queryEntFlowList() {
		Intent intent = new Intent(this, FlowListActivity.class);
		startActivity(intent);
	}

	private void addTask() {
		Intent intent = new Intent(this, TaskAddActivity.class);
		startActivity(intent);
	}

	private void setUserInfo() {
		Intent intent = new Intent(this, SetMyInfoActivity.class);
		// Opens the settings screen for the current user's object id.
		intent.putExtra("UserId", BmobUserManager.getInstance(this).getCurrentUser().getObjectId());
		startActivity(intent);
	}

	/**
	 * 给Tab按钮设置图标和文字
	 */
	private View getTabItemView(int index) {
		// Inflated without a parent; the tab host attaches the returned view as the tab indicator.
		View view = layoutInflater.inflate(R.layout.tab_item_view, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
		imageView.setImageResource(mImageViewArray[index]);

		TextView textView = (TextView) view.findViewById(R.id.textview);
		textView.setText(mTextviewArray[index]);

		return view;
	}
}
