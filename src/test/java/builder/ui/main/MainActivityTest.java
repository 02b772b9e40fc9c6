/*
 * Exercises the main screen and the screens it opens: the tab bar and its add button, the header's
 * profile and contacts taps, double back to exit, the home links and document categories, a
 * received chat message reaching home, and password change with logout. setUp signs in one user
 * before each test, and startMain builds MainActivity and idles so its SDK loads settle.
 * nextStarted takes intents off the application's queue of started activities, so a start from any
 * activity is read there, one per call.
 */
package builder.ui.main;

import static builder.TestData.idle;
import static builder.TestData.save;
import static builder.TestData.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import buider.bean.project.DocumentCategory;
import builder.ui.contacts.ContactsActivity;
import builder.ui.flow.FlowListActivity;
import builder.ui.flow.FlowTodoActivity;
import builder.ui.setting.PasswordSetActivity;
import builder.ui.setting.SetMyInfoActivity;
import builder.ui.task.TaskAddActivity;
import builder.ui.task.TaskTodoActivity;

import cn.bmob.im.BmobChatManager;
import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobMsg;
import cn.bmob.v3.BmobUser;
import cn.pedant.SweetAlert.SweetAlertDialog;

import com.chat.demo.ui.ChatActivity;
import com.lorrabex.bean.User;
import com.solsalio.kl.DocumentListActivity;
import com.solsalio.kl.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;
	private User me;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		me = signIn(app, "王监理");
	}

	/**
	 * Idling after setup lets the data queries the screen starts deliver before a test reads any
	 * views.
	 */
	private MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	private Intent nextStarted() {
		// Each call removes the intent it returns, so every expected start must be read in order.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void startShowsFourTabsAndTheAddButtonOnFlowAndTaskTabs() {
		MainActivity main = startMain();
		FragmentTabHost host = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		List<String> titles = new ArrayList<String>();
		tabTitles(host, titles);
		assertEquals(Arrays.asList("首页", "项目", "流程", "任务"), titles);
		View add = main.findViewById(R.id.ibtn_add);
		// The add button is hidden on the first tab, the home tab.
		assertEquals(View.GONE, add.getVisibility());

		// Tab 2 is the flow tab; there the add button opens the flow list.
		host.setCurrentTab(2);
		idle();
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		assertEquals(FlowListActivity.class.getName(), nextStarted().getComponent().getClassName());

		// The button stays visible on tab 3 and now opens the task form, so its target follows the
		// current tab.
		host.setCurrentTab(3);
		idle();
		add.performClick();
		assertEquals(TaskAddActivity.class.getName(), nextStarted().getComponent().getClassName());

		host.setCurrentTab(1);
		idle();
		assertEquals(View.GONE, add.getVisibility());
	}

	/**
	 * Walks the tree depth first and collects the text of each view with id R.id.textview, so
	 * titles come out in the tab bar's layout order.
	 */
	private static void tabTitles(View view, List<String> titles) {
		if (view.getId() == R.id.textview) {
			titles.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				tabTitles(((ViewGroup) view).getChildAt(i), titles);
			}
		}
	}

	@Test
	public void headerOpensProfileAndContacts() {
		MainActivity main = startMain();
		// Touches at the views' centres, through the window: on the home tab the add button is gone.
		tap(main, main.findViewById(R.id.iv_avatar));
		// The profile receives the signed-in user's objectId.
		Intent profile = nextStarted();
		assertEquals(SetMyInfoActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(me.getObjectId(), profile.getStringExtra("UserId"));

		tap(main, main.findViewById(R.id.ibtn_contact));
		Intent contacts = nextStarted();
		assertEquals(ContactsActivity.class.getName(), contacts.getComponent().getClassName());
		// Type 0 opens the contacts plainly, unlike the single (1) and multiple (2) pickers used
		// by the flow screens.
		assertEquals(0, contacts.getIntExtra("Type", -1));
	}

	private static void tap(Activity activity, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates of the centre: a view at x 100 with width 40 gets x 120.
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// ACTION_UP 50 ms after ACTION_DOWN at the same point makes a tap, then idle lets any
		// start it triggers run.
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	@Test
	public void backExitsOnlyWhenPressedTwiceWithinTwoSeconds() throws InterruptedException {
		MainActivity main = startMain();
		// The first press only warns with a toast.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

		// The app reads the wall clock.
		Thread.sleep(2100);
		// More than two seconds later, the press counts as a first press again and only warns.
		main.onBackPressed();
		assertFalse(main.isFinishing());

		// A press right after the previous one exits.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void homeOpensTheToDoListsAndTheDocumentsOfACategory() {
		DocumentCategory category = new DocumentCategory();
		category.name = "施工规范";
		// The category is saved before MainActivity starts, so the home list loads it on start.
		save(app, category);
		MainActivity main = startMain();

		main.findViewById(R.id.tv_task_todo).performClick();
		assertEquals(TaskTodoActivity.class.getName(), nextStarted().getComponent().getClassName());
		main.findViewById(R.id.tv_flow_todo).performClick();
		assertEquals(FlowTodoActivity.class.getName(), nextStarted().getComponent().getClassName());

		ListView categories = (ListView) main.findViewById(R.id.lv_category);
		assertEquals(1, categories.getAdapter().getCount());
		// The adapter holds the category names as plain strings.
		assertEquals("施工规范", categories.getAdapter().getItem(0));
		// Clicks position 0 with no row view; the screen passes the category's objectId as
		// "CategoryId".
		categories.performItemClick(null, 0, 0);
		Intent documents = nextStarted();
		assertEquals(DocumentListActivity.class.getName(), documents.getComponent().getClassName());
		assertEquals(category.getObjectId(), documents.getStringExtra("CategoryId"));
	}

	@Test
	public void chatSendsAndAReceivedMessageShowsOnHome() {
		User other = signIn(app, "李工");
		// Signing in the other user first creates his account; signing in again makes the test
		// user current before the screen starts.
		me = signIn(app, "王监理");
		MainActivity main = startMain();

		BmobChatUser target = new BmobChatUser();
		target.setObjectId(other.getObjectId());
		target.setUsername(other.getUsername());
		Intent intent = new Intent(app, ChatActivity.class).putExtra("user", target);
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		((EditText) chat.get().findViewById(R.id.et_message)).setText("明天几点验收？");
		chat.get().findViewById(R.id.btn_send).performClick();
		ListView messages = (ListView) chat.get().findViewById(R.id.lv_message);
		assertEquals(1, messages.getAdapter().getCount());
		assertEquals("明天几点验收？", ((BmobMsg) messages.getAdapter().getItem(0)).getContent());
		// The chat screen is torn down before the other user signs in.
		chat.pause().stop().destroy();

		// The other user answers from his device.
		signIn(app, "李工");
		BmobChatUser to = new BmobChatUser();
		to.setObjectId(me.getObjectId());
		// The message is built for the test user's id and sent through the IM manager while the
		// other user is signed in.
		BmobChatManager.getInstance(app).sendTextMessage(to, BmobMsg.createTextSendMsg(app, me.getObjectId(), "九点"));
		signIn(app, "王监理");

		// The IM service's poll pushes it to MainActivity, which refreshes home.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		ListView recents = (ListView) main.findViewById(R.id.lv_recent);
		assertEquals(1, recents.getAdapter().getCount());
		View row = recents.getAdapter().getView(0, null, recents);
		// The newest message text shows in the home screen's recent row.
		assertEquals("九点", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());
	}

	@Test
	public void profileChangesThePasswordOnlyWithTheRightOldOneAndLogsOut() {
		MainActivity main = startMain();
		Intent intent = new Intent(app, SetMyInfoActivity.class).putExtra("UserId", me.getObjectId());
		SetMyInfoActivity info = Robolectric.buildActivity(SetMyInfoActivity.class, intent).setup().get();
		idle();
		assertEquals("王监理", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());

		info.findViewById(R.id.btn_password).performClick();
		assertEquals(PasswordSetActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Built directly rather than from the recorded intent, since it needs no extras.
		PasswordSetActivity password = Robolectric.buildActivity(PasswordSetActivity.class).setup().get();
		((EditText) password.findViewById(R.id.et_old_password)).setText("wrong");
		((EditText) password.findViewById(R.id.et_new_password_1)).setText("654321");
		((EditText) password.findViewById(R.id.et_new_password_2)).setText("654321");
		password.findViewById(R.id.ibtn_confirm).performClick();
		idle();
		// A wrong old password ends in an error dialog.
		assertEquals(SweetAlertDialog.ERROR_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType());

		// A fresh screen is built for the second attempt, with the password the test users were
		// given.
		password = Robolectric.buildActivity(PasswordSetActivity.class).setup().get();
		((EditText) password.findViewById(R.id.et_old_password)).setText(builder.TestData.PASSWORD);
		((EditText) password.findViewById(R.id.et_new_password_1)).setText("654321");
		((EditText) password.findViewById(R.id.et_new_password_2)).setText("654321");
		password.findViewById(R.id.ibtn_confirm).performClick();
		idle();
		assertEquals(SweetAlertDialog.SUCCESS_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlerType());

		// Logout finishes the profile and the main screen and clears the current user.
		info.findViewById(R.id.btn_logout).performClick();
		idle();
		assertTrue(info.isFinishing());
		assertTrue(main.isFinishing());
		assertNull(BmobUser.getCurrentUser(app));
	}
}
