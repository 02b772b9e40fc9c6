// Stand-in for the Bmob SDK's BmobQuery: finds rows of the in-process server and returns beans.
package cn.bmob.v3;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.server.BmobServer;

/**
 * The table and the bean class come from the listener's type argument. Without setLimit at most
 * 100 rows come back.
 */
public class BmobQuery<T> {

	private static final int DEFAULT_LIMIT = 100;

	private static final int EQ = 0, NE = 1, GTE = 2, LT = 3, LTE = 4, RELATED = 5;

	/** One where clause: key, operator, value (in the server's form, or a BmobPointer). */
	private static class Where {
		final String key;
		final int op;
		final Object value;

		Where(String key, int op, Object value) {
			this.key = key;
			this.op = op;
			this.value = value;
		}
	}

	private final List<Where> mWheres = new ArrayList<Where>();
	private List<BmobQuery<T>> mOr;
	private String mInclude;
	private String mKeys;
	private String mOrder;
	private int mLimit = DEFAULT_LIMIT;
	private int mSkip;

	/** Equal to value; on a pointer column also a plain objectId, on a relation column "contains". */
	public BmobQuery<T> addWhereEqualTo(String key, Object value) {
		return where(key, EQ, value);
	}

	public BmobQuery<T> addWhereNotEqualTo(String key, Object value) {
		return where(key, NE, value);
	}

	public BmobQuery<T> addWhereGreaterThanOrEqualTo(String key, Object value) {
		return where(key, GTE, value);
	}

	public BmobQuery<T> addWhereLessThan(String key, Object value) {
		return where(key, LT, value);
	}

	public BmobQuery<T> addWhereLessThanOrEqualTo(String key, Object value) {
		return where(key, LTE, value);
	}

	/** Rows held in the relation column key of the row the pointer names. */
	public BmobQuery<T> addWhereRelatedTo(String key, BmobPointer pointer) {
		mWheres.add(new Where(key, RELATED, pointer));
		return this;
	}

	/** Rows that also match at least one of the queries. */
	public BmobQuery<T> or(List<BmobQuery<T>> queries) {
		mOr = new ArrayList<BmobQuery<T>>(queries);
		return this;
	}

	/** Comma list of pointer columns to return in full; dotted entries expand each step. */
	public BmobQuery<T> include(String keys) {
		mInclude = keys;
		return this;
	}

	/** Comma list of the columns to return; objectId, createdAt and updatedAt always come. */
	public BmobQuery<T> addQueryKeys(String keys) {
		mKeys = keys;
		return this;
	}

	/** Comma list of columns, '-' before a column for descending. */
	public BmobQuery<T> order(String order) {
		mOrder = order;
		return this;
	}

	public BmobQuery<T> setLimit(int limit) {
		mLimit = limit;
		return this;
	}

	public BmobQuery<T> setSkip(int skip) {
		mSkip = skip;
		return this;
	}

	public void findObjects(Context context, final FindListener<T> listener) {
		final Class<T> cls = resultClass(listener);
		Bmob.post(new Runnable() {
			@Override
			public void run() {
				List<T> result = new ArrayList<T>();
				try {
					Bmob.checkNetwork(context);
					for (JSONObject row : find(BmobServer.tableOf(cls))) {
						result.add(BmobJson.toBean(row, cls));
					}
				} catch (RuntimeException e) {
					listener.onError(BmobObject.ERROR_OTHER, String.valueOf(e.getMessage()));
					return;
				}
				listener.onSuccess(result);
			}
		});
	}

	public void getObject(Context context, final String objectId, final GetListener<T> listener) {
		final Class<T> cls = resultClass(listener);
		Bmob.post(new Runnable() {
			@Override
			public void run() {
				T bean;
				try {
					Bmob.checkNetwork(context);
					JSONObject row = BmobServer.get(BmobServer.tableOf(cls), objectId);
					if (row == null) {
						listener.onFailure(BmobObject.ERROR_NOT_FOUND, "object not found for " + objectId);
						return;
					}
					bean = BmobJson.toBean(shape(row), cls);
				} catch (RuntimeException e) {
					listener.onFailure(BmobObject.ERROR_OTHER, String.valueOf(e.getMessage()));
					return;
				}
				listener.onSuccess(bean);
			}
		});
	}

