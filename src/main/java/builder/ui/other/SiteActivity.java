/*
 * Records a side-station supervision entry (start and end time, process/position, remark,
 * supervisors, photos) and saves it to Bmob. An existing entry can also be opened from the "ID"
 * extra to view it or, with "CanModify", edit its position and remark. addSite() validates and
 * either saves at once or starts uploadFiles(), whose PictureActivity callback passes the Files to
 * addSite(List). In view mode, three independent queries fill the dates and text, the supervisor
 * list and the photos. The supervisor layout needs the project id before use and is released in
 * onDestroy().
 */
package builder.ui.other;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import buider.bean.project.Files;
import buider.bean.project.Project;

import builder.bean.daily.Site;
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
import com.lorrabex.bean.User;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SiteActivity extends PictureActivity implements View.OnClickListener {
	private EditText et_start_date;
	private EditText et_end_date;
	private EditText et_position;
	private EditText et_remark;
	/**
	 * Supplies the chosen supervisors for a new entry and shows the stored ones for an existing
	 * entry.
	 */
	private UserLayout layout_supervisor;
	private ImageButton ibtn_confirm;

	private boolean mCanModify;
	private String mId;
	private String mProjectId = null;

	/**
	 * Both dates are null until picked, and addSite() requires both.
	 */
	private BmobDate mStartDate;
	private BmobDate mEndDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site);
		initView();
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the supervisor layout once the activity is destroyed.
		layout_supervisor.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_start_date:
			selectSiteStartDate();
			break;

		case R.id.et_end_date:
			selectSiteEndDate();
			break;

		case R.id.ibtn_confirm:
			// 有mID 就是修改操作
			if (mId != null && mCanModify) {
				updateSite();
			} else {
				addSite();
			}
			break;
		}
	}

	/**
	 * Receives the uploaded Files and finishes the save that addSite() left to the upload.
	 */
	@Override
	public void picutureUploadComplete(List<Files> attachment) {
		addSite(attachment);
	}

	private void initView() {
		setTitle("旁站");
		et_start_date = (EditText) findViewById(R.id.et_start_date);
		et_end_date = (EditText) findViewById(R.id.et_end_date);
		et_position = (EditText) findViewById(R.id.et_position);
		et_remark = (EditText) findViewById(R.id.et_remark);

		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		layout_picture = (PictureLayout) findViewById(R.id.layout_picture);
		layout_supervisor = (UserLayout) findViewById(R.id.layout_supervisor);
		et_start_date.setOnClickListener(this);
		et_end_date.setOnClickListener(this);
		ibtn_confirm.setOnClickListener(this);
	}

	private void init() {
		mId = getIntent().getStringExtra("ID");
		mProjectId = getIntent().getStringExtra("ProjectId");
		mCanModify = getIntent().getBooleanExtra("CanModify", false);
		// The supervisor layout gets the project id in every mode, before any query runs.
		layout_supervisor.setProjectId(mProjectId);
		if (mId != null) {
			// Hidden until querySupervisor() succeeds and shows it again.
			layout_supervisor.setVisibility(View.GONE);
			ibtn_confirm.setVisibility(View.GONE);
			et_start_date.setOnClickListener(null);
			et_end_date.setOnClickListener(null);
			querySiteDetail();
			querySupervisor();
			queryAttachment();
			if (!mCanModify) {
				ibtn_confirm.setVisibility(View.GONE);
				et_position.setFocusable(false);
				et_remark.setFocusable(false);
			} else {
				ibtn_confirm.setVisibility(View.VISIBLE);
			}
		}
		// Picture uploading is enabled only when creating an entry.
		layout_picture.setUpload(this, mId == null ? true : false);
	}

	private void selectSiteStartDate() {
		new SlideDateTimePicker.Builder(getSupportFragmentManager())
				.setListener(new SlideDateTimeListener() {
					@Override
					public void onDateTimeSet(Date date) {
						mStartDate = new BmobDate(date);
						et_start_date.setText(DateUtils
								.removeSecond(mStartDate.getDate()));
					}

					@Override
					public void onDateTimeCancel() {

					}
				}).setInitialDate(new Date()).build().show();
	}

	private void selectSiteEndDate() {
		new SlideDateTimePicker.Builder(getSupportFragmentManager())
				.setListener(new SlideDateTimeListener() {
					@Override
					public void onDateTimeSet(Date date) {
						mEndDate = new BmobDate(date);
						et_end_date.setText(DateUtils.removeSecond(mEndDate
								.getDate()));
					}

					@Override
					public void onDateTimeCancel() {
					}
				}).setInitialDate(new Date()).build().show();
	}

	/**
	 * Edit path: only position and remark are written to the entry with mId. Dates, supervisors
	 * and photos keep their stored values.
	 */
	private void updateSite() {
		if (TextUtils.isEmpty(et_position.getText().toString())) {
			showErrorMessage("工序/部位不能为空");
		} else {
			Site site = new Site();
			site.position = et_position.getText().toString();
			site.remark = et_remark.getText().toString();
			site.update(this, mId, new UpdateListener() {
				@Override
				public void onSuccess() {
					showSuccessDialog("恭喜! 旁站修改成功", "返回上级页面完成审核");
				}

				@Override
				public void onFailure(int arg0, String arg1) {
					ShowToast("修改发生错误:" + arg1);
				}
			});
		}
	}

	/**
	 * Checks position, then at least one supervisor, then both times; the first failing check's
	 * message is shown.
	 */
	private void addSite() {
		if (TextUtils.isEmpty(et_position.getText().toString())) {
			showErrorMessage("工序/部位不能为空");
		} else if (!layout_supervisor.hasUsers()) {
			showErrorMessage("请至少选择一位旁站监理人员");
		} else if (mStartDate == null || mEndDate == null) {
			showErrorMessage("请选择旁站记录的开始和结束时间");
		} else {
			// Exactly one picture-layout entry saves with no attachment. Any other count calls
			// uploadFiles() and leaves the save to picutureUploadComplete().
			if (layout_picture.getPictures().size() != 1) {
				uploadFiles();
			} else {
				addSite(null);
			}
		}
	}

	/**
	 * User and project are attached as objects carrying only an objectId. Each selected supervisor
	 * is added to the "supervisor" relation.
	 */
	private void addSite(List<Files> attachment) {
		Site site = new Site();
		site.startDate = mStartDate;
		site.endDate = mEndDate;

		site.position = et_position.getText().toString();
		site.remark = et_remark.getText().toString();

		User user = new User();
		user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
		site.user = user;

		Project project = new Project();
		project.setObjectId(mProjectId);
		site.project = project;

		ArrayList<User> users = layout_supervisor.getUsers();
		BmobRelation supervisors = new BmobRelation();
		for (User u : users) {
			supervisors.add(u);
		}
		site.supervisor = supervisors;

		// A null list means no photos, and the attachment relation is left unset.
		if (attachment != null) {
			BmobRelation relation = new BmobRelation();
			for (Files f : attachment) {
				relation.add(f);
			}
			site.attachment = relation;
		}

		site.save(this, new SaveListener() {
			@Override
			public void onSuccess() {
				// The daily audit is keyed on the start date with its time part removed, so an
				// entry spanning two days counts on its first day.
				updateDailyAudit(mProjectId,
						DateUtils.removeHms(et_start_date.getText().toString()));
				// pictureUploadDone() is called on both success and failure of the save.
				pictureUploadDone();
				sendSimpleBroadcast(BuildConstants.ACTION_DAILY_DYNAMIC_UPDATE);
				showSuccessDialog("恭喜! 旁站记录保存成功",
						getResources()
								.getString(R.string.goback_dynamic_and_check));
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				pictureUploadDone();
				ShowToast("保存发生错误:" + arg1);
			}
		});

	}

	private void querySiteDetail() {
		BmobQuery<Site> query = new BmobQuery<Site>();
		query.getObject(this, mId, new GetListener<Site>() {
			@Override
			public void onFailure(int arg0, String arg1) {
				ShowToast(getResources().getString(R.string.query_data_fail));
			}

			@Override
			public void onSuccess(Site site) {
				et_start_date.setText(DateUtils.removeSecond(site.startDate
						.getDate()));
				et_end_date.setText(DateUtils.removeSecond(site.endDate
						.getDate()));
				et_position.setText(site.position);
				et_remark.setText(site.remark);
			}

		});
	}

	/**
	 * Finds the Users in this entry's "supervisor" relation by querying against a pointer built
	 * from mId alone. On success the layout is shown even if the list is empty.
	 */
	private void querySupervisor() {
		BmobQuery<User> query = new BmobQuery<User>();
		Site site = new Site();
		site.setObjectId(mId);
		query.addWhereRelatedTo("supervisor", new BmobPointer(site));
		query.findObjects(this, new FindListener<User>() {
			@Override
			public void onError(int arg0, String arg1) {
				ShowToast(getResources().getString(R.string.query_data_fail));
			}

			@Override
			public void onSuccess(List<User> users) {
				layout_supervisor.setVisibility(View.VISIBLE);
				layout_supervisor.setUsers(users);
			}
		});
	}

	/**
	 * Finds the Files in this entry's "attachment" relation and shows their URLs. The picture area
	 * stays hidden when there are none.
	 */
	private void queryAttachment() {
		BmobQuery<Files> query = new BmobQuery<Files>();
		Site site = new Site();
		site.setObjectId(mId);
		query.addWhereRelatedTo("attachment", new BmobPointer(site));
		query.findObjects(this, new FindListener<Files>() {
			@Override
			public void onError(int arg0, String arg1) {
			}

			@Override
			public void onSuccess(List<Files> files) {
				List<String> urls = new ArrayList<String>();
				for (Files f : files) {
					urls.add(f.url);
				}

				if (files.size() > 0) {
					layout_picture.setVisibility(View.VISIBLE);
					layout_picture.setPictures(urls);
				} else {
					layout_picture.setVisibility(View.GONE);
				}
			}
		});
	}

}
