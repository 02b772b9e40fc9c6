// Stand-in for the Bmob cloud code of the app's flow screens, working on BmobServer's store.
package cn.bmob.v3.server;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cloud functions the flow screens call, by name. A run of a flow is a FlowRunRec; each step
 * of it is a NodeRunRec waiting for (status 0), passed by (1) or sent back by (2) its reviewer.
 */
public class FlowFunctions {

	/**
	 * The form table of each flow type (1 business trip, 2 stamp, 3 bid, 4 event forecast, 5
	 * leave) and the params copied into it; a name ending in "@" is a date column.
	 */
	private static final String[][] FORMS = {
		{},
		{"BusinessTripForm", "destination", "startDate", "endDate", "remark"},
		{"StampForm", "number", "category", "use", "content"},
		{"BidForm", "projectName", "owner", "contact", "contactNumber", "openingDate@", "fundsSource",
			"projectSummary", "projectPlace"},
		{"EventPredict", "summary", "expectedDate@", "attention", "matters"},
		{"LeaveForm", "reason", "date@", "days", "category", "handover"},
	};

	static void register(Map<String, CloudFunction> functions) {
		functions.put("applyFlow", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return applyFlow(params);
			}
		});
		functions.put("acceptFlow", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return acceptFlow(params);
			}
		});
		functions.put("sendbackFlow", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return sendbackFlow(params);
			}
		});
		functions.put("queryBusinessTripForm", new CloudFunction() {
			@Override
			public Object call(JSONObject params) throws Exception {
				return queryBusinessTripForm(params);
			}
		});
	}

	/**
	 * Starts a run of flowId for userId: the run (waiting for nextUserId, with the reason as its
	 * remark and the cc users in its relation), its first node record and the form of its type.
	 */
	static JSONObject applyFlow(JSONObject params) throws JSONException {
		String userId = params.getString("userId");
		String flowId = params.getString("flowId");
		String nextUserId = params.getString("nextUserId");
		List<JSONObject> nodes = BmobServer.find("FlowNode", "flow", flowId);
		if (nodes.isEmpty()) {
			throw new IllegalArgumentException("flow " + flowId + " has no node");
		}

		JSONObject run = new JSONObject();
		run.put("flow", BmobServer.pointer("FlowName", flowId));
		run.put("startor", BmobServer.pointer("_User", userId));
		run.put("curExecutor", BmobServer.pointer("_User", nextUserId));
		run.put("status", 0);
		run.put("remark", params.optString("reason"));
		String runId = BmobServer.insert("FlowRunRec", run).getString("objectId");
		// cc is the text of a JSON array of user ids.
		JSONArray cc = new JSONArray(params.optString("cc", "[]"));
		for (int i = 0; i < cc.length(); i++) {
			BmobServer.addRelation("FlowRunRec", runId, "cc", cc.getString(i));
		}

		JSONObject rec = new JSONObject();
		rec.put("flow", BmobServer.pointer("FlowName", flowId));
		rec.put("flowRunRec", BmobServer.pointer("FlowRunRec", runId));
		rec.put("node", BmobServer.pointer("FlowNode", nodes.get(0).getString("objectId")));
		rec.put("startor", BmobServer.pointer("_User", userId));
		rec.put("prevExecutor", BmobServer.pointer("_User", userId));
		rec.put("reviewer", BmobServer.pointer("_User", nextUserId));
		rec.put("status", 0);
		BmobServer.insert("NodeRunRec", rec);

		String[] form = FORMS[params.getInt("type")];
		JSONObject row = new JSONObject();
		for (int i = 1; i < form.length; i++) {
			if (form[i].endsWith("@")) {
				String key = form[i].substring(0, form[i].length() - 1);
				row.put(key, BmobServer.date(params.getString(key)));
			} else {
				row.put(form[i], params.opt(form[i]));
			}
		}
		row.put("flowRec", BmobServer.pointer("FlowRunRec", runId));
		BmobServer.insert(form[0], row);
		return answer(null);
	}

	/**
	 * Passes the node record nodeRunRecId with remark. With nextUserId the run goes on to the
	 * next node, waiting for that user; without it the run is passed.
	 */
	static JSONObject acceptFlow(JSONObject params) throws JSONException {
		String recId = params.getString("nodeRunRecId");
		JSONObject rec = BmobServer.get("NodeRunRec", recId);
		if (rec == null || rec.optInt("status") != 0) {
			return answer(rec == null ? "节点记录不存在" : "该节点已处理");
		}
		BmobServer.update("NodeRunRec", recId,
				new JSONObject().put("status", 1).put("remark", params.optString("remark")));

		String runId = rec.getJSONObject("flowRunRec").getString("objectId");
		String nextUserId = params.optString("nextUserId");
		if (nextUserId.length() == 0) {
			BmobServer.update("FlowRunRec", runId, new JSONObject().put("status", 1));
			return answer(null);
		}
		JSONObject next = new JSONObject();
		next.put("flow", rec.get("flow"));
		next.put("flowRunRec", rec.get("flowRunRec"));
		next.put("node", BmobServer.pointer("FlowNode", nextNodeId(rec)));
		next.put("prevRunRec", BmobServer.pointer("NodeRunRec", recId));
		next.put("prevExecutor", rec.get("reviewer"));
		next.put("startor", rec.get("startor"));
		next.put("reviewer", BmobServer.pointer("_User", nextUserId));
		next.put("status", 0);
		BmobServer.insert("NodeRunRec", next);
		BmobServer.update("FlowRunRec", runId,
				new JSONObject().put("curExecutor", BmobServer.pointer("_User", nextUserId)));
		return answer(null);
	}

	/** Sends the node record nodeRunRecId back with reason, and with it the whole run. */
	static JSONObject sendbackFlow(JSONObject params) throws JSONException {
		String recId = params.getString("nodeRunRecId");
		JSONObject rec = BmobServer.get("NodeRunRec", recId);
		if (rec == null || rec.optInt("status") != 0) {
			return answer(rec == null ? "节点记录不存在" : "该节点已处理");
		}
		BmobServer.update("NodeRunRec", recId,
				new JSONObject().put("status", 2).put("remark", params.optString("reason")));
		String runId = rec.getJSONObject("flowRunRec").getString("objectId");
		BmobServer.update("FlowRunRec", runId, new JSONObject().put("status", 2));
		return answer(null);
	}

	/** The business trip form of the run that the node record nodeRunRecId belongs to. */
	static JSONObject queryBusinessTripForm(JSONObject params) throws JSONException {
		JSONObject rec = BmobServer.get("NodeRunRec", params.getString("nodeRunRecId"));
		if (rec == null) {
			throw new IllegalArgumentException("node record not found");
		}
		List<JSONObject> forms = BmobServer.find("BusinessTripForm", "flowRec",
				rec.getJSONObject("flowRunRec").getString("objectId"));
		if (forms.isEmpty()) {
			throw new IllegalArgumentException("form not found");
		}
		JSONObject form = forms.get(forms.size() - 1);
		JSONObject result = new JSONObject();
		for (String key : new String[] {"destination", "startDate", "endDate", "remark"}) {
			result.put(key, form.opt(key));
		}
		return result;
	}

	/**
	 * The node after the record's node: the first of its nextIds (comma separated), else the
	 * flow's node created after it, else the same node.
	 */
	private static String nextNodeId(JSONObject rec) throws JSONException {
		String nodeId = rec.getJSONObject("node").getString("objectId");
		JSONObject node = BmobServer.get("FlowNode", nodeId);
		String nextIds = node == null || node.isNull("nextIds") ? "" : node.getString("nextIds").trim();
		if (nextIds.length() > 0) {
			return nextIds.split(",")[0].trim();
		}
		List<JSONObject> nodes = BmobServer.find("FlowNode", "flow", rec.get("flow"));
		for (int i = 0; i < nodes.size() - 1; i++) {
			if (nodes.get(i).getString("objectId").equals(nodeId)) {
				return nodes.get(i + 1).getString("objectId");
			}
		}
		return nodeId;
	}

	/** The answer the screens parse as ReturnInfo: isError with its message, or no error. */
	private static JSONObject answer(String error) throws JSONException {
		return new JSONObject().put("isError", error != null).put("error", error == null ? "" : error);
	}
}
