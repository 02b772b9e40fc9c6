// Stand-in for the Bmob SDK's BmobPointer: names one row (table and objectId) for relation queries.
package cn.bmob.v3.datatype;

import cn.bmob.v3.BmobObject;

public class BmobPointer {
	private String className;
	private String objectId;

	public BmobPointer(BmobObject object) {
		className = object.getTableName();
		objectId = object.getObjectId();
	}

	public String getClassName() {
		return className;
	}

	public String getObjectId() {
		return objectId;
	}
}
