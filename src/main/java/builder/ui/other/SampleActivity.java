/*
 * Records a material-entry sample (date, category, quantity, unit, acceptance result, photos) and
 * saves it to Bmob, or opens an existing one from the "ID" intent extra to view it or, with
 * "CanModify", edit its quantity and unit. In create mode, addSample() validates the form and then
 * either saves at once or starts uploadFiles(). The PictureActivity callback
 * picutureUploadComplete() passes the uploaded Files to addSample(List), which builds and saves
 * the Sample. In view mode, the detail and attachment queries fill the form asynchronously. In
 * create mode, the category list is fetched first and its first entry is preselected.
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
import buider.bean.project.SampleFile;

import builder.bean.daily.Sample;
import builder.ui.base.PictureActivity;
import builder.utils.DateUtils;
import builder.utils.DialogUtils;
import builder.view.PictureLayout;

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

public class SampleActivity extends PictureActivity implements View.OnClickListener {
	private EditText et_filename;
	private EditText et_date;
	private EditText et_quantity;
	private EditText et_unit;
	private EditText et_pass;
	private ImageButton ibtn_confirm;

	/**
	 * Only consulted when mId is set; with a null mId the confirm button always creates a new
	 * record.
	 */
	private boolean mCanModify;
	private String mId;
	private String mProjectId = null;

	/**
	 * Null until the picker returns a date; addSample() refuses to save while it is null.
	 */
	private BmobDate mSampleDate;
	/**
	 * Filled by querySampleFile(); selectSampleFile() builds its dialog items in this same order,
	 * so the clicked position indexes straight back into this list.
	 */
	private ArrayList<SampleFile> mSampleFiles = new ArrayList<SampleFile>();
	private SampleFile mSelectedSampleFile = null;
	/**
	 * Index chosen in selectPassOrNot(): 0 for the first item, 1 for the second. It stays 0 if
	 * never picked, but addSample() still demands text in et_pass.
	 */
	private int mPass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sample);
		initView();
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_filename:
			selectSampleFile();
			break;

		case R.id.et_date:
			selectSampleDate();
			break;

		case R.id.et_pass:
			selectPassOrNot();
			break;

		case R.id.ibtn_confirm:
			// 有mID 就是修改操作
			if (mId != null && mCanModify) {
				updateSample();
			} else {
				addSample();
			}
			break;
		}
	}

	/**
	 * Receives the uploaded Files and finishes the save that addSample() left to the upload.
	 */
	@Override
	public void picutureUploadComplete(List<Files> attachment) {
		addSample(attachment);
	}

	private void initView() {
		setTitle("材料进场");
		et_filename = (EditText) findViewById(R.id.et_filename);
		et_date = (EditText) findViewById(R.id.et_date);
		et_quantity = (EditText) findViewById(R.id.et_quantity);
		et_unit = (EditText) findViewById(R.id.et_unit);
		et_pass = (EditText) findViewById(R.id.et_pass);

		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		layout_picture = (PictureLayout) findViewById(R.id.layout_picture);
		et_date.setOnClickListener(this);
		et_pass.setOnClickListener(this);
		et_filename.setOnClickListener(this);
		ibtn_confirm.setOnClickListener(this);
	}

	/**
	 * Reads the intent extras and chooses the mode. With an ID, the pickers are detached and the
	 * stored record and its photos are loaded; without one, the categories are fetched for a new
	 * record.
	 */
	private void init() {
		mId = getIntent().getStringExtra("ID");
		mProjectId = getIntent().getStringExtra("ProjectId");
		mCanModify = getIntent().getBooleanExtra("CanModify", false);
		if (mId != null) {
			// Stays hidden unless queryAttachment() finds at least one file.
			layout_picture.setVisibility(View.GONE);
			ibtn_confirm.setVisibility(View.GONE);
			et_date.setOnClickListener(null);
			et_pass.setOnClickListener(null);
			et_filename.setOnClickListener(null);
			querySampleDetail();
			queryAttachment();
			if (!mCanModify) {
				ibtn_confirm.setVisibility(View.GONE);
				et_quantity.setFocusable(false);
				et_unit.setFocusable(false);
			} else {
				ibtn_confirm.setVisibility(View.VISIBLE);
			}
		} else {
			querySampleFile();
		}
		// Picture uploading is enabled only when creating a record.
		layout_picture.setUpload(this, mId == null ? true : false);
	}

	private void selectSampleDate() {
		new SlideDateTimePicker.Builder(getSupportFragmentManager())
				.setListener(new SlideDateTimeListener() {
					@Override
					public void onDateTimeSet(Date date) {
						mSampleDate = new BmobDate(date);
						et_date.setText(DateUtils.removeSecond(mSampleDate
								.getDate()));
					}

					@Override
					public void onDateTimeCancel() {

					}
				}).setInitialDate(new Date()).build().show();
	}

	private void selectPassOrNot() {
		final String items[] = { "不通过", "通过" };
		DialogUtils.getAlertDialog(this, true).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						et_pass.setText(items[which]);
						// which is 0 or 1 here and is kept as the stored result code.
						mPass = which;
					}
				}).show();
	}

	private void selectSampleFile() {
		// If querySampleFile() has not returned yet, the list is empty and the dialog shows no
		// items.
		final String[] items = new String[mSampleFiles.size()]; // 取出所有的材料分类
		for (int i = 0; i < items.length; i++) {
			items[i] = mSampleFiles.get(i).name;
		}
		DialogUtils.getAlertDialog(this, true).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						et_filename.setText(items[which]);
						mSelectedSampleFile = mSampleFiles.get(which);
					}
				}).show();
	}

	/**
	 * Edit path: only unit and quantity are written to the record with mId, so its date, category
	 * and result keep their stored values.
	 */
	private void updateSample() {
		if (TextUtils.isEmpty(et_pass.getText().toString())) {
			showErrorMessage("请选择取样验收结论");
		} else if (TextUtils.isEmpty(et_quantity.getText().toString())
				|| TextUtils.isEmpty(et_unit.getText().toString())) {
			showErrorMessage("请填写数量和单位信息");
		} else {

			Sample sample = new Sample();
			sample.unit = et_unit.getText().toString();
			if (TextUtils.isEmpty(et_quantity.getText().toString())) {
				sample.quantity = 0;
			} else {
				sample.quantity = Integer.parseInt(et_quantity.getText()
						.toString());
			}
			sample.update(this, mId, new UpdateListener() {
				@Override
				public void onSuccess() {
					showSuccessDialog("恭喜! 材料进场修改成功", "返回上级页面完成审核");
				}

				@Override
				public void onFailure(int arg0, String arg1) {
					ShowToast("修改发生错误:" + arg1);
				}
			});
		}
	}

	private void addSample() {
		if (mSampleDate == null) {
			showErrorMessage("请选择日期");
		} else if (mSelectedSampleFile == null) {
			showErrorMessage("请选择文件分类");
		} else if (TextUtils.isEmpty(et_pass.getText().toString())) {
			showErrorMessage("请选择取样验收结论");
		} else if (TextUtils.isEmpty(et_quantity.getText().toString())
				|| TextUtils.isEmpty(et_unit.getText().toString())) {
			showErrorMessage("请填写数量和单位信息");
		} else {
			// Exactly one entry in the picture layout saves with no attachment. Any other count
			// calls uploadFiles(), and the save is left to picutureUploadComplete().
			if (layout_picture.getPictures().size() != 1) {
				uploadFiles();
			} else {
				addSample(null);
			}
		}
	}

	/**
	 * User, project and category are attached as fresh objects carrying only an objectId, so the
	 * saved Sample refers to existing rows rather than copying them.
	 */
	private void addSample(List<Files> attachment) {
		Sample sample = new Sample();
		sample.date = mSampleDate;
		sample.pass = mPass;
		sample.unit = et_unit.getText().toString();
		if (TextUtils.isEmpty(et_quantity.getText().toString())) {
			sample.quantity = 0;
		} else {
			sample.quantity = Integer.parseInt(et_quantity.getText()
					.toString());
		}

		User user = new User();
		user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
		sample.user = user;

		Project project = new Project();
		project.setObjectId(mProjectId);
		sample.project = project;

		SampleFile sampleFile = new SampleFile();
		sampleFile.setObjectId(mSelectedSampleFile.getObjectId());
		sample.filename = sampleFile;
		// A null list means no photos, and the attachment relation is left unset.
		if (attachment != null) {
			BmobRelation relation = new BmobRelation();
			for (Files f : attachment) {
				relation.add(f);
			}
			sample.attachment = relation;
		}

		sample.save(this, new SaveListener() {
			@Override
			public void onSuccess() {
				// The project's daily audit is updated for the picked date with its hours, minutes
				// and seconds removed by DateUtils.removeHms().
				updateDailyAudit(mProjectId,
						DateUtils.removeHms(et_date.getText().toString()));
				pictureUploadDone();
				sendSimpleBroadcast(BuildConstants.ACTION_DAILY_DYNAMIC_UPDATE);
				showSuccessDialog("恭喜! 材料进场记录保存成功",
						getResources()
								.getString(R.string.goback_dynamic_and_check));
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				// pictureUploadDone() is called on both success and failure of the save.
				pictureUploadDone();
				ShowToast("保存发生错误:" + arg1);
			}
		});

	}

	private void querySampleDetail() {
		BmobQuery<Sample> query = new BmobQuery<Sample>();
		// Makes the related category's fields, including name, come back with the record so
		// et_filename can show it.
		query.include("filename");
		query.getObject(this, mId, new GetListener<Sample>() {
			@Override
			public void onSuccess(Sample sample) {
				et_date.setText(DateUtils.removeSecond(sample.date
						.getDate()));
				et_quantity.setText(String.valueOf(sample.quantity));
				et_unit.setText(String.valueOf(sample.unit));
				// 0 shows the first option and any other value the second, matching the indices
				// stored by selectPassOrNot().
				if (sample.pass.intValue() == 0) {
					et_pass.setText("不通过");
				} else {
					et_pass.setText("通过");
				}
				if (sample.filename != null) {
					et_filename.setText(sample.filename.name);
				}
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				ShowToast(getResources().getString(R.string.query_data_fail));
			}
		});
	}

	/**
	 * Finds the Files in this Sample's "attachment" relation by querying against a pointer built
	 * from mId alone, then shows their URLs.
	 */
	private void queryAttachment() {
		BmobQuery<Files> query = new BmobQuery<Files>();
		Sample sample = new Sample();
		sample.setObjectId(mId);
		query.addWhereRelatedTo("attachment", new BmobPointer(sample));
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

				// With no attached files the picture area stays hidden.
				if (files.size() > 0) {
					layout_picture.setVisibility(View.VISIBLE);
					layout_picture.setPictures(urls);
				} else {
					layout_picture.setVisibility(View.GONE);
				}
			}
		});
	}

	private void querySampleFile() {
		BmobQuery<SampleFile> query = new BmobQuery<SampleFile>();
		query.findObjects(this, new FindListener<SampleFile>() {
			@Override
			public void onError(int arg0, String arg1) {
			}

			@Override
			public void onSuccess(List<SampleFile> list) {
				// An empty result leaves the list and the selection untouched, so addSample()
				// reports the missing category.
				if (list.size() > 0) {
					mSampleFiles.clear();
					mSampleFiles.addAll(list);
					// Preselects the first category so a record can be saved without opening the
					// category dialog.
					mSelectedSampleFile = list.get(0);
					et_filename.setText(list.get(0).name);
				}
			}
		});

	}
}