	// ------------------------------------------------------------------ internals

	private BmobQuery<T> where(String key, int op, Object value) {
		try {
			mWheres.add(new Where(key, op, BmobJson.toValue(value)));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> resultClass(Object listener) {
		Type t = listener.getClass().getGenericSuperclass();
		Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
		if (arg instanceof ParameterizedType) {
			arg = ((ParameterizedType) arg).getRawType();
		}
		return (Class<T>) arg;
	}

	/** The matching rows of a table, ordered, paged and shaped (keys, includes). */
	private List<JSONObject> find(String table) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject row : BmobServer.findAll(table)) {
			if (matches(row)) {
				rows.add(row);
			}
		}
		if (mOrder != null) {
			Collections.sort(rows, comparator());
		}
		List<JSONObject> page = new ArrayList<JSONObject>();
		for (int i = mSkip; i < rows.size() && page.size() < mLimit; i++) {
			page.add(shape(rows.get(i)));
		}
		return page;
	}

	private boolean matches(JSONObject row) {
		for (Where w : mWheres) {
			Object col = row.opt(w.key);
			switch (w.op) {
			case EQ:
				if (!BmobServer.matches(col, w.value)) {
					return false;
				}
				break;
			case NE:
				if (BmobServer.matches(col, w.value)) {
					return false;
				}
				break;
			case RELATED:
				BmobPointer p = (BmobPointer) w.value;
				if (!BmobServer.relation(p.getClassName(), p.getObjectId(), w.key).contains(row.optString("objectId"))) {
					return false;
				}
				break;
			default:
				if (!BmobServer.comparable(col, w.value)) {
					return false;
				}
				int c = BmobServer.compare(col, w.value);
				if ((w.op == GTE && c < 0) || (w.op == LT && c >= 0) || (w.op == LTE && c > 0)) {
					return false;
				}
			}
		}
		if (mOr != null && !mOr.isEmpty()) {
			for (BmobQuery<T> q : mOr) {
				if (q.matches(row)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	private Comparator<JSONObject> comparator() {
		final String[] keys = mOrder.split(",");
		return new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				for (String k : keys) {
					String key = k.trim();
					boolean desc = key.startsWith("-");
					if (desc) {
						key = key.substring(1);
					}
					int c = BmobServer.compare(a.opt(key), b.opt(key));
					if (c == 0 && ("createdAt".equals(key) || "updatedAt".equals(key))) {
						// Rows written within one second keep the order they were written in.
						String ida = a.optString("objectId"), idb = b.optString("objectId");
						c = "createdAt".equals(key)
								? Long.compare(BmobServer.createdSeq(ida), BmobServer.createdSeq(idb))
								: Long.compare(BmobServer.updatedSeq(ida), BmobServer.updatedSeq(idb));
					}
					if (c != 0) {
						return desc ? -c : c;
					}
				}
				return 0;
			}
		};
	}

	/** Keeps the asked-for columns and expands the included pointers. */
	private JSONObject shape(JSONObject row) {
		try {
			JSONObject out = row;
			if (mKeys != null) {
				out = new JSONObject();
				for (String k : new String[] { "objectId", "createdAt", "updatedAt" }) {
					if (row.has(k)) {
						out.put(k, row.get(k));
					}
				}
				for (String k : mKeys.split(",")) {
					String key = k.trim();
					if (row.has(key)) {
						out.put(key, row.get(key));
					}
				}
			}
			if (mInclude != null) {
				for (String path : mInclude.split(",")) {
					expand(out, path.trim().split("\\."), 0);
				}
			}
			return out;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Replaces the pointer at parts[i] by its row, then goes on along the path inside it. */
	private static void expand(JSONObject obj, String[] parts, int i) throws JSONException {
		Object v = obj.opt(parts[i]);
		if (!(v instanceof JSONObject)) {
			return;
		}
		JSONObject o = (JSONObject) v;
		if ("Pointer".equals(o.optString("__type"))) {
			JSONObject full = BmobServer.get(o.optString("className"), o.optString("objectId"));
			if (full == null) {
				return;
			}
			obj.put(parts[i], full);
			o = full;
		} else if (!o.has("objectId")) {
			return;
		}
		if (i + 1 < parts.length) {
			expand(o, parts, i + 1);
		}
	}
}
