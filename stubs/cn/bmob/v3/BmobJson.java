// Stand-in for the Bmob SDK's conversion between beans and the server's JSON rows.
package cn.bmob.v3;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.server.BmobServer;

/**
 * Beans go to the server as rows of their non-null public and private fields (objectId and the
 * timestamps stay the server's); rows come back into beans through Gson, pointers as beans that
 * carry their objectId (or the whole row when included), dates as BmobDate.
 */
final class BmobJson {

	/** Relation columns come back as an id list the bean can't hold; the bean gets null. */
	private static final Gson GSON = new GsonBuilder().registerTypeAdapter(BmobRelation.class,
			new TypeAdapter<BmobRelation>() {
				@Override
				public void write(JsonWriter out, BmobRelation value) throws IOException {
					out.nullValue();
				}

				@Override
				public BmobRelation read(JsonReader in) throws IOException {
					in.skipValue();
					return null;
				}
			}).create();

	private BmobJson() {
	}

	/** The columns a bean writes: every non-null field below BmobObject; never the password. */
	static JSONObject toRow(BmobObject bean) {
		JSONObject row = new JSONObject();
		try {
			for (Class<?> c = bean.getClass(); c != BmobObject.class && c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || row.has(f.getName())
							|| (c == BmobUser.class && "password".equals(f.getName()))) {
						continue;
					}
					f.setAccessible(true);
					Object v = f.get(bean);
					if (v == null) {
						continue;
					}
					if (v instanceof BmobRelation) {
						row.put(f.getName(), relationOp((BmobRelation) v));
					} else {
						row.put(f.getName(), toValue(v));
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return row;
	}

	/** A bean as a whole object inside an array column: its own id and times with its columns. */
	static JSONObject toObject(BmobObject bean) throws JSONException {
		JSONObject o = toRow(bean);
		if (bean.getObjectId() != null) {
			o.put("objectId", bean.getObjectId());
		}
		if (bean.getCreatedAt() != null) {
			o.put("createdAt", bean.getCreatedAt());
		}
		if (bean.getUpdatedAt() != null) {
			o.put("updatedAt", bean.getUpdatedAt());
		}
		return o;
	}

	/** A field or where-clause value in the server's form. */
	static Object toValue(Object v) throws JSONException {
		if (v == null) {
			return JSONObject.NULL;
		}
		if (v instanceof BmobObject) {
			BmobObject o = (BmobObject) v;
			return BmobServer.pointer(o.getTableName(), o.getObjectId());
		}
		if (v instanceof BmobPointer) {
			BmobPointer p = (BmobPointer) v;
			return BmobServer.pointer(p.getClassName(), p.getObjectId());
		}
		if (v instanceof BmobDate) {
			return BmobServer.date(((BmobDate) v).getDate());
		}
		if (v instanceof BmobGeoPoint) {
			BmobGeoPoint g = (BmobGeoPoint) v;
			JSONObject o = new JSONObject();
			o.put("__type", "GeoPoint");
			o.put("latitude", g.getLatitude());
			o.put("longitude", g.getLongitude());
			return o;
		}
		if (v instanceof BmobFile) {
			BmobFile file = (BmobFile) v;
			JSONObject o = new JSONObject();
			o.put("__type", "File");
			o.put("filename", file.getFilename());
			o.put("url", file.getUrl());
			return o;
		}
		if (v instanceof Collection) {
			JSONArray arr = new JSONArray();
			for (Object e : (Collection<?>) v) {
				arr.put(e instanceof BmobObject ? toObject((BmobObject) e) : toValue(e));
			}
			return arr;
		}
		if (v instanceof Map) {
			JSONObject o = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				o.put(String.valueOf(e.getKey()), toValue(e.getValue()));
			}
			return o;
		}
		if (v instanceof String || v instanceof Boolean) {
			return v;
		}
		return new JSONTokener(GSON.toJson(v)).nextValue();
	}

	private static JSONObject relationOp(BmobRelation relation) throws JSONException {
		JSONArray add = new JSONArray();
		for (BmobObject o : relation.getAdded()) {
			add.put(o.getObjectId());
		}
		JSONArray remove = new JSONArray();
		for (BmobObject o : relation.getRemoved()) {
			remove.put(o.getObjectId());
		}
		JSONObject op = new JSONObject();
		op.put("__op", "Relation");
		op.put("add", add);
		op.put("remove", remove);
		return op;
	}

	/** A row as a bean of the given class. */
	static <T> T toBean(JSONObject row, Class<T> cls) {
		return GSON.fromJson(row.toString(), cls);
	}
}
