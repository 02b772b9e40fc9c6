// Stand-in for the Bmob cloud itself: one in-process store of tables, and the cloud-function dispatcher.
package cn.bmob.v3.server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.bmob.v3.BmobUser;

/**
 * The server behind the SDK stand-in. A table is a map of rows keyed by objectId; a row is a
 * JSONObject holding whatever columns were written, whether or not a client bean declares them.
 * The table of a bean is its class's simple name; BmobUser and its subclasses live in "_User".
 * <p>
 * Column values take the forms the SDK reads back: a pointer is
 * {"__type":"Pointer","className":..,"objectId":..} (see {@link #pointer}), a date is
 * {"__type":"Date","iso":"yyyy-MM-dd HH:mm:ss"} (see {@link #date}), a relation is an array of
 * the related rows' objectIds (see {@link #addRelation}), a geo point is
 * {"__type":"GeoPoint","latitude":..,"longitude":..}, a file {"__type":"File","filename":..,"url":..}.
 * objectId, createdAt and updatedAt ("yyyy-MM-dd HH:mm:ss") are set by the store.
 * <p>
 * Cloud functions live beside this class (FlowFunctions, DailyFunctions, OrderFunctions) and
 * work on the store through the static methods below. Every method hands out copies: change a
 * row only through {@link #update} and the relation methods.
 */
public final class BmobServer {

	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final Map<String, Map<String, JSONObject>> sTables = new HashMap<String, Map<String, JSONObject>>();
	/** Order of creation and of the last update, to rank rows written within the same second. */
	private static final Map<String, Long> sCreatedSeq = new HashMap<String, Long>();
	private static final Map<String, Long> sUpdatedSeq = new HashMap<String, Long>();
	private static long sSeq;

	private static final Map<String, CloudFunction> sFunctions = new HashMap<String, CloudFunction>();

	static {
		FlowFunctions.register(sFunctions);
		DailyFunctions.register(sFunctions);
		OrderFunctions.register(sFunctions);
	}

	private BmobServer() {
	}

	/** Empties every table (Bmob.initialize calls this, so each app start gets a fresh store). */
	public static synchronized void reset() {
		sTables.clear();
		sCreatedSeq.clear();
		sUpdatedSeq.clear();
	}

	// ------------------------------------------------------------------ values

	/** The current time as "yyyy-MM-dd HH:mm:ss", the form of createdAt, updatedAt and date isos. */
	public static String now() {
		return format(new Date());
	}

	/** A time as "yyyy-MM-dd HH:mm:ss". */
	public static String format(Date date) {
		return new SimpleDateFormat(TIME_FORMAT).format(date);
	}

