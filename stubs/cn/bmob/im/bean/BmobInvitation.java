// Stand-in for the Bmob IM SDK's BmobInvitation: a friend request, handed to EventListener.onAddUser.
package cn.bmob.im.bean;

import java.io.Serializable;

public class BmobInvitation implements Serializable {
	private static final long serialVersionUID = 1L;
}
