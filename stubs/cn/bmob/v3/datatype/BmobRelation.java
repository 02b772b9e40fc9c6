// Stand-in for the Bmob SDK's BmobRelation: rows to add to, or remove from, a relation column.
package cn.bmob.v3.datatype;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobObject;

public class BmobRelation implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<BmobObject> added = new ArrayList<BmobObject>();
	private List<BmobObject> removed = new ArrayList<BmobObject>();

	public void add(BmobObject object) {
		added.add(object);
	}

	public void remove(BmobObject object) {
		removed.add(object);
	}

	public List<BmobObject> getAdded() {
		return added;
	}

	public List<BmobObject> getRemoved() {
		return removed;
	}
}
