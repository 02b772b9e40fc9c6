package com.lorrabex.bean;

import cn.bmob.im.bean.BmobChatUser;

/**
 * A user of the firm (table _User). Username, phone, email and avatar come from BmobChatUser;
 * sortLetters is only kept on the client, for the contacts list's A-Z order.
 */
public class User extends BmobChatUser {
	private static final long serialVersionUID = 1L;

	public Department department;
	public String position;
	private String sortLetters;

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
