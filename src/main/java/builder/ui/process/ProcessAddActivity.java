/*
 * Adds a new site process entry or shows a stored one, depending on whether the "ID" extra is
 * present. With an id, the confirm button is hidden and two asynchronous queries fill the fields
 * and the picture layout from the stored entry and its related files. Without one, today's date is
 * shown and confirm runs addProcess(), which checks the inputs and then either starts
 * uploadFiles() or saves at once. picutureUploadComplete forwards the uploaded file list to the
 * same save. A successful save broadcasts ACTION_PROCESS_LIST_UPDATE, which ProcessFragment's
 * receiver turns into a list refresh.
 */
package builder.ui.process;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import buider.bean.project.Files;
import buider.bean.project.Project;

import builder.bean.process.Process;
import builder.ui.base.PictureActivity;
import builder.utils.DateUtils;
import builder.view.PictureLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.SaveListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 工地历程
 */
public class ProcessAddActivity extends PictureActivity implements View.OnClickListener {

	private EditText et_date;
	private EditText et_low_temperature;
	private EditText et_high_temperature;
	private EditText et_am_climate;
	private EditText et_pm_climate;

	private ImageButton ibtn_confirm;
	private EditText et_content;

	/**
	 * mProjectId comes from the "ProjectId" extra and is only used as the new entry's project
	 * pointer; mId comes from "ID" and, when non-null, puts the screen into view mode.
	 */
	private String mProjectId;
	private String mId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_process_add);
		// initView must run before init, because init uses ibtn_confirm, et_date and
		// layout_picture, which stay null until initView looks them up.
		initView();
		init();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_confirm:
			addProcess();
			break;

		default:
			break;
		}

	}

	private void initView() {
		setTitle("添加历程");
		et_date = (EditText) findViewById(R.id.et_date);
		et_low_temperature = (EditText) findViewById(R.id.et_low_temperature);
		et_high_temperature = (EditText) findViewById(R.id.et_high_temperature);
		et_am_climate = (EditText) findViewById(R.id.et_am_climate);
		et_pm_climate = (EditText) findViewById(R.id.et_pm_climate);
		et_content = (EditText) findViewById(R.id.et_content);

		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		// layout_picture is not declared in this class; it is assigned here so init and the save
		// path can use it.
		layout_picture = (PictureLayout) findViewById(R.id.layout_picture);
	}

	private void init() {
		mId = getIntent().getStringExtra("ID");
		mProjectId = getIntent().getStringExtra("ProjectId");

		// In view mode the confirm button is hidden and never gets this listener, so addProcess()
		// cannot be reached.
		if (mId != null) {
			ibtn_confirm.setVisibility(View.GONE);
			et_content.setFocusable(false);
			queryProcessDetail();
			queryAttachment();
		} else {
			et_date.setText(DateUtils.getDateOfToday());
			ibtn_confirm.setOnClickListener(this);
		}

		// Picture upload is enabled only when creating a new entry.
		boolean uploadEnabled = mId == null ? true : false;
		layout_picture.setUpload(this, uploadEnabled);

	}

	/**
	 * Each check runs in order, and the first empty field shows its toast and stops the save. The
	 * date field is neither checked nor read; a stored entry's date comes from its createdAt.
	 */
	private void addProcess() {
		if (TextUtils.isEmpty(et_low_temperature.getText().toString())) {
			ShowToast("请填写最低气温");
		} else if (TextUtils.isEmpty(et_high_temperature.getText().toString())) {
			ShowToast("请填写最高气温");
		} else if (TextUtils.isEmpty(et_am_climate.getText().toString())) {
			ShowToast("请填写上午气候");
		} else if (TextUtils.isEmpty(et_pm_climate.getText().toString())) {
			ShowToast("请填写下午气候");
		} else if (TextUtils.isEmpty(et_content.getText().toString())) {
			ShowToast("历程内容不能为空");
		} else if (layout_picture.getPictures().size() != 1) {
			uploadFiles();
		} else {
			addProcess(null);
		}
	}

	@Override
	public void picutureUploadComplete(List<Files> attachment) {
		addProcess(attachment);
	}

	/**
	 * A null attachment leaves the relation unset. user and project are bare objects carrying only
	 * an objectId, so they are stored as pointers.
	 */
	private void addProcess(List<Files> attachment) {
		Process process = new Process();
		process.content = et_content.getText().toString();
		process.highTemperature = Float.parseFloat(et_high_temperature.getText().toString());
		process.lowTemperature = Float.parseFloat(et_low_temperature.getText().toString());
		process.amClimate = et_am_climate.getText().toString();
		process.pmClimate = et_pm_climate.getText().toString();

		User user = new User();
		user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
		process.user = user;

		Project p = new Project();
		p.setObjectId(mProjectId);
		process.project = p;

		if (attachment != null) {
			BmobRelation relation = new BmobRelation();
			for (Files f : attachment) {
				relation.add(f);
			}
			process.attachment = relation;
		}

		process.save(this, new SaveListener() {

			@Override
			public void onSuccess() {
				// pictureUploadDone() is called on both success and failure.
				pictureUploadDone();
				sendSimpleBroadcast(BuildConstants.ACTION_PROCESS_LIST_UPDATE);
				showSuccessDialog("恭喜! 项目历程保存成功", "返回项目历程列表可查看");
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				pictureUploadDone();
				showErrorDialog(getResources().getString(R.string.save_fail));
			}
		});
	}

	private void queryProcessDetail() {
		BmobQuery<Process> query = new BmobQuery<Process>();
		query.getObject(this, mId, new GetListener<Process>() {

			@Override
			public void onSuccess(Process process) {
				// Temperatures come back as floats, so a stored 12 is shown as "12.0".
				et_date.setText(DateUtils.removeHms(process.getCreatedAt()));
				et_low_temperature.setText(String.valueOf(process.lowTemperature));
				et_high_temperature.setText(String.valueOf(process.highTemperature));
				et_am_climate.setText(process.amClimate);
				et_pm_climate.setText(process.pmClimate);
				et_content.setText(process.content);
			}

			@Override
			public void onFailure(int error, String msg) {
				ShowToast("获取历程数据失败:" + msg);
			}
		});
	}

	private void queryAttachment() {
		BmobQuery<Files> query = new BmobQuery<Files>();
		Process p = new Process();
		p.setObjectId(mId);
		// Only the objectId is needed to build the pointer that selects Files linked through this
		// entry's "attachment" relation.
		query.addWhereRelatedTo("attachment", new BmobPointer(p));
		query.findObjects(this, new FindListener<Files>() {

			@Override
			public void onSuccess(List<Files> files) {
				List<String> urls = new ArrayList<String>();
				for (Files f : files) {
					urls.add(f.url);
				}

				// With no attachments the picture layout is hidden entirely.
				if (files.size() > 0) {
					layout_picture.setVisibility(View.VISIBLE);
					layout_picture.setPictures(urls);
				} else {
					layout_picture.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(int arg0, String arg1) {
				ShowToast(getResources().getString(R.string.query_data_fail));
			}
		});
	}
}
