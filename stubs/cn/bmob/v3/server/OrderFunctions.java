// Stand-in for the Bmob cloud code of the app's order screens, working on BmobServer's store.
package cn.bmob.v3.server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cloud functions the order screens call, by name. Each add function writes the order row,
 * links the uploaded Files (the "files" param, a string holding a JSON array of objectIds) in its
 * attachment relation, and writes the WorkOrder row the project's order list shows.
 */
public class OrderFunctions {

	/** WorkOrder.type of each order table. */
	static final int TYPE_SAFETY_NOTICE = 1;
	static final int TYPE_QUANLITY_NOTICE = 2;
	static final int TYPE_CONTACT_LETTER = 3;
	static final int TYPE_SUSPENSION = 4;
	static final int TYPE_SUPERVISION_REPORT = 5;

	static void register(Map<String, CloudFunction> functions) {
		functions.put("addSafetyNotice", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return addOrder("SafetyNotice", TYPE_SAFETY_NOTICE, params, "unit",
						new String[] { "number", "reason", "content", "demands" },
						new String[] { "date", "deadline" }, params.optString("content"));
			}
		});
		functions.put("addQuanlityNotice", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return addOrder("QuanlityNotice", TYPE_QUANLITY_NOTICE, params, "unit",
						new String[] { "number", "reason", "content", "demands" },
						new String[] { "date", "deadline" }, params.optString("content"));
			}
		});
		functions.put("addContactLetter", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return addOrder("ContactLetter", TYPE_CONTACT_LETTER, params, "unit",
						new String[] { "number", "content" },
						new String[] { "date" }, params.optString("content"));
			}
		});
		// The report screen sends its unit as "unitId".
		functions.put("addSupervisonReport", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return addOrder("SupervisionReport", TYPE_SUPERVISION_REPORT, params, "unitId",
						new String[] { "number", "content" },
						new String[] { "date" }, params.optString("content"));
			}
		});
		// A suspension has no content; its work order shows the stopped part.
		functions.put("addSuspension", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return addOrder("Suspension", TYPE_SUSPENSION, params, "unit",
						new String[] { "number", "part" },
						new String[] { "date", "stopDate" }, params.optString("part"));
			}
		});
	}

	/**
	 * Writes one order row in table: the text columns, the date columns ("yyyy-MM-dd" text), the
	 * ProjectUnit pointer "unit" from the param unitKey, and the "user" and "project" pointers;
	 * adds the files to its attachment relation; then writes its WorkOrder row (type, recId,
	 * status 0, project, user, date, content). Returns the order row. A user or project missing
	 * from the store fails the call.
	 */
	private static JSONObject addOrder(String table, int type, JSONObject params, String unitKey,
			String[] texts, String[] dates, String content) throws Exception {
		String userId = params.optString("userId");
		String projectId = params.optString("projectId");
		if (BmobServer.get("_User", userId) == null) {
			throw new IllegalArgumentException("user not found: " + userId);
		}
		if (BmobServer.get("Project", projectId) == null) {
			throw new IllegalArgumentException("project not found: " + projectId);
		}

		JSONObject fields = new JSONObject();
		for (String key : texts) {
			fields.put(key, params.optString(key));
		}
		for (String key : dates) {
			fields.put(key, BmobServer.date(params.optString(key)));
		}
		String unitId = params.optString(unitKey);
		if (unitId.length() > 0) {
			fields.put("unit", BmobServer.pointer("ProjectUnit", unitId));
		}
		fields.put("user", BmobServer.pointer("_User", userId));
		fields.put("project", BmobServer.pointer("Project", projectId));
		JSONObject order = BmobServer.insert(table, fields);

		JSONArray files = new JSONArray(params.optString("files", "[]"));
		for (int i = 0; i < files.length(); i++) {
			BmobServer.addRelation(table, order.getString("objectId"), "attachment", files.getString(i));
		}

		JSONObject workOrder = new JSONObject();
		workOrder.put("type", type);
		workOrder.put("recId", order.getString("objectId"));
		workOrder.put("status", 0);
		workOrder.put("project", BmobServer.pointer("Project", projectId));
		workOrder.put("user", BmobServer.pointer("_User", userId));
		workOrder.put("date", BmobServer.date(params.optString("date")));
		workOrder.put("content", content);
		BmobServer.insert("WorkOrder", workOrder);
		return order;
	}
}
