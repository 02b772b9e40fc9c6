/*
 * Lets a user create a meeting record for a project or open an existing one, depending on whether
 * the intent carries an "ID" extra. For a new meeting, the confirm button checks the type, time,
 * subject and attendees. It then either hands the pictures to the inherited uploadFiles, whose
 * completion arrives in picutureUploadComplete, or saves directly. Both paths end in
 * addMeeting(List), which writes the Meeting to Bmob with pointers to the current user and the
 * project. For an existing meeting, three independent Bmob queries fill the fields, attendees and
 * pictures, and only the subject can be changed when "CanModify" is true.
 */
package builder.ui.other;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import buider.bean.project.Files;
import buider.bean.project.Project;

import builder.bean.daily.Meeting;
import builder.ui.base.PictureActivity;
import builder.utils.DateUtils;
import builder.utils.DialogUtils;
import builder.view.PictureLayout;
import builder.view.UserLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.lorrabex.bean.User;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.solsalio.kl.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 添加,显示,编辑会议
 */
public class MeetingActivity extends PictureActivity implements View.OnClickListener {

	private EditText et_meeting_time;
	private EditText et_type;
	private EditText et_subject;
	private ImageButton ibtn_confirm;
	private UserLayout layout_attendee;// 参会人列表

	/**
	 * Set once from the "CanModify" extra; together with mId it decides between updating the
	 * subject and a read-only view.
	 */
	private boolean mCanModify;
	private String mId;// 如果不为null,表示在修改一个已经存在的文档;否则为添加新的文档
	private int mType = 0;// 0表示没有选择类别
	/**
	 * Object id of the owning project from the "ProjectId" extra; used by the attendee picker, the
	 * project pointer and the daily audit entry.
	 */
	private String mProjectId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting);
		initView();
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		layout_attendee.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_meeting_time:
			selectMeetingDate();
			break;
		case R.id.et_type:
			selectMeetingType();
			break;
		case R.id.ibtn_confirm:
			// New meetings go to addMeeting; an existing meeting without modify rights would also
			// land there, but init hides the button in that case.
			if (mId != null && mCanModify)
				updateMeeting();
			else
				addMeeting();
			break;
		default:
			break;
		}
	}

	@Override
	public void picutureUploadComplete(List<Files> attachment) {
		addMeeting(attachment);
	}

	private void initView() {
		setTitle("会议");
		et_meeting_time = (EditText) findViewById(R.id.et_meeting_time);
		et_type = (EditText) findViewById(R.id.et_type);
		et_subject = (EditText) findViewById(R.id.et_subject);
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		layout_attendee = (UserLayout) findViewById(R.id.layout_attendee);
		layout_picture = (PictureLayout) findViewById(R.id.layout_picture);

		et_meeting_time.setOnClickListener(this);
		et_type.setOnClickListener(this);

		ibtn_confirm.setOnClickListener(this);
	}

	private void init() {
		// The extras must be read first, because every query, the attendee layout and the upload
		// flag below depend on mId and mProjectId.
		mId = getIntent().getStringExtra("ID");
		mProjectId = getIntent().getStringExtra("ProjectId");
		mCanModify = getIntent().getBooleanExtra("CanModify", false);

		layout_attendee.setProjectId(mProjectId);
		if (mId != null) {// 修改/查看已经存在的文档
			// Stays hidden until queryAttendee succeeds, so a failed attendee query leaves it
			// hidden.
			layout_attendee.setVisibility(View.GONE);

			// Time and type pickers are switched off for existing meetings; only the subject stays
			// editable, which matches what updateMeeting sends.
			ibtn_confirm.setVisibility(View.GONE);
			et_meeting_time.setOnClickListener(null);
			et_type.setOnClickListener(null);

			// The three queries run asynchronously and independently; each fills its own part of
			// the screen whenever its callback arrives.
			queryMeetingDetail();
			queryAttendee();
			queryAttachment();
			// A read-only view also blocks typing in the subject; with modify rights, the confirm
			// button hidden above is shown again.
			if (!mCanModify) {
				ibtn_confirm.setVisibility(View.GONE);
				et_subject.setFocusable(false);
			} else
				ibtn_confirm.setVisibility(View.VISIBLE);
		}
		// Picture uploading is enabled only for a new meeting; an existing meeting just displays
		// its attachments.
		layout_picture.setUpload(this, mId == null);
	}

	private void selectMeetingDate() {
		new SlideDateTimePicker.Builder(getSupportFragmentManager()).setListener(new SlideDateTimeListener() {
			@Override
			public void onDateTimeSet(Date date) {
				// addMeeting(List) later parses this text with GlobalVar.YMD_HM_FORMAT, so the
				// trimmed string must fit that pattern or the save quietly stops.
				et_meeting_time.setText(DateUtils.removeSecond(new BmobDate(date).getDate()));
			}

			@Override
			public void onDateTimeCancel() {
			}
		}).setInitialDate(new Date()).build().show();
	}

	private void selectMeetingType() {
		final String[] typeArray = getResources().getStringArray(R.array.meeting_type);
		DialogUtils.getAlertDialog(this, true).setItems(typeArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				et_type.setText(typeArray[which]);
				// mType is one-based so that 0 can mean nothing chosen; picking the first list
				// item (which 0) stores 1.
				mType = which + 1;
				// Index 1 is the second entry of R.array.meeting_type; choosing it fills in the
				// default supervision subject, and any other choice clears the subject.
				if (which == 1)// 如果是例会,显示"监理例会"
					et_subject.setText(getResources().getString(R.string.default_supervision_meeting_subject));
				else
					et_subject.setText("");
			}
		}).show();
	}

	// 修改会议
	private void updateMeeting() {
		// Only the subject is checked; the fresh Meeting carries just that field, which update
		// applies to the record with id mId.
		if (TextUtils.isEmpty(et_subject.getText().toString())) {
			showErrorMessage("会议议题不能为空");
			return;
		}
		Meeting meeting = new Meeting();
		meeting.subject = et_subject.getText().toString();
		meeting.update(this, mId, new UpdateListener() {
			@Override
			public void onSuccess() {
				showSuccessDialog("恭喜! 会议修改成功", "返回上级页面完成审核");
			}

			@Override
			public void onFailure(int code, String msg) {
				ShowToast("修改发生错误:" + msg);
			}
		});
	}

	// 新添加该会议
	private void addMeeting() {
		// Checks run in this order and stop at the first failure, so only one error message shows
		// at a time.
		if (mType == 0)
			showErrorMessage("请选择会议类别");
		else if (TextUtils.isEmpty(et_meeting_time.getText().toString()))
			showErrorMessage("会议时间不能为空");
		else if (TextUtils.isEmpty(et_subject.getText().toString()))
			showErrorMessage("会议议题不能为空");
		else if (!layout_attendee.hasUsers())
			showErrorMessage("请至少选择一位参会人");
		else if (layout_picture.getPictures().size() != 1)// 有照片上传
			uploadFiles();
		else
			addMeeting(null);
	}

	private void addMeeting(List<Files> attachment) {
		Date dt = null;
		try {
			// If the time text does not parse, the method prints the stack trace and returns, with
			// no message to the user and nothing saved.
			dt = GlobalVar.YMD_HM_FORMAT.parse(et_meeting_time.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}

		Meeting meeting = new Meeting();
		meeting.time = new BmobDate(dt);
		meeting.type = mType;
		meeting.subject = et_subject.getText().toString();
		meeting.type = mType;
		// User and Project are built with only an object id, so the saved meeting points at
		// existing records.
		User user = new User();
		user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
		meeting.user = user;
		Project project = new Project();
		project.setObjectId(mProjectId);
		meeting.project = project;

		ArrayList<User> list = layout_attendee.getUsers();
		// Attendees are stored as a relation, which queryAttendee later reads back with
		// addWhereRelatedTo.
		BmobRelation attendee = new BmobRelation();
		for (User u : list)
			attendee.add(u);
		meeting.attendee = attendee;

		// With a null list no attachment relation is set, so queryAttachment will later find no
		// pictures.
		if (attachment != null) {
			BmobRelation attachmentR = new BmobRelation();
			for (Files f : attachment)
				attachmentR.add(f);
			meeting.attachment = attachmentR;
		}

		meeting.save(this, new SaveListener() {
			@Override
			public void onSuccess() {
				// 增加一条日志记录
				updateDailyAudit(mProjectId, DateUtils.removeHms(et_meeting_time.getText().toString()));// 动态的创建dailyAudit

				// The audit entry is keyed by the meeting day alone, with hours and minutes
				// removed from the time text; pictureUploadDone runs on both outcomes, so the
				// upload step is closed however the save ends.
				pictureUploadDone();
				sendSimpleBroadcast(BuildConstants.ACTION_DAILY_DYNAMIC_UPDATE);
				showSuccessDialog("恭喜! 会议保存成功", getResources().getString(R.string.goback_dynamic_and_check));
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				pictureUploadDone();
				ShowToast("保存发生错误:" + arg1);
			}
		});
	}

	private void queryMeetingDetail() {
		BmobQuery<Meeting> query = new BmobQuery<Meeting>();
		query.getObject(this, mId, new GetListener<Meeting>() {
			@Override
			public void onSuccess(Meeting meeting) {
				// Fields are filled from the stored record; the numeric type is turned back into a
				// label through the BuildConstants values, and any unknown value is shown as other
				// meetings.
				et_meeting_time.setText(meeting.time.getDate());
				et_subject.setText(meeting.subject);
				if (meeting.type == BuildConstants.MEETING_TYPE_FIRST)
					et_type.setText("第一次工地会议");
				else if (meeting.type == BuildConstants.MEETING_TYPE_SUPERVISION)
					et_type.setText("监理例会");
				else if (meeting.type == BuildConstants.MEETING_TYPE_SPECIAL_TOPIC)
					et_type.setText("专题例会");
				else if (meeting.type == BuildConstants.MEETING_TYPE_INTERNAL)
					et_type.setText("监理内部例会");
				else
					et_type.setText("其他会议");
			}

			@Override
			public void onFailure(int code, String arg0) {
				ShowToast(getResources().getString(R.string.query_data_fail));
			}
		});
	}

	private void queryAttendee() {
		BmobQuery<User> query = new BmobQuery<User>();
		Meeting t = new Meeting();
		t.setObjectId(mId);
		// Finds the users linked to this meeting through its attendee relation, using a pointer
		// built from mId alone.
		query.addWhereRelatedTo("attendee", new BmobPointer(t));
		query.findObjects(this, new FindListener<User>() {
			@Override
			public void onSuccess(List<User> users) {
				// Shown only after a successful query; errors are ignored and leave the list
				// hidden.
				layout_attendee.setVisibility(View.VISIBLE);
				layout_attendee.setUsers(users);
			}

			@Override
			public void onError(int arg0, String arg1) {

			}
		});
	}

	private void queryAttachment() {
		BmobQuery<Files> query = new BmobQuery<Files>();
		Meeting t = new Meeting();
		t.setObjectId(mId);
		query.addWhereRelatedTo("attachment", new BmobPointer(t));
		query.findObjects(this, new FindListener<Files>() {
			@Override
			public void onSuccess(List<Files> files) {
				// URLs are collected in the order returned; with none, the picture area is hidden
				// rather than shown empty.
				List<String> pictures = new ArrayList<String>();
				for (Files f : files)
					pictures.add(f.url);
				if (files.size() > 0) {
					layout_picture.setVisibility(View.VISIBLE);
					layout_picture.setPictures(pictures);
				} else
					layout_picture.setVisibility(View.GONE);
			}

			@Override
			public void onError(int arg0, String arg1) {

			}
		});
	}
}
