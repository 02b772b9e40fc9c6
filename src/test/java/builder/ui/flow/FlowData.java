package builder.ui.flow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import builder.TestData;
import builder.bean.flow.FlowName;
import builder.bean.flow.FlowNode;
import builder.bean.flow.FlowRunRec;
import builder.bean.flow.NodeRunRec;
import builder.ui.contacts.ContactsActivity;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.server.BmobServer;

import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The flows as the back office keeps them, runs started through the SDK, and the user's acts on
 * the flow screens that several tests share.
 */
public class FlowData {

	/**
	 * A flow of the given type with one node a node type, in order; a node of type 0 has the
	 * reviewer pick the next reviewer, and names the node after it in nextIds.
	 */
	public static FlowName flow(Context context, String name, int type, int... nodeTypes) {
		FlowName flow = new FlowName();
		flow.name = name;
		flow.type = type;
		TestData.save(context, flow);
		List<FlowNode> nodes = new ArrayList<FlowNode>();
		for (int i = 0; i < nodeTypes.length; i++) {
			FlowNode node = new FlowNode();
			node.flow = flow;
			node.type = nodeTypes[i];
			node.name = "第" + (i + 1) + "步审核";
			nodes.add(TestData.save(context, node));
		}
		for (int i = 0; i + 1 < nodes.size(); i++) {
			if (nodes.get(i).type == 0) {
				BmobServer.update("FlowNode", nodes.get(i).getObjectId(), json("nextIds", nodes.get(i + 1).getObjectId()));
			}
		}
		return flow;
	}

	/**
	 * Starts a run of flow for me through the SDK's cloud call, with the params an apply screen
	 * sends (form holds the type's own keys and values); returns the run's first node record.
	 */
	public static NodeRunRec apply(Context context, User me, FlowName flow, User reviewer, String reason,
			List<User> cc, Object... form) {
		JSONArray ccIds = new JSONArray();
		for (User u : cc) {
			ccIds.put(u.getObjectId());
		}
		JSONObject params = json(form);
		try {
			params.put("userId", me.getObjectId()).put("flowId", flow.getObjectId()).put("type", flow.type)
					.put("nextUserId", reviewer.getObjectId()).put("reason", reason).put("cc", ccIds.toString());
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
		call(context, "applyFlow", params);
		List<FlowRunRec> runs = find(context, new Rows<FlowRunRec>() {}, "startor", me, null);
		return find(context, new Rows<NodeRunRec>() {}, "flowRunRec", runs.get(0), "startor,flow,node,flowRunRec")
				.get(0);
	}

	/** Calls a cloud function through the SDK and returns its answer's text. */
	public static String call(Context context, String name, JSONObject params) {
		final String[] answer = new String[2];
		new AsyncCustomEndpoints().callEndpoint(context, name, params, new CloudCodeListener() {
			@Override
			public void onSuccess(Object object) {
				answer[0] = object.toString();
			}

			@Override
			public void onFailure(int code, String msg) {
				answer[1] = msg;
			}
		});
		TestData.idle();
		assertEquals(null, answer[1]);
		return answer[0];
	}

	/**
	 * The rows whose key equals value, newest first, read through the SDK; rows is an anonymous
	 * subclass naming the bean, e.g. new Rows&lt;FlowRunRec&gt;() {}.
	 */
	public static <T> List<T> find(Context context, Rows<T> rows, String key, Object value, String include) {
		BmobQuery<T> query = new BmobQuery<T>();
		query.addWhereEqualTo(key, value);
		query.order("-createdAt");
		if (include != null) {
			query.include(include);
		}
		query.findObjects(context, rows);
		TestData.idle();
		return rows.rows;
	}

	public static class Rows<T> extends FindListener<T> {
		final List<T> rows = new ArrayList<T>();

		@Override
		public void onSuccess(List<T> list) {
			rows.addAll(list);
		}

		@Override
		public void onError(int code, String msg) {
			throw new AssertionError(msg);
		}
	}

	/** A JSON object of keys and values in turn. */
	public static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				o.put((String) kv[i], kv[i + 1]);
			}
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
		return o;
	}

	/** The SweetAlertDialog shown last. */
	public static cn.pedant.SweetAlert.SweetAlertDialog dialog() {
		return (cn.pedant.SweetAlert.SweetAlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses the confirm button of the dialog shown last, and lets it play out. */
	public static void confirmDialog() {
		dialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Taps the field, which opens the contacts as a picker of one (Type 1), and taps the user
	 * there, who comes back by broadcast.
	 */
	public static void pickReviewer(Activity activity, int fieldId, User user) {
		activity.findViewById(fieldId).performClick();
		ContactsActivity contacts = openContacts(activity, 1);
		tapContact(contacts, user);
		TestData.idle();
	}

	/** Taps the cc box's add cell, ticks the users in the contacts (Type 2) and confirms. */
	public static void pickCc(Activity activity, User... users) {
		GridView grid = (GridView) activity.findViewById(R.id.layout_cc).findViewById(R.id.gridview);
		grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).performClick();
		ContactsActivity contacts = openContacts(activity, 2);
		for (User u : users) {
			tapContact(contacts, u);
		}
		contacts.findViewById(R.id.ibtn_confirm).performClick();
		TestData.idle();
	}

	private static ContactsActivity openContacts(Activity from, int type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(ContactsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(type, intent.getIntExtra("Type", -1));
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
		TestData.idle();
		return contacts;
	}

	private static void tapContact(ContactsActivity contacts, User user) {
		AdapterView<?> list = (AdapterView<?>) contacts.findViewById(R.id.list_friends);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (user.getObjectId().equals(((User) list.getAdapter().getItem(i)).getObjectId())) {
				list.getAdapter().getView(i, null, list).performClick();
				return;
			}
		}
		throw new AssertionError(user.getUsername() + " not in the contacts");
	}
}
