/*
 * Shows the stored messages of one conversation, sends typed text to the other user, and appends
 * incoming messages while visible. Being in MyMessageReceiver's listener list between onResume and
 * onPause is what routes pushed messages to onMessage rather than to the receiver's unread count.
 * manager, userManager and ShowToast come from BaseActivity.
 */
package com.chat.demo.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import builder.ui.base.BaseActivity;
import builder.utils.ImageLoadOptions;
import builder.utils.TimeUtil;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.im.db.BmobDB;
import cn.bmob.im.inteface.EventListener;

import com.chat.demo.MyMessageReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The conversation with one user (extra "user", a BmobChatUser) and a box to send a text message.
 * While it is in front, messages of this conversation arrive here.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, EventListener {
	private BmobChatUser mTargetUser;
	private ListView lv_message;
	private EditText et_message;
	private Button btn_send;
	/**
	 * Backs the adapter; every change to it is followed by notifyDataSetChanged.
	 */
	private List<BmobMsg> mMessages = new ArrayList<BmobMsg>();
	private MessageAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		// The caller must pass the target user as a serializable extra; its username becomes the
		// title.
		mTargetUser = (BmobChatUser) getIntent().getSerializableExtra("user");
		setTitleWithoutDoneButton(mTargetUser.getUsername());

		lv_message = (ListView) findViewById(R.id.lv_message);
		et_message = (EditText) findViewById(R.id.et_message);
		btn_send = (Button) findViewById(R.id.btn_send);
		btn_send.setOnClickListener(this);

		mAdapter = new MessageAdapter(this);
		lv_message.setAdapter(mAdapter);
		// Must come after the adapter is created, since loadMessages notifies mAdapter.
		loadMessages();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so messages reach this screen only while it is
		// in front; otherwise the receiver stores them as unread and counts them.
		MyMessageReceiver.ehList.add(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyMessageReceiver.ehList.remove(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			sendMessage();
			break;
		default:
			break;
		}
	}

	private void sendMessage() {
		String content = et_message.getText().toString();
		// Only empty text is refused with a toast; text of spaces alone is still sent.
		if (TextUtils.isEmpty(content)) {
			ShowToast("请输入消息内容");
			return;
		}
		BmobMsg msg = BmobMsg.createTextSendMsg(this, mTargetUser.getObjectId(), content);
		manager.sendTextMessage(mTargetUser, msg);
		// The box is cleared and the message appended at once, after it is handed to the chat
		// manager.
		et_message.setText("");
		mMessages.add(msg);
		mAdapter.notifyDataSetChanged();
	}

	private void loadMessages() {
		// Both user ids form the conversation key under which the local database keeps the
		// messages.
		String conversationId = BmobMsg.conversationId(userManager.getCurrentUserObjectId(), mTargetUser.getObjectId());
		// Cleared first so a reload replaces the list instead of appending to it.
		mMessages.clear();
		mMessages.addAll(BmobDB.create(this).queryMessages(conversationId));
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onMessage(BmobMsg message) {
		// Every incoming message is saved with true here, whereas the receiver passes false when
		// no screen is listening; only messages from this chat's user are then shown.
		manager.saveReceiveMessage(true, message);
		if (mTargetUser.getObjectId().equals(message.getBelongId())) {
			mMessages.add(message);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAddUser(BmobInvitation invitation) {
	}

	@Override
	public void onNetChange(boolean isNetConnected) {
	}

	@Override
	public void onOffline() {
	}

	@Override
	public void onReaded(String conversionId, String msgTime) {
	}

	/**
	 * Reads the activity's mMessages directly, so it always shows the current list.
	 */
	class MessageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MessageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mMessages.size();
		}

		@Override
		public Object getItem(int position) {
			return mMessages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BmobMsg msg = mMessages.get(position);
			// msgTime is parsed as a whole number and passed to getChatTime, which treats it as
			// seconds.
			return bindRow(mInflater, convertView, parent, msg.getBelongUsername(), Long.parseLong(msg.getMsgTime()),
					msg.getContent(), msg.getBelongAvatar());
		}
	}

	/**
	 * Binds a row of item_chat_message: a message here, a conversation in home's recent chats.
	 */
	public static View bindRow(LayoutInflater inflater, View convertView, ViewGroup parent, String name, long time,
			String text, String avatar) {
		if (convertView == null) {
			// A recycled row is reused as is; every field is set below, so nothing from its
			// earlier message remains.
			convertView = inflater.inflate(R.layout.item_chat_message, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_name)).setText(name);
		((TextView) convertView.findViewById(R.id.tv_time)).setText(TimeUtil.getChatTime(time));
		((TextView) convertView.findViewById(R.id.tv_message)).setText(text);
		// Loads the avatar asynchronously with the shared options; an empty address shows the
		// default avatar.
		ImageLoader.getInstance().displayImage(avatar, (CircleImageView) convertView.findViewById(R.id.iv_avatar),
				ImageLoadOptions.getOptions());
		return convertView;
	}
}
