/*
 * Tests ContactsActivity in the three modes the "Type" extra selects: 0 is the browsing directory,
 * 1 answers with one tapped user, and 2 answers with the ticked users of a project. setUp creates
 * two departments and eleven users. It also registers a receiver that collects every
 * "select.user.finish" broadcast, because the pickers answer through that broadcast rather than an
 * activity result. Each test builds its screen through open(), which runs the main looper so the
 * user list has loaded before rows are read.
 */
package builder.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import builder.TestData;
import builder.ui.main.MainActivity;
import builder.ui.project.ProjectData;
import builder.view.MyLetterView;

import buider.bean.project.Project;

import cn.bmob.im.bean.BmobChatUser;

import com.chat.demo.ui.ChatActivity;
import com.lorrabex.bean.Department;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The internal directory and its two pickers.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private Application app;
	private User wang, li, zhang, me;
	/**
	 * A fresh list per test; the receiver appends every answer, so a picker that broadcast twice
	 * would show up in its size.
	 */
	private final List<Intent> answers = new ArrayList<Intent>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Department design = ProjectData.department(app, "设计部");
		Department site = ProjectData.department(app, "工程部");
		ProjectData.user(app, "安琪", "13800000001", "an@example.com", design, "造价员");
		ProjectData.user(app, "陈静", "13800000002", "chen@example.com", design, "资料员");
		ProjectData.user(app, "冯雪", "13800000003", "feng@example.com", site, "监理员");
		ProjectData.user(app, "何军", "13800000004", "he@example.com", site, "监理员");
		li = ProjectData.user(app, "李娜", "13800000005", "li@example.com", site, "内业员");
		wang = ProjectData.user(app, "王芳", "13800000007", "wang@example.com", site, "监理工程师");
		ProjectData.user(app, "吴磊", "13800000008", "wu@example.com", site, "监理员");
		zhang = ProjectData.user(app, "张伟", "13800000009", "zhang@example.com", site, "总监");
		ProjectData.user(app, "赵敏", "13800000010", "zhao@example.com", design, "设计师");
		// This user has no phone, email, department or position, and the name starts with a digit,
		// so it sorts last under the "#" header.
		ProjectData.user(app, "1号机", null, null, null, null);
		// The user created last; myOwnCardHasNoChatButton expects this user's own card to hide the
		// chat button.
		me = ProjectData.user(app, "孙工", "13800000006", "sun@example.com", site, "监理工程师");
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, new IntentFilter("select.user.finish"));
	}

	private ContactsActivity open(Intent intent) {
		ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
		TestData.idle();
		return contacts;
	}

	/** The picker as TaskAddActivity (Type 1) or UserLayout (Type 2) opens it. */
	private ContactsActivity openPicker(int type, ArrayList<User> selected, String projectId) {
		Intent intent = new Intent(app, ContactsActivity.class);
		intent.putExtra("Type", type);
		// Selected and ProjectId travel together; with no selection, neither extra is sent.
		if (selected != null) {
			intent.putExtra("Selected", selected);
			intent.putExtra("ProjectId", projectId);
		}
		return open(intent);
	}

	private static View row(ContactsActivity contacts, int position) {
		ListView list = (ListView) contacts.findViewById(R.id.list_friends);
		return list.getAdapter().getView(position, null, list);
	}

	private static List<String> names(ContactsActivity contacts) {
		ListView list = (ListView) contacts.findViewById(R.id.list_friends);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(text(row(contacts, i), R.id.tv_friend_name));
		}
		return names;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static List<String> ids(List<User> users) {
		List<String> ids = new ArrayList<String>();
		for (User user : users) {
			ids.add(user.getObjectId());
		}
		return ids;
	}

	@Test
	public void theDirectoryIsSortedByPinyinAndATapShowsTheContactWithEmail() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestData.idle();
		main.findViewById(R.id.ibtn_contact).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The contacts button on the main screen opens the plain directory, Type 0.
		assertEquals(0, intent.getIntExtra("Type", -1));
		ContactsActivity contacts = open(intent);

		// The order follows the pinyin initials A, C, F, H, L, S, W, W, Z, Z, with the digit-led
		// name after all letters.
		assertEquals(Arrays.asList("安琪", "陈静", "冯雪", "何军", "李娜", "孙工", "王芳", "吴磊", "张伟", "赵敏", "1号机"),
				names(contacts));
		// Row 6 is the first of the W group, so it shows the letter header; row 7 shares the
		// letter and hides it.
		assertEquals("W", text(row(contacts, 6), R.id.alpha));
		assertEquals(View.GONE, row(contacts, 7).findViewById(R.id.alpha).getVisibility());
		assertEquals("#", text(row(contacts, 10), R.id.alpha));
		// Directory mode shows no confirm button and no checkboxes, since nothing is picked.
		assertEquals(View.GONE, contacts.findViewById(R.id.ibtn_confirm).getVisibility());
		assertEquals(View.GONE, row(contacts, 0).findViewById(R.id.cb_select).getVisibility());

		// The letter bar: a touch on "H" brings the H group to the top.
		MyLetterView letters = (MyLetterView) contacts.findViewById(R.id.right_letter);
		// The test treats the bar as 27 equal slots, counting A as slot 0. 7.5/27 of the height is
		// the middle of slot 7, which is H.
		float y = letters.getHeight() * 7.5f / 27;
		long now = SystemClock.uptimeMillis();
		letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		TestData.idle();
		assertEquals("H", ((TextView) contacts.findViewById(R.id.dialog)).getText().toString());
		// The H group has one person, who sits at position 3 after the A, C and F rows.
		assertEquals(3, ((ListView) contacts.findViewById(R.id.list_friends)).getFirstVisiblePosition());
		letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));

		// Search by pinyin.
		((EditText) contacts.findViewById(R.id.et_msg_search)).setText("w");
		// A single letter matches the names whose pinyin starts with it, here the two W users.
		assertEquals(Arrays.asList("王芳", "吴磊"), names(contacts));
		((EditText) contacts.findViewById(R.id.et_msg_search)).setText("");

		// Row 4 is li, whose card is checked field by field below.
		row(contacts, 4).performClick();
		Intent infoIntent = shadowOf(app).getNextStartedActivity();
		ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class, infoIntent).setup().get();
		View card = info.getWindow().getDecorView();
		assertEquals("李娜", text(card, R.id.tv_name));
		assertEquals("13800000005", text(card, R.id.et_tel));
		assertEquals("li@example.com", text(card, R.id.et_email));
		assertEquals("工程部", text(card, R.id.et_department));
		assertEquals("内业员", text(card, R.id.et_position));
		assertEquals(View.VISIBLE, info.findViewById(R.id.btn_chat).getVisibility());

		info.findViewById(R.id.btn_chat).performClick();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		BmobChatUser to = (BmobChatUser) chat.getSerializableExtra("user");
		// The chat screen gets li as a BmobChatUser with the same objectId and name.
		assertEquals(li.getObjectId(), to.getObjectId());
		assertEquals("李娜", to.getUsername());

		// A user without a department: a reused row and the card show none.
		ListView list = (ListView) contacts.findViewById(R.id.list_friends);
		// Position 10 is bound into li's row view, so a department left over from the earlier bind
		// would fail this check.
		View reused = list.getAdapter().getView(10, row(contacts, 4), list);
		assertEquals("", text(reused, R.id.tv_department));
		// The click follows the rebinding and opens the card of the user at position 10, not li's.
		reused.performClick();
		ContactInfoActivity none = Robolectric.buildActivity(ContactInfoActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("1号机", text(none.getWindow().getDecorView(), R.id.tv_name));
		assertEquals("", text(none.getWindow().getDecorView(), R.id.et_department));
	}

	@Test
	public void myOwnCardHasNoChatButton() {
		Intent intent = new Intent(app, ContactsActivity.class);
		intent.putExtra("Type", 0);
		ContactsActivity contacts = open(intent);
		// Row 5 is the last-created user, who sorts under S.
		row(contacts, 5).performClick();
		ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();

		assertEquals("孙工", text(info.getWindow().getDecorView(), R.id.tv_name));
		assertEquals(View.GONE, info.findViewById(R.id.btn_chat).getVisibility());
	}

	@Test
	public void pickOneAnswersWithTheTappedUser() {
		ContactsActivity contacts = openPicker(1, null, null);
		// Pick-one mode hides confirm because the tap itself answers.
		assertEquals(View.GONE, contacts.findViewById(R.id.ibtn_confirm).getVisibility());

		// Row 6 is wang, the first of the W group.
		row(contacts, 6).performClick();
		TestData.idle();

		assertEquals(1, answers.size());
		User picked = (User) answers.get(0).getSerializableExtra("user");
		assertEquals(wang.getObjectId(), picked.getObjectId());
		assertEquals("王芳", picked.getUsername());
		assertTrue(contacts.isFinishing());
		// The pick is answered only by the broadcast and finish(); no further screen is started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void pickSeveralListsOnlyTheProjectsPeopleAndAnswersWithTheTicked() {
		// Only these four users are on the project, so the picker must hide the other seven.
		Project project = ProjectData.project(app, "滨江花园", "浙江", "杭州", zhang, li, wang, me);
		ContactsActivity contacts = openPicker(2, new ArrayList<User>(Arrays.asList(li)), project.getObjectId());

		// The project's people keep the pinyin order L, S, W, Z.
		assertEquals(Arrays.asList("李娜", "孙工", "王芳", "张伟"), names(contacts));
		// li came in through Selected, so that row starts ticked.
		assertTrue(((CheckBox) row(contacts, 0).findViewById(R.id.cb_select)).isChecked());
		CheckBox zhangBox = (CheckBox) row(contacts, 3).findViewById(R.id.cb_select);
		assertEquals(View.VISIBLE, zhangBox.getVisibility());
		assertFalse(zhangBox.isChecked());

		// Row 3 is ticked once, and row 2 is ticked then unticked, which leaves it out of the
		// answer.
		row(contacts, 3).performClick();
		row(contacts, 2).performClick();
		row(contacts, 2).performClick();
		contacts.findViewById(R.id.ibtn_confirm).performClick();
		TestData.idle();

		assertEquals(1, answers.size());
		@SuppressWarnings("unchecked")
		List<User> picked = (List<User>) answers.get(0).getSerializableExtra("Users");
		// The answer holds the preselected user and the newly ticked one, with the double-tapped
		// row dropped.
		assertEquals(Arrays.asList(li.getObjectId(), zhang.getObjectId()), ids(picked));
		assertTrue(contacts.isFinishing());
	}
}
