/*
 * Bmob data object holding only a department name.
 */
package com.lorrabex.bean;

import cn.bmob.v3.BmobObject;

public class Department extends BmobObject {
	private static final long serialVersionUID = 1L;
	public String name;
}
