/*
 * Records a signed document against a project, or shows and edits an existing one, using Bmob for
 * storage. Intent extras pick the mode: a null ID means new entry, where the volume, category and
 * file-name pickers load in a chain and each auto-selects its first result. Confirm checks the
 * fields, then either uploads pictures first or saves at once; a saved record links the user,
 * project, selected pointers and any uploaded Files through a relation. With an ID, the record and
 * its attachments are loaded read-only, and with CanModify only title, file number and remark can
 * be updated.
 */
package builder.ui.other;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import buider.bean.project.Files;
import buider.bean.project.MaterialCategory;
import buider.bean.project.MaterialFileName;
import buider.bean.project.MaterialRoll;
import buider.bean.project.Project;

import builder.bean.daily.Material;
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
import com.lorrabex.GlobalVar;
import com.lorrabex.bean.User;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.solsalio.kl.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 资料签署
 * 
 */
public class MaterialActivity extends PictureActivity implements DatePickerDialog.OnDateSetListener,
		View.OnClickListener {

	/**
	 * Null means a new record; set, it is the objectId of the record to load.
	 */
	private String mId;
	/**
	 * Only matters when mId is set; otherwise confirm always creates a record.
	 */
	private boolean mCanModify;
	private String mProjectId = null;
	// 资料签署日期对话框
	private DatePickerDialog mDatePickerDialog;
	// 资料卷
	private MaterialRoll mSelectedRoll;
	/**
	 * Items are kept in query order, so a dialog's `which` index is also the index into this list.
	 */
	private ArrayList<MaterialRoll> mRollList = new ArrayList<MaterialRoll>();
	// 资料类型&签署类型
	private MaterialCategory mSelectedCategory;
	private ArrayList<MaterialCategory> mCategoryList = new ArrayList<MaterialCategory>();
	// 文件名&资料名称
	private MaterialFileName mSelectedFileName;
	private ArrayList<MaterialFileName> mFilenameList = new ArrayList<MaterialFileName>();
	// UI控件
	private EditText et_sign_date, et_roll, et_category, et_filename;
	private EditText et_title, et_fileno, et_remark;
	private ImageButton ibtn_confirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_material);
		initView();
		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_category:
			selectMaterialCategory();
			break;
		case R.id.et_sign_date:
			selectSignDate();
			break;
		case R.id.et_roll:
			selectMaterialRoll();
			break;
		case R.id.et_filename:
			selectMaterialFileName();
			break;
		case R.id.ibtn_confirm:
			// Both conditions are needed: without CanModify, confirm falls through to creating a
			// new record.
			if (mId != null && mCanModify) {
				updateMaterial();
			} else {
				addMaterial();
			}
			break;
		}
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		Date dt;
		try {
			// The picker's month is zero-based, so 1 is added; for example month 0, day 5 becomes
			// "year-1-5", which is parsed and reformatted to the form YMD_FORMAT writes.
			dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		et_sign_date.setText(GlobalVar.YMD_FORMAT.format(dt));
	}

	@Override
	public void picutureUploadComplete(List<Files> attachment) {
		// Receives the uploaded Files from the base class callback and saves the record with them
		// attached.
		addMaterial(attachment);
	}

	private void initView() {
		setTitle("资料签署");
		et_sign_date = (EditText) findViewById(R.id.et_sign_date);
		et_roll = (EditText) findViewById(R.id.et_roll);
		et_category = (EditText) findViewById(R.id.et_category);
		et_filename = (EditText) findViewById(R.id.et_filename);

		et_title = (EditText) findViewById(R.id.et_title);
		et_fileno = (EditText) findViewById(R.id.et_fileno);
		et_remark = (EditText) findViewById(R.id.et_remark);
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);

		layout_picture = (PictureLayout) findViewById(R.id.layout_picture);

		et_sign_date.setOnClickListener(this);
		et_roll.setOnClickListener(this);
		et_category.setOnClickListener(this);
		et_filename.setOnClickListener(this);
		ibtn_confirm.setOnClickListener(this);
	}

	private void init() {
		mId = getIntent().getStringExtra("ID");
		mProjectId = getIntent().getStringExtra("ProjectId");
		mCanModify = getIntent().getBooleanExtra("CanModify", false);

		et_sign_date.setText(DateUtils.getDateOfToday());
		et_category.setText("质量文件");

		// 资料详情
		if (mId != null) {
			// Detail mode removes the picker listeners, so date, volume, category and file name
			// cannot be changed; an update never sends them.
			et_sign_date.setOnClickListener(null);
			et_roll.setOnClickListener(null);
			et_category.setOnClickListener(null);
			et_filename.setOnClickListener(null);
			// The two queries run in parallel and fill separate views, so their order does not
			// matter.
			queryMaterialDetail();
			queryAttachment();
			if (!mCanModify) {
				ibtn_confirm.setVisibility(View.GONE);
				et_title.setFocusable(false);
				et_fileno.setFocusable(false);
				et_remark.setFocusable(false);
			} else {
				ibtn_confirm.setVisibility(View.VISIBLE);
			}
		}
		// 资料初始化录入
		else {
			queryMaterialRoll();
		}
		// 内容修改时隐藏图片编辑按钮
		boolean canUpload = mId == null ? true : false;
		layout_picture.setUpload(this, canUpload);
	}

	private void selectSignDate() {
		Calendar calendar = Calendar.getInstance();
		mDatePickerDialog = DatePickerDialog.newInstance(MaterialActivity.this, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
		mDatePickerDialog.setVibrate(false);
		mDatePickerDialog.setYearRange(1985, 2028);
		mDatePickerDialog.setCloseOnSingleTapDay(false);
		mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
	}

	private void selectMaterialRoll() {
		int size = mRollList.size();
		final String[] items = new String[size];
		for (int i = 0; i < size; i++) {
			items[i] = mRollList.get(i).name;
		}
		// Picking a volume clears the category and file name below it, because they belong to the
		// old volume, then reloads categories for the new one.
		DialogUtils.getAlertDialog(MaterialActivity.this, true).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				et_roll.setText(items[which]);
				mSelectedRoll = mRollList.get(which);
				// 重置资料大类&资料名
				mCategoryList.clear();
				et_category.setText("");
				mSelectedCategory = null;
				mFilenameList.clear();
				et_filename.setText("");
				mSelectedFileName = null;
				queryMaterialCategory(mSelectedRoll.getObjectId());
			}
		}).show();
	}

	private void selectMaterialCategory() {
		int size = mCategoryList.size();
		final String[] items = new String[size];
		for (int i = 0; i < size; i++) {
			items[i] = mCategoryList.get(i).name;
		}
		DialogUtils.getAlertDialog(MaterialActivity.this, true).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				et_category.setText(items[which]);
				mSelectedCategory = mCategoryList.get(which);
				// 重置资料名
				mFilenameList.clear();
				et_filename.setText("");
				mSelectedFileName = null;
				// The category query auto-selects its first result, which in turn loads the file
				// names.
				queryMaterialFileName(mSelectedCategory.getObjectId());
			}
		}).show();
	}

	private void selectMaterialFileName() {
		// With no file names loaded, nothing opens; the field keeps the hint set by
		// queryMaterialFileName.
		if (mFilenameList.size() != 0) {
			int size = mFilenameList.size();
			final String[] items = new String[size];
			for (int i = 0; i < size; i++) {
				items[i] = mFilenameList.get(i).name;
			}
			DialogUtils.getAlertDialog(MaterialActivity.this, true).setItems(items,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							et_filename.setText(items[which]);
							mSelectedFileName = mFilenameList.get(which);
						}
					}).show();
		}
	}

	// 跳转到该页面是 可以进行修改操作
	private void updateMaterial() {
		// File name and file number are checked in that order, and only the first missing one is
		// reported.
		if (TextUtils.isEmpty(et_filename.getText().toString())) {
			showErrorMessage("文件名不能为空");
		} else if (TextUtils.isEmpty(et_fileno.getText().toString())) {
			showErrorMessage("文件编号不能为空");
		} else {
			// A fresh object carries only these three fields, so update changes just them on the
			// record with mId.
			Material material = new Material();
			material.title = et_title.getText().toString();
			material.filenumber = et_fileno.getText().toString();
			material.remark = et_remark.getText().toString();

			material.update(this, mId, new UpdateListener() {
				@Override
				public void onFailure(int code, String msg) {
					ShowToast("修改发生错误:" + msg);
				}

				@Override
				public void onSuccess() {
					showSuccessDialog("恭喜! 资料签署修改成功", "返回上级页面完成审核");
				}
			});
		}
	}

	// 跳转到该页面是 新建操作
	private void addMaterial() {
		if (TextUtils.isEmpty(et_filename.getText().toString())) {
			showErrorMessage("文件名不能为空");
		} else if (TextUtils.isEmpty(et_fileno.getText().toString())) {
			showErrorMessage("文件编号不能为空");
		} else if (layout_picture.getPictures().size() != 1) {
			// 先上传图片
			uploadFiles();
		} else {
			// 无图上传直接保存
			addMaterial(null);
		}
	}

	// 保存资料,有图片附件时一并关联
	private void addMaterial(List<Files> attachment) {
		Date dt;
		try {
			// If the date text does not parse, the method returns without saving or telling the
			// user.
			dt = GlobalVar.YMD_FORMAT.parse(et_sign_date.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}

		Material material = new Material();
		material.date = new BmobDate(dt);
		material.title = et_title.getText().toString();
		material.filenumber = et_fileno.getText().toString();
		material.remark = et_remark.getText().toString();

		User user = new User();
		// Only the objectId is copied, so the record points to the current user instead of
		// embedding user data.
		user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
		material.user = user;

		Project project = new Project();
		project.setObjectId(mProjectId);
		material.project = project;

		// These are whatever the pickers last selected and can be null if a chained query returned
		// nothing.
		material.roll = mSelectedRoll;
		material.categoryName = mSelectedCategory;
		material.File = mSelectedFileName;

		if (attachment != null) {
			// 保存图片附件
			BmobRelation relation = new BmobRelation();
			// Each uploaded file is added to one relation, which is saved together with the
			// record.
			for (Files f : attachment) {
				relation.add(f);
			}
			material.attachment = relation;
		}

		material.save(MaterialActivity.this, new SaveListener() {
			@Override
			public void onFailure(int code, String msg) {
				// Called on both failure and success, so the base class's upload state is ended
				// either way.
				pictureUploadDone();
				showErrorDialog(getResources().getString(R.string.save_fail));
			}

			@Override
			public void onSuccess() {
				// 更新当日动态
				updateDailyAudit(mProjectId, et_sign_date.getText().toString());
				pictureUploadDone();
				// 动态信息更新
				sendSimpleBroadcast(BuildConstants.ACTION_DAILY_DYNAMIC_UPDATE);
				showSuccessDialog("恭喜! " + "资料签署保存成功",
						getResources().getString(R.string.goback_dynamic_and_check));
			}
		});
	}

	private void queryMaterialDetail() {
		BmobQuery<Material> query = new BmobQuery<Material>();
		// Including the three pointer columns returns them as full objects, so their name fields
		// can be read below.
		query.include("roll,categoryName,File");
		query.getObject(this, mId, new GetListener<Material>() {
			@Override
			public void onSuccess(Material material) {
				et_sign_date.setText(DateUtils.removeHms(material.date.getDate()));
				et_title.setText(material.title);
				et_fileno.setText(material.filenumber);
				et_remark.setText(material.remark);
				// 选择属性
				et_roll.setText(material.roll.name);
				et_category.setText(material.categoryName.name);
				et_filename.setText(material.File.name);
			}

			@Override
			public void onFailure(int i, String s) {
				MaterialActivity.this.ShowToast(getResources().getString(R.string.query_data_fail));
			}
		});
	}

	private void queryAttachment() {
		BmobQuery<Files> query = new BmobQuery<Files>();
		Material material = new Material();
		material.setObjectId(mId);
		// Finds the Files objects in this record's attachment relation by using a pointer that
		// holds only its objectId.
		query.addWhereRelatedTo("attachment", new BmobPointer(material));
		query.findObjects(MaterialActivity.this, new FindListener<Files>() {
			@Override
			public void onSuccess(List<Files> files) {
				List<String> urls = new ArrayList<String>();
				for (Files f : files) {
					urls.add(f.url);
				}
				// With no attachments the picture area is hidden entirely rather than shown empty.
				if (files.size() > 0) {
					layout_picture.setVisibility(View.VISIBLE);
					layout_picture.setPictures(urls);
				} else {
					layout_picture.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(int code, String msg) {
			}
		});
	}

	private void queryMaterialRoll() {
		BmobQuery<MaterialRoll> query = new BmobQuery<MaterialRoll>();
		// No filter is set, so every volume is fetched.
		query.findObjects(this, new FindListener<MaterialRoll>() {
			@Override
			public void onSuccess(List<MaterialRoll> list) {
				// An empty result leaves the list and the volume field unchanged.
				if (list.size() > 0) {
					mRollList.clear();
					mRollList.addAll(list);
					et_roll.setText(list.get(0).name);
					mSelectedRoll = list.get(0);
					// 请求第一项的目类
					queryMaterialCategory(list.get(0).getObjectId());
				}
			}

			@Override
			public void onError(int i, String s) {
				ShowToast(getResources().getString(R.string.query_data_fail));
			}
		});
	}

	private void queryMaterialCategory(String rollId) {
		BmobQuery<MaterialCategory> query = new BmobQuery<MaterialCategory>();
		// Only categories whose roll column matches the chosen volume id are returned.
		query.addWhereEqualTo("roll", rollId);
		query.findObjects(this, new FindListener<MaterialCategory>() {
			@Override
			public void onSuccess(List<MaterialCategory> list) {
				// If no categories come back, the file-name query is skipped, so the lists cleared
				// by a selection stay empty.
				if (list.size() > 0) {
					mCategoryList.clear();
					mCategoryList.addAll(list);
					et_category.setText(list.get(0).name);
					mSelectedCategory = list.get(0);
					// 请求该分类的列表
					queryMaterialFileName(list.get(0).getObjectId());
				}
			}

			@Override
			public void onError(int i, String s) {
			}
		});
	}

	private void queryMaterialFileName(String categoryId) {
		BmobQuery<MaterialFileName> query = new BmobQuery<MaterialFileName>();
		// Filters on the category column, so the file names shown match the selected category.
		query.addWhereEqualTo("category", categoryId);
		query.findObjects(this, new FindListener<MaterialFileName>() {
			@Override
			public void onSuccess(List<MaterialFileName> list) {
				if (list.size() > 0) {
					mFilenameList.clear();
					mFilenameList.addAll(list);
					et_filename.setText(list.get(0).name);
					mSelectedFileName = list.get(0);
				} else {
					// The field was emptied by the selection that started this query, so the hint
					// is what the user sees.
					et_filename.setHint("暂无分类可选");
				}
			}

			@Override
			public void onError(int i, String s) {
			}
		});
	}

}
