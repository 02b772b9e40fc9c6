package com.chat.demo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.bmob.im.BmobChatManager;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.im.inteface.EventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the IM messages pushed to the signed-in user and hands each to the listeners in
 * ehList. With no listener in the foreground the message is kept as unread and counted.
 */
public class MyMessageReceiver extends BroadcastReceiver {
	public static List<EventListener> ehList = new ArrayList<EventListener>();
	public static int mNewNum = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		BmobMsg msg = (BmobMsg) intent.getSerializableExtra("msg");
		if (ehList.isEmpty()) {
			BmobChatManager.getInstance(context).saveReceiveMessage(false, msg);
			mNewNum++;
			return;
		}
		// A copy, as a listener may remove itself while handling the message.
		for (EventListener listener : new ArrayList<EventListener>(ehList)) {
			listener.onMessage(msg);
		}
	}
}
