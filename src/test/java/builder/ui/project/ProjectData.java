package builder.ui.project;

import android.content.Context;

import builder.TestData;

import buider.bean.project.Project;
import buider.bean.project.ProjectExternal;
import buider.bean.project.ProjectUnit;

import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.server.BmobServer;

import com.lorrabex.bean.Department;
import com.lorrabex.bean.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The firm's people and projects as the back office keeps them, written through the Bmob stand-in.
 */
public class ProjectData {

	/** A department row. */
	public static Department department(Context context, String name) {
		Department dept = new Department();
		dept.name = name;
		return TestData.save(context, dept);
	}

	/**
	 * Signs a user up (or in) and fills in the profile; the user stays signed in, so sign the
	 * acting user in last.
	 */
	public static User user(Context context, String name, String phone, String email, Department dept,
			String position) {
		User me = TestData.signIn(context, name);
		User profile = new User();
		profile.setMobilePhoneNumber(phone);
		profile.setEmail(email);
		profile.department = dept;
		profile.position = position;
		profile(context, me, profile);
		return TestData.signIn(context, name);
	}

	/** Writes the fields set in profile over user's row, as the profile screens save them. */
	public static void profile(Context context, User user, User profile) {
		final String[] error = new String[1];
		profile.update(context, user.getObjectId(), new UpdateListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int code, String msg) {
				error[0] = msg;
			}
		});
		TestData.idle();
		if (error[0] != null) {
			throw new AssertionError("profile of " + user.getUsername() + " not saved: " + error[0]);
		}
	}

	/** A project with its manager, documenter (may be null) and engineers. */
	public static Project project(Context context, String name, String province, String city, User manager,
			User documenter, User... engineers) {
		Project project = new Project();
		project.name = name;
		project.province = province;
		project.city = city;
		project.manager = manager;
		project.documenter = documenter;
		project.engineer = new BmobRelation();
		for (User engineer : engineers) {
			project.engineer.add(engineer);
		}
		return TestData.save(context, project);
	}

	/** Sets number, money, street and location of a project, as the office fills them in. */
	public static void details(Project project, String number, int money, String street, double latitude,
			double longitude) {
		try {
			JSONObject location = new JSONObject();
			location.put("__type", "GeoPoint");
			location.put("latitude", latitude);
			location.put("longitude", longitude);
			JSONObject fields = new JSONObject();
			fields.put("number", number);
			fields.put("money", money);
			fields.put("street", street);
			fields.put("location", location);
			BmobServer.update("Project", project.getObjectId(), fields);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A unit taking part in a project. */
	public static ProjectUnit unit(Context context, Project project, String name) {
		ProjectUnit unit = new ProjectUnit();
		unit.project = project;
		unit.name = name;
		return TestData.save(context, unit);
	}

	/** A person of a unit outside the firm who works on a project. */
	public static ProjectExternal external(Context context, Project project, ProjectUnit unit, String name,
			String tel, String unitname) {
		ProjectExternal external = new ProjectExternal();
		external.project = project;
		external.projectUnit = unit;
		external.name = name;
		external.tel = tel;
		external.unitname = unitname;
		return TestData.save(context, external);
	}
}
