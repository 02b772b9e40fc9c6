/*
 * Shows a form for recording a superior inspection against a project, blank for a new record or
 * filled from the Bmob backend when an ID extra is passed. init reads the intent extras and, for
 * an existing record, starts three independent asynchronous queries: one for the fields, one for
 * the accompanying users and one for the attached files. Confirm routes to an update of the text
 * fields or to a new save. A new save with pictures calls the inherited uploadFiles, and the
 * overridden picutureUploadComplete feeds the uploaded Files list into the same save, after which
 * the daily audit is updated and an update broadcast is sent.
 */
package builder.ui.other;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import buider.bean.project.Files;
import buider.bean.project.Project;

import builder.bean.daily.LeaderExamination;
import builder.ui.base.PictureActivity;
import builder.utils.DateUtils;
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
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.solsalio.kl.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SuperiorInspectionActivity extends PictureActivity implements
		DatePickerDialog.OnDateSetListener, View.OnClickListener {
	/**
	 * Form inputs; in view-only mode init makes the text ones non-focusable, so they display
	 * loaded values but cannot be edited.
	 */
	private EditText et_unit, et_date, et_checker, et_duty,
			et_examination_content;
	private TextView tv_accompany;
	private ImageButton ibtn_confirm;
	private UserLayout layout_accompany;
	private DatePickerDialog mDatePickerDialog;
	/**
	 * mId is the objectId of an existing record, where null means a new one; mProjectId is the
	 * project a new record is linked to. Both come from intent extras in init.
	 */
	private String mId, mProjectId = null;
	/**
	 * Set only from the CanModify extra; together with a non-null mId it switches confirm from
	 * creating to updating.
	 */
	private boolean mCanModify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_superior_inspection);
		initView();
		// initView must run first, because init uses the views it looks up and would hit null
		// fields otherwise.
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		layout_accompany.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_date:
			selectExaminationDate();
			break;
		// Only a non-null mId with mCanModify set takes the update path; every other case adds a
		// new record.
		case R.id.ibtn_confirm:
			if (mId == null || !mCanModify)
				addLeaderExamination();
			else
				updateLeaderExamination();
			break;
		}
	}
	
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int month, int day) {
		Date dt;
		try {
			// The picker's month is zero-based, so index 0 is written as 1. Parsing and
			// re-formatting through YMD_FORMAT makes the field text follow the same pattern that
			// addLeaderExamination parses later. On a parse failure the field keeps its previous
			// text.
			dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-"
					+ day);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		et_date.setText(GlobalVar.YMD_FORMAT.format(dt));
	}

	@Override
	public void picutureUploadComplete(List<Files> attachment) {
		// Receives the uploaded Files and saves the record with them linked as attachments.
		addLeaderExamination(attachment);
	}

	private void initView() {
		setTitle("上级检查");
		tv_accompany = (TextView) findViewById(R.id.tv_accompany);
		et_date = (EditText) findViewById(R.id.et_date);
		et_unit = (EditText) findViewById(R.id.et_unit);
		et_duty = (EditText) findViewById(R.id.et_duty);
		et_examination_content = (EditText) findViewById(R.id.et_examination_content);
		et_checker = (EditText) findViewById(R.id.et_checker);
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		layout_accompany = (UserLayout) findViewById(R.id.layout_accompany);
		// layout_picture is an inherited field and must be bound here before init calls setUpload
		// on it.
		layout_picture = (PictureLayout) findViewById(R.id.layout_picture);

		// set listeners
		et_date.setOnClickListener(this);
		ibtn_confirm.setOnClickListener(this);
	}

	private void init() {
		mId = getIntent().getStringExtra("ID");
		mProjectId = getIntent().getStringExtra("ProjectId");
		mCanModify = getIntent().getBooleanExtra("CanModify", false);

		// Defaults to today; for an existing record queryExaminationDetail overwrites it when its
		// result arrives.
		et_date.setText(DateUtils.getDateOfToday());
		if (mId != null) {
			// Viewing an existing record: the accompany list is hidden until queryAccompany finds
			// users, the date can no longer be picked, and hints are cleared so that empty fields
			// show blank.
			layout_accompany.setVisibility(View.GONE);
			ibtn_confirm.setVisibility(View.GONE);
			et_date.setOnClickListener(null);
			et_unit.setHint("");
			et_duty.setHint("");
			queryExaminationDetail();
			queryAccompany();
			queryAttachment();
            // The button hidden above is made visible again here when modification is allowed, so
            // this branch decides its final state.
            if (!mCanModify) {
                ibtn_confirm.setVisibility(View.GONE);
                et_checker.setFocusable(false);
                et_unit.setFocusable(false);
                et_duty.setFocusable(false);
                et_examination_content.setFocusable(false);
            } else
            	ibtn_confirm.setVisibility(View.VISIBLE);
		}

		// Pictures can be added only for a new record; existing records just display what
		// queryAttachment loads.
		boolean canEdit = mId == null;
		layout_picture.setUpload(this, canEdit);
	}

	private void selectExaminationDate() {
		Calendar calendar = Calendar.getInstance();
		// Opens on the current date, with year selection limited to 1985 through 2028.
		mDatePickerDialog = DatePickerDialog.newInstance(
				SuperiorInspectionActivity.this, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				false);
		mDatePickerDialog.setVibrate(false);
		mDatePickerDialog.setYearRange(1985, 2028);
		mDatePickerDialog.setCloseOnSingleTapDay(false);
		mDatePickerDialog.show(getSupportFragmentManager(),
				BuildConstants.DATEPICKER_TAG);
	}

	/**
	 * Writes only unit, duty, checker and content to the record identified by mId; date, users,
	 * project and attachments stay as stored. The same two required-field checks as for a new
	 * record run first.
	 */
	private void updateLeaderExamination() {
		if (TextUtils.isEmpty(et_checker.getText().toString())) {
			showErrorMessage("检查员姓名不能为空");
		} else if (TextUtils.isEmpty(et_examination_content.getText()
				.toString())) {
			showErrorMessage("检查内容不能为空");
		} else {
			LeaderExamination examination = new LeaderExamination();
			examination.unit = et_unit.getText().toString();
			examination.duty = et_duty.getText().toString();
			examination.checker = et_checker.getText().toString();
			examination.content = et_examination_content.getText().toString();
			examination.update(this, mId, new UpdateListener() {

				@Override
				public void onFailure(int error, String msg) {
					ShowToast("修改发生错误:" + msg);
				}

				@Override
				public void onSuccess() {
					showSuccessDialog("恭喜! 上级检查修改成功", "返回上级页面完成审核");
				}
			});
		}
	}

	/**
	 * Validates checker, then content, then either uploads pictures first or saves directly. A
	 * picture list with exactly one entry is treated as nothing to upload, so the record is saved
	 * with no attachments.
	 */
	private void addLeaderExamination() {
		if (TextUtils.isEmpty(et_checker.getText().toString())) {
			showErrorMessage("检查员姓名不能为空");
		} else if (TextUtils.isEmpty(et_examination_content.getText()
				.toString())) {
			showErrorMessage("检查内容不能为空");
		} else if (layout_picture.getPictures().size() != 1) { // have photo to upload
			uploadFiles();
		} else
			addLeaderExamination(null);
	}
	
	/**
	 * The date text is parsed back with YMD_FORMAT, and an unparseable value aborts after logging.
	 * The current user and mProjectId are set as objectId-only pointers, and the selected users
	 * and any uploaded files become relations. A null attachment list leaves the attachment
	 * relation unset.
	 */
	private void addLeaderExamination(List<Files> attachment) {
		Date dt = null;
		try {
			dt = GlobalVar.YMD_FORMAT.parse(et_date.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}

		LeaderExamination examination = new LeaderExamination();
		examination.date = new BmobDate(dt);
		examination.unit = et_unit.getText().toString();
		examination.duty = et_duty.getText().toString();
		examination.checker = et_checker.getText().toString();
		examination.content = et_examination_content.getText().toString();
		User user = new User();
		// Only the objectId is copied, so the save stores a pointer rather than a full user; this
		// needs a logged-in user.
		user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
		examination.user = user;
		Project project = new Project();
		project.setObjectId(mProjectId);
		examination.project = project;
		ArrayList<User> users = layout_accompany.getUsers();
		BmobRelation accompany = new BmobRelation();
		for (User u : users)
			accompany.add(u);
		examination.accompany = accompany;
		if (attachment != null) {
			BmobRelation attach = new BmobRelation();
			for (Files f : attachment)
				attach.add(f);
			examination.attachment = attach;
		}
		examination.save(this, new SaveListener() {
			
			@Override
			public void onSuccess() {
				updateDailyAudit(mProjectId, et_date.getText().toString());
				// pictureUploadDone runs on both success and failure, so the upload state is
				// finished whichever way the save ends.
				pictureUploadDone();
				sendSimpleBroadcast(BuildConstants.ACTION_DAILY_DYNAMIC_UPDATE);
				showSuccessDialog("恭喜! 上级检查记录保存成功", getResources().getString(R.string.goback_dynamic_and_check));
			}
						
			@Override
			public void onFailure(int code, String error) {
				pictureUploadDone();
				ShowToast("保存发生错误:" + error);
			}
		});
	}

	private void queryExaminationDetail() {
		BmobQuery<LeaderExamination> exminationQuery = new BmobQuery<LeaderExamination>();
		exminationQuery.getObject(SuperiorInspectionActivity.this, mId,
				new GetListener<LeaderExamination>() {

					@Override
					public void onSuccess(LeaderExamination examination) {
						// removeHms drops the time part so the field shows the date only.
						et_date.setText(DateUtils.removeHms(examination.date
								.getDate()));
						et_unit.setText(examination.unit);
						et_duty.setText(examination.duty);
						et_checker.setText(examination.checker);
						et_examination_content.setText(examination.content);
					}

					@Override
					public void onFailure(int code, String arg0) {
						ShowToast(getResources().getString(R.string.query_data_fail));
					}
				});
	}

	private void queryAccompany() {
		// 查询关联用户
		BmobQuery<User> bmobQuery = new BmobQuery<User>();
		LeaderExamination examination = new LeaderExamination();
		examination.setObjectId(mId);
		// Finds users linked through the record's accompany relation; a pointer built from just
		// the objectId identifies the record.
		bmobQuery.addWhereRelatedTo("accompany", new BmobPointer(examination));
		bmobQuery.findObjects(SuperiorInspectionActivity.this,
				new FindListener<User>() {

					@Override
					public void onSuccess(List<User> users) {
						// With no accompanying users both the label and the list are hidden;
						// otherwise both are shown, undoing the hiding done in init.
						if (users.size() == 0) {
							tv_accompany.setVisibility(View.GONE);
							layout_accompany.setVisibility(View.GONE);
						} else {
							tv_accompany.setVisibility(View.VISIBLE);
							layout_accompany.setVisibility(View.VISIBLE);
							layout_accompany.setUsers(users);
						}
					}

					// Errors are ignored, so the list stays hidden as init left it.
					@Override
					public void onError(int arg0, String arg1) {
					}
				});
	}

	private void queryAttachment() {
		BmobQuery<Files> bmobQuery = new BmobQuery<Files>();
		LeaderExamination leaderExamination = new LeaderExamination();
		leaderExamination.setObjectId(mId);
		bmobQuery.addWhereRelatedTo("attachment",
				new BmobPointer(leaderExamination));
		bmobQuery.findObjects(SuperiorInspectionActivity.this,
				new FindListener<Files>() {

					@Override
					public void onSuccess(List<Files> files) {
						List<String> urls = new ArrayList<String>();
						// Only the URLs are passed to the picture layout, and the section is
						// hidden when no files are related.
						for (Files f : files)
							urls.add(f.url);
						if (files.size() > 0) {
							layout_picture.setVisibility(View.VISIBLE);
							layout_picture.setPictures(urls);
						} else
							layout_picture.setVisibility(View.GONE);
					}

					@Override
					public void onError(int arg0, String arg1) {
					}
				});
	}

}
