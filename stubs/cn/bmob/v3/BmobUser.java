// Stand-in for the Bmob SDK's BmobUser: an account in the "_User" table, and the signed-in user.
package cn.bmob.v3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import android.content.Context;

import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.server.BmobServer;

/**
 * The app has no login screen: the signed-in user is taken as cached from an earlier login. The
 * stand-in keeps signUp and login so the start and the tests can sign a user in. Passwords are
 * kept here, never in the rows a query returns.
 */
public class BmobUser extends BmobObject {
	private static final long serialVersionUID = 1L;

	/** The code of a taken username, of a wrong username/password, of a wrong old password. */
	private static final int ERROR_USERNAME_TAKEN = 202;
	private static final int ERROR_LOGIN = 101;
	private static final int ERROR_OLD_PASSWORD = 210;
	private static final int ERROR_NO_USER = 9024;

	/** objectId of each user -> password. */
	private static final Map<String, String> sPasswords = new HashMap<String, String>();
	private static String sCurrentUserId;

	private String username;
	private String password;
	private String email;
	private String mobilePhoneNumber;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	/** The signed-in user, or null. */
	public static BmobUser getCurrentUser(Context context) {
		return getCurrentUser(context, BmobUser.class);
	}

	/** The signed-in user as the given class, or null. */
	public static <T> T getCurrentUser(Context context, Class<T> cls) {
		JSONObject row = BmobServer.get("_User", sCurrentUserId);
		return row == null ? null : BmobJson.toBean(row, cls);
	}

	/** Adds this user (username and password needed, username unique) and signs it in. */
	public void signUp(Context context, final SaveListener listener) {
		Bmob.post(new Runnable() {
			@Override
			public void run() {
				if (username == null || password == null) {
					listener.onFailure(ERROR_LOGIN, "username and password are needed");
					return;
				}
				if (!BmobServer.find("_User", "username", username).isEmpty()) {
					listener.onFailure(ERROR_USERNAME_TAKEN, "username '" + username + "' already taken.");
					return;
				}
				fill(BmobServer.insert("_User", BmobJson.toRow(BmobUser.this)));
				sPasswords.put(getObjectId(), password);
				sCurrentUserId = getObjectId();
				listener.onSuccess();
			}
		});
	}

	/** Signs in with this object's username and password; on success it carries the user's objectId. */
	public void login(Context context, final SaveListener listener) {
		Bmob.post(new Runnable() {
			@Override
			public void run() {
				List<JSONObject> rows = BmobServer.find("_User", "username", username);
				if (rows.isEmpty() || password == null
						|| !password.equals(sPasswords.get(rows.get(0).optString("objectId")))) {
					listener.onFailure(ERROR_LOGIN, "username or password incorrect.");
					return;
				}
				fill(rows.get(0));
				sCurrentUserId = getObjectId();
				listener.onSuccess();
			}
		});
	}

	/** Changes the signed-in user's password when oldPassword is right. */
	public static void updateCurrentUserPassword(Context context, final String oldPassword,
			final String newPassword, final UpdateListener listener) {
		Bmob.post(new Runnable() {
			@Override
			public void run() {
				if (sCurrentUserId == null) {
					listener.onFailure(ERROR_NO_USER, "no user signed in");
					return;
				}
				if (oldPassword == null || !oldPassword.equals(sPasswords.get(sCurrentUserId))) {
					listener.onFailure(ERROR_OLD_PASSWORD, "old password incorrect.");
					return;
				}
				sPasswords.put(sCurrentUserId, newPassword);
				try {
					BmobServer.update("_User", sCurrentUserId, new JSONObject());
				} catch (RuntimeException e) {
					listener.onFailure(ERROR_OTHER, String.valueOf(e.getMessage()));
					return;
				}
				listener.onSuccess();
			}
		});
	}

	/** Signs the current user out. */
	public static void logout(Context context) {
		sCurrentUserId = null;
	}

	/** No accounts and nobody signed in (Bmob.initialize). */
	static void reset() {
		sPasswords.clear();
		sCurrentUserId = null;
	}
}