	/** A pointer value to the row objectId of table className (e.g. pointer("_User", userId)). */
	public static JSONObject pointer(String className, String objectId) {
		JSONObject p = new JSONObject();
		try {
			p.put("__type", "Pointer");
			p.put("className", className);
			p.put("objectId", objectId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return p;
	}

	/**
	 * A date value from "yyyy-MM-dd HH:mm:ss" text; a bare "yyyy-MM-dd" means that day at
	 * 00:00:00.
	 */
	public static JSONObject date(String text) {
		String iso = text.length() == 10 ? text + " 00:00:00" : text;
		JSONObject d = new JSONObject();
		try {
			d.put("__type", "Date");
			d.put("iso", iso);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return d;
	}

	/** The table of a bean class: its simple name, or "_User" for BmobUser and its subclasses. */
	public static String tableOf(Class<?> cls) {
		if (BmobUser.class.isAssignableFrom(cls)) {
			return "_User";
		}
		return cls.getSimpleName();
	}

	// ------------------------------------------------------------------ reading

	/** Every row of a table, oldest first (copies). */
	public static synchronized List<JSONObject> findAll(String table) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : table(table).values()) {
			rows.add(copy(row));
		}
		return rows;
	}

	/**
	 * The rows of a table whose column equals value, oldest first (copies). Equality is the
	 * query's: a pointer column matches a pointer or a plain objectId String, a relation or array
	 * column matches when it contains the value, a date matches its iso text.
	 */
	public static synchronized List<JSONObject> find(String table, String column, Object value) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : table(table).values()) {
			if (matches(row.opt(column), value)) {
				rows.add(copy(row));
			}
		}
		return rows;
	}

	/** One row by objectId (a copy), or null when there is none. */
	public static synchronized JSONObject get(String table, String objectId) {
		JSONObject row = objectId == null ? null : table(table).get(objectId);
		return row == null ? null : copy(row);
	}

	/** The objectIds held in a relation column of one row (empty when none). */
	public static synchronized List<String> relation(String table, String objectId, String column) {
		List<String> ids = new ArrayList<String>();
		JSONObject row = objectId == null ? null : table(table).get(objectId);
		JSONArray arr = row == null ? null : row.optJSONArray(column);
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				ids.add(arr.optString(i));
			}
		}
		return ids;
	}

	// ------------------------------------------------------------------ writing

	/**
	 * Adds a row to a table (created if new) and returns it (a copy) with objectId, createdAt and
	 * updatedAt. A field whose value is {"__op":"Relation","add":[ids],"remove":[ids]} edits a
	 * relation column; use {@link #addRelation} for that in cloud functions.
	 */
	public static synchronized JSONObject insert(String table, JSONObject fields) {
		String id = newId();
		String now = now();
		JSONObject row = new JSONObject();
		try {
			row.put("objectId", id);
			row.put("createdAt", now);
			row.put("updatedAt", now);
			apply(row, fields);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		table(table).put(id, row);
		sCreatedSeq.put(id, ++sSeq);
		sUpdatedSeq.put(id, sSeq);
		return copy(row);
	}

	/**
	 * Writes the given fields over one row (other columns stay) and sets updatedAt; returns the
	 * row (a copy). Throws IllegalArgumentException when the row does not exist.
	 */
	public static synchronized JSONObject update(String table, String objectId, JSONObject fields) {
		JSONObject row = objectId == null ? null : table(table).get(objectId);
		if (row == null) {
			throw new IllegalArgumentException("object not found for " + objectId);
		}
		try {
			apply(row, fields);
			row.put("updatedAt", now());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		sUpdatedSeq.put(objectId, ++sSeq);
		return copy(row);
	}

	/** Adds objectIds to a relation column of one row (an id already there is kept once). */
	public static synchronized void addRelation(String table, String objectId, String column, String... ids) {
		editRelation(table, objectId, column, Arrays.asList(ids), null);
	}

	/** Removes objectIds from a relation column of one row. */
	public static synchronized void removeRelation(String table, String objectId, String column, String... ids) {
		editRelation(table, objectId, column, null, Arrays.asList(ids));
	}

	// ------------------------------------------------------------------ cloud code

	/**
	 * Runs the cloud function called name with params; its result (a JSONObject, JSONArray or
	 * String) is what the caller's CloudCodeListener.onSuccess gets. An unknown name throws
	 * IllegalArgumentException.
	 */
	public static Object call(String name, JSONObject params) throws Exception {
		CloudFunction f;
		synchronized (BmobServer.class) {
			f = sFunctions.get(name);
		}
		if (f == null) {
			throw new IllegalArgumentException("unknown cloud function " + name);
		}
		return f.call(params);
	}

	// ------------------------------------------------------------------ comparison (used by the query)

	/** The query's equality between a column value and a value (see {@link #find}). */
	public static boolean matches(Object column, Object value) {
		if (column instanceof JSONArray) {
			JSONArray arr = (JSONArray) column;
			for (int i = 0; i < arr.length(); i++) {
				if (matches(arr.opt(i), value)) {
					return true;
				}
			}
			return false;
		}
		Object a = scalar(column);
		Object b = scalar(value);
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Orders two values the query's way (numbers by value, dates and text by their text, pointers
	 * by objectId); a missing value comes first. Values of different kinds compare as 0.
	 */
	public static int compare(Object x, Object y) {
		Object a = scalar(x);
		Object b = scalar(y);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Double && b instanceof Double) {
			return ((Double) a).compareTo((Double) b);
		}
		if (a instanceof String && b instanceof String) {
			return ((String) a).compareTo((String) b);
		}
		if (a instanceof Boolean && b instanceof Boolean) {
			return ((Boolean) a).compareTo((Boolean) b);
		}
		return 0;
	}

	/** True when both values are of one comparable kind (numbers, or text/dates/pointers). */
	public static boolean comparable(Object x, Object y) {
		Object a = scalar(x);
		Object b = scalar(y);
		return a != null && b != null && a.getClass() == b.getClass();
	}

	/** Creation order of a row, to rank rows created within the same second. */
	public static synchronized long createdSeq(String objectId) {
		Long s = sCreatedSeq.get(objectId);
		return s == null ? 0 : s;
	}

	/** Order of a row's last write, to rank rows updated within the same second. */
	public static synchronized long updatedSeq(String objectId) {
		Long s = sUpdatedSeq.get(objectId);
		return s == null ? 0 : s;
	}

	// ------------------------------------------------------------------ internals

	private static Map<String, JSONObject> table(String name) {
		Map<String, JSONObject> t = sTables.get(name);
		if (t == null) {
			t = new LinkedHashMap<String, JSONObject>();
			sTables.put(name, t);
		}
		return t;
	}

	private static String newId() {
		String id;
		do {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		} while (sCreatedSeq.containsKey(id));
		return id;
	}

	private static JSONObject copy(JSONObject row) {
		try {
			return new JSONObject(row.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes fields into row; values go through their JSON text, so numbers come back plain. */
	private static void apply(JSONObject row, JSONObject fields) throws JSONException {
		JSONObject plain = copy(fields);
		Iterator<String> keys = plain.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if ("objectId".equals(key) || "createdAt".equals(key) || "updatedAt".equals(key)) {
				continue;
			}
			Object v = plain.get(key);
			if (v instanceof JSONObject && "Relation".equals(((JSONObject) v).optString("__op"))) {
				JSONObject op = (JSONObject) v;
				relationEdit(row, key, ids(op.optJSONArray("add")), ids(op.optJSONArray("remove")));
			} else {
				row.put(key, v);
			}
		}
	}

	private static List<String> ids(JSONArray arr) {
		List<String> ids = new ArrayList<String>();
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				ids.add(arr.optString(i));
			}
		}
		return ids;
	}

	private static void editRelation(String table, String objectId, String column, Collection<String> add,
			Collection<String> remove) {
		JSONObject row = objectId == null ? null : table(table).get(objectId);
		if (row == null) {
			throw new IllegalArgumentException("object not found for " + objectId);
		}
		try {
			relationEdit(row, column, add, remove);
			row.put("updatedAt", now());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		sUpdatedSeq.put(objectId, ++sSeq);
	}

	private static void relationEdit(JSONObject row, String column, Collection<String> add,
			Collection<String> remove) throws JSONException {
		List<String> ids = new ArrayList<String>();
		JSONArray old = row.optJSONArray(column);
		if (old != null) {
			for (int i = 0; i < old.length(); i++) {
				ids.add(old.optString(i));
			}
		}
		if (add != null) {
			for (String id : add) {
				if (!ids.contains(id)) {
					ids.add(id);
				}
			}
		}
		if (remove != null) {
			ids.removeAll(remove);
		}
		row.put(column, new JSONArray(ids));
	}

	/**
	 * The comparable core of a value: the objectId of a pointer or of an expanded row, the iso of
	 * a date, text, a number as a Double, a Boolean; null for a missing value.
	 */
	private static Object scalar(Object v) {
		if (v == null || v == JSONObject.NULL) {
			return null;
		}
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			if ("Date".equals(o.optString("__type"))) {
				return o.optString("iso");
			}
			return o.has("objectId") ? o.optString("objectId") : o.toString();
		}
		if (v instanceof Number) {
			return Double.valueOf(v.toString());
		}
		if (v instanceof Boolean || v instanceof String) {
			return v;
		}
		return v.toString();
	}
}
