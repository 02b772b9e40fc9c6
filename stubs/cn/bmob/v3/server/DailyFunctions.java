// Stand-in for the Bmob cloud code of the app's daily screens, working on BmobServer's store.
package cn.bmob.v3.server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud functions the daily, audit and report screens call, by name. A day is "yyyy-MM-dd";
 * a row belongs to a day when the iso of its date column starts with it. The "files" and "ids"
 * params are strings holding a JSON array of objectIds.
 */
public class DailyFunctions {

	/** The file host the daily log puts before an avatar path. */
	private static final String FILE_HOST = "http://file.bmob.cn/";

	/**
	 * The table and date column of each other record type of the daily log (1 to 10). A site
	 * record is dated by its start date, which is the day its screen sends to updateDailyAudit.
	 */
	private static final String[][] OTHERS = {
		{},
		{"Material", "date"},
		{"Meeting", "time"},
		{"Training", "date"},
		{"LeaderExamination", "date"},
		{"WorkAcceptance", "date"},
		{"Site", "startDate"},
		{"Sample", "date"},
		{"Inspection", "date"},
		{"Receipt", "date"},
		{"SpotCheck", "date"},
	};

	static void register(Map<String, CloudFunction> functions) {
		functions.put("queryDailyDynamic", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return queryDailyDynamic(params);
			}
		});
		functions.put("updateDailyConstructionTest", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return updateDailyEntry("DailyConstruction", params, "content", "duty", "labour");
			}
		});
		functions.put("updateDailySecurityTest", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return updateDailyEntry("DailySecurity", params, "security", "content", "environment",
						"solution", "other");
			}
		});
		functions.put("updateDailyAudit", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return markDailyAudit(params.optString("projectId"), params.optString("date"));
			}
		});
		functions.put("queryDaily", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return queryDaily(params);
			}
		});
		functions.put("auditOrder", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return audit("WorkOrder", params);
			}
		});
		functions.put("auditReport", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return audit("ImportantReport", params);
			}
		});
		functions.put("queryApproachReport", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return projectReport("ApproachReport", params.optString("projectId"));
			}
		});
		functions.put("queryFinishReport", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return projectReport("CompletionReport", params.optString("projectId"));
			}
		});
	}

	/**
	 * The log of a project's day: dy1 the construction entries and dy3 the security entries (the
	 * newest of each user, with the user's name, avatar path and id and the entry's text), dy4 the
	 * other records (type, id and the name of their user). dy2 stays empty: no screen writes
	 * supervision entries.
	 */
	static JSONObject queryDailyDynamic(JSONObject params) throws JSONException {
		String projectId = params.optString("projectId");
		String day = params.optString("date");
		JSONObject result = new JSONObject();
		result.put("dy1", entries(ofDay("DailyConstruction", "date", projectId, day), "content"));
		result.put("dy2", new JSONArray());
		result.put("dy3", entries(ofDay("DailySecurity", "date", projectId, day), "security"));

		JSONArray others = new JSONArray();
		for (int type = 1; type < OTHERS.length; type++) {
			for (JSONObject row : ofDay(OTHERS[type][0], OTHERS[type][1], projectId, day)) {
				JSONObject dynamic = new JSONObject();
				dynamic.put("type", type);
				dynamic.put("id", row.getString("objectId"));
				dynamic.put("user", userOf(row).optString("username"));
				others.put(dynamic);
			}
		}
		result.put("dy4", others);
		return result;
	}

	/**
	 * Creates or updates the entry of (userId, projectId, day) in table with the given text
	 * columns, dated that day at 00:00:00, and adds the files to its attachment relation (earlier
	 * ones stay). The day's DailyAudit goes back to waiting, as the other record screens do
	 * through updateDailyAudit. Answers {"isError":false}, or isError true with the error.
	 */
	static JSONObject updateDailyEntry(String table, JSONObject params, String... columns) throws JSONException {
		String userId = params.optString("userId");
		String projectId = params.optString("projectId");
		String day = params.optString("date");
		if (BmobServer.get("_User", userId) == null) {
			return returnInfo("用户不存在");
		}
		if (BmobServer.get("Project", projectId) == null) {
			return returnInfo("项目不存在");
		}
		if (!isDay(day)) {
			return returnInfo("日期格式错误: " + day);
		}

		JSONObject fields = new JSONObject();
		for (String column : columns) {
			fields.put(column, params.optString(column));
		}
		String id = null;
		for (JSONObject row : ofDay(table, "date", projectId, day)) {
			if (BmobServer.matches(row.opt("user"), userId)) {
				id = row.getString("objectId");
				break;
			}
		}
		if (id == null) {
			fields.put("user", BmobServer.pointer("_User", userId));
			fields.put("project", BmobServer.pointer("Project", projectId));
			fields.put("date", BmobServer.date(day));
			id = BmobServer.insert(table, fields).getString("objectId");
		} else {
			BmobServer.update(table, id, fields);
		}

		JSONArray files = new JSONArray(params.optString("files", "[]"));
		for (int i = 0; i < files.length(); i++) {
			BmobServer.addRelation(table, id, "attachment", files.getString(i));
		}
		markDailyAudit(projectId, day);
		return returnInfo(null);
	}

	/**
	 * Puts the project's DailyAudit row of the day back to status 0 (waiting), creating it when
	 * missing with the user who last wrote a record of that day as its recorder. Returns the row.
	 */
	static JSONObject markDailyAudit(String projectId, String day) throws JSONException {
		JSONObject status = new JSONObject();
		status.put("status", 0);
		List<JSONObject> audits = ofDay("DailyAudit", "date", projectId, day);
		if (!audits.isEmpty()) {
			return BmobServer.update("DailyAudit", audits.get(0).getString("objectId"), status);
		}

		JSONObject last = null;
		List<JSONObject> records = new ArrayList<JSONObject>();
		records.addAll(ofDay("DailyConstruction", "date", projectId, day));
		records.addAll(ofDay("DailySecurity", "date", projectId, day));
		for (int type = 1; type < OTHERS.length; type++) {
			records.addAll(ofDay(OTHERS[type][0], OTHERS[type][1], projectId, day));
		}
		for (JSONObject row : records) {
			if (last == null || BmobServer.updatedSeq(row.getString("objectId")) > BmobServer.updatedSeq(last.getString("objectId"))) {
				last = row;
			}
		}
		status.put("project", BmobServer.pointer("Project", projectId));
		status.put("date", BmobServer.date(day));
		if (last != null && last.has("user")) {
			status.put("user", last.get("user"));
		}
		return BmobServer.insert("DailyAudit", status);
	}

	/**
	 * A page (pageIndex from 1, pageSize) of the project's days waiting for audit, newest day
	 * first, as [{id, recorder, avatar, date}] with the recorder's name and avatar url.
	 */
	static JSONArray queryDaily(JSONObject params) throws JSONException {
		List<JSONObject> days = new ArrayList<JSONObject>();
		for (JSONObject row : BmobServer.find("DailyAudit", "project", params.optString("projectId"))) {
			if (row.optInt("status", -1) == 0) {
				days.add(row);
			}
		}
		Collections.sort(days, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return dateOf(b, "date").compareTo(dateOf(a, "date"));
			}
		});

		int size = params.optInt("pageSize");
		int from = (params.optInt("pageIndex", 1) - 1) * size;
		JSONArray page = new JSONArray();
		for (int i = from; i < days.size() && i < from + size; i++) {
			JSONObject row = days.get(i);
			JSONObject user = userOf(row);
			JSONObject item = new JSONObject();
			item.put("id", row.getString("objectId"));
			item.put("recorder", user.optString("username"));
			item.put("avatar", user.optString("avatar"));
			item.put("date", dateOf(row, "date").substring(0, 10));
			page.put(item);
		}
		return page;
	}

	/**
	 * Sets status 1 (audited) on the rows of table listed in ids. An id not in the table fails the
	 * call before any row changes.
	 */
	static JSONObject audit(String table, JSONObject params) throws JSONException {
		JSONArray ids = new JSONArray(params.optString("ids", "[]"));
		for (int i = 0; i < ids.length(); i++) {
			if (BmobServer.get(table, ids.getString(i)) == null) {
				throw new IllegalArgumentException("object not found for " + ids.getString(i));
			}
		}
		JSONObject status = new JSONObject();
		status.put("status", 1);
		for (int i = 0; i < ids.length(); i++) {
			BmobServer.update(table, ids.getString(i), status);
		}
		return returnInfo(null);
	}

	/** The project's first report row in table, or {} when it has none. */
	static JSONObject projectReport(String table, String projectId) {
		List<JSONObject> reports = BmobServer.find(table, "project", projectId);
		return reports.isEmpty() ? new JSONObject() : reports.get(0);
	}

	/** The rows of the project in table whose date column falls on day, newest first. */
	private static List<JSONObject> ofDay(String table, String column, String projectId, String day) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : BmobServer.find(table, "project", projectId)) {
			if (dateOf(row, column).startsWith(day)) {
				rows.add(row);
			}
		}
		Collections.sort(rows, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(BmobServer.createdSeq(b.optString("objectId")),
						BmobServer.createdSeq(a.optString("objectId")));
			}
		});
		return rows;
	}

	/** The newest entry of each user among rows (newest first), as the log's rows. */
	private static JSONArray entries(List<JSONObject> rows, String textColumn) throws JSONException {
		JSONArray entries = new JSONArray();
		List<String> users = new ArrayList<String>();
		for (JSONObject row : rows) {
			JSONObject user = userOf(row);
			String uid = user.optString("objectId");
			if (users.contains(uid)) {
				continue;
			}
			users.add(uid);
			String avatar = user.optString("avatar");
			JSONObject dynamic = new JSONObject();
			dynamic.put("id", row.getString("objectId"));
			dynamic.put("user", user.optString("username"));
			dynamic.put("avatar", avatar.startsWith(FILE_HOST) ? avatar.substring(FILE_HOST.length()) : avatar);
			dynamic.put("text", row.optString(textColumn));
			dynamic.put("uid", uid);
			entries.put(dynamic);
		}
		return entries;
	}

	/** The _User row a row's user pointer names ({} when there is none). */
	private static JSONObject userOf(JSONObject row) {
		JSONObject pointer = row.optJSONObject("user");
		JSONObject user = pointer == null ? null : BmobServer.get("_User", pointer.optString("objectId"));
		return user == null ? new JSONObject() : user;
	}

	/** The iso text of a date column ("" when unset). */
	private static String dateOf(JSONObject row, String column) {
		JSONObject date = row.optJSONObject(column);
		return date == null ? "" : date.optString("iso");
	}

	private static boolean isDay(String day) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		try {
			format.parse(day);
		} catch (ParseException e) {
			return false;
		}
		return day.length() == 10;
	}

	/** A ReturnInfo answer: isError false when error is null. */
	private static JSONObject returnInfo(String error) throws JSONException {
		JSONObject info = new JSONObject();
		info.put("isError", error != null);
		if (error != null) {
			info.put("error", error);
		}
		return info;
	}
}
