// Stand-in for the Bmob IM SDK's EventListener: what a screen hears from the chat service.
package cn.bmob.im.inteface;

import cn.bmob.im.bean.BmobInvitation;
import cn.bmob.im.bean.BmobMsg;

public interface EventListener {
	void onAddUser(BmobInvitation invitation);

	void onMessage(BmobMsg message);

	void onNetChange(boolean isNetConnected);

	void onOffline();

	void onReaded(String conversionId, String msgTime);
}
