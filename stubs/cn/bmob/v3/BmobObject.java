// Stand-in for the Bmob SDK's BmobObject: a row of a table, saved to the in-process server.
package cn.bmob.v3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import android.content.Context;

import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.server.BmobServer;

public class BmobObject implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The code of a missing row, and of any other failure. */
	static final int ERROR_NOT_FOUND = 101;
	static final int ERROR_OTHER = 9015;

	private String objectId;
	private String createdAt;
	private String updatedAt;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	/** "yyyy-MM-dd HH:mm:ss", set by the server. */
	public String getCreatedAt() {
		return createdAt;
	}

	/** "yyyy-MM-dd HH:mm:ss", set by the server. */
	public String getUpdatedAt() {
		return updatedAt;
	}

	/** The table of this object: its class's simple name, "_User" for users. */
	public String getTableName() {
		return BmobServer.tableOf(getClass());
	}

	/** Adds this object as a new row; on success it carries its objectId and times. */
	public void save(Context context, final SaveListener listener) {
		Bmob.post(new Runnable() {
			@Override
			public void run() {
				try {
					Bmob.checkNetwork(context);
					fill(BmobServer.insert(getTableName(), BmobJson.toRow(BmobObject.this)));
				} catch (RuntimeException e) {
					listener.onFailure(ERROR_OTHER, String.valueOf(e.getMessage()));
					return;
				}
				listener.onSuccess();
			}
		});
	}

	/** Writes this object's non-null fields over the row objectId of its table. */
	public void update(Context context, final String objectId, final UpdateListener listener) {
		Bmob.post(new Runnable() {
			@Override
			public void run() {
				if (objectId == null || BmobServer.get(getTableName(), objectId) == null) {
					listener.onFailure(ERROR_NOT_FOUND, "object not found for " + objectId);
					return;
				}
				try {
					Bmob.checkNetwork(context);
					BmobObject.this.updatedAt = BmobServer.update(getTableName(), objectId,
							BmobJson.toRow(BmobObject.this)).optString("updatedAt");
				} catch (RuntimeException e) {
					listener.onFailure(ERROR_OTHER, String.valueOf(e.getMessage()));
					return;
				}
				listener.onSuccess();
			}
		});
	}

	/** Adds every object as a new row of its own table. */
	public void insertBatch(Context context, List<BmobObject> objects, final SaveListener listener) {
		final List<BmobObject> list = new ArrayList<BmobObject>(objects);
		Bmob.post(new Runnable() {
			@Override
			public void run() {
				try {
					Bmob.checkNetwork(context);
					for (BmobObject o : list) {
						o.fill(BmobServer.insert(o.getTableName(), BmobJson.toRow(o)));
					}
				} catch (RuntimeException e) {
					listener.onFailure(ERROR_OTHER, String.valueOf(e.getMessage()));
					return;
				}
				listener.onSuccess();
			}
		});
	}

	/** Takes objectId and times from a stored row. */
	void fill(JSONObject row) {
		objectId = row.optString("objectId");
		createdAt = row.optString("createdAt");
		updatedAt = row.optString("updatedAt");
	}
}
