/*
 * Records a received document for a project, or shows an existing one, depending on whether the
 * intent carries an "ID" extra. A new record takes a date from a date picker, a sending unit
 * picked from the project's units, and a title, number and remark. The confirm button checks these
 * and either routes pictures through the inherited uploadFiles, whose completion calls
 * picutureUploadComplete, or saves at once; both paths end in addReceipt(List). An existing record
 * is loaded by two asynchronous Bmob queries, and with "CanModify" only the title, number and
 * remark can be updated. The unit list is fetched on first use and cached in mProjectUnitList.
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
import buider.bean.project.ProjectUnit;

import builder.bean.daily.Receipt;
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
 * 收文记录
 */
public class ReceiptActivity extends PictureActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

	private EditText et_date;
	private EditText et_receipt_title;
	private EditText et_number;
	private EditText et_unit;
	private EditText et_remark;
	private ImageButton ibtn_confirm;

	/**
	 * Recreated on every date selection; the field only holds the latest dialog.
	 */
	private DatePickerDialog mDatePickerDialog;
	private boolean mCanModify;
	private String mId;// 如果不为null,表示在修改一个已经存在的文档;否则为添加新的文档
	private String mProjectId = null;
	/**
	 * Cache of the project's units, filled by queryProjectUnit; its order matches the dialog
	 * entries built in showProjectUnitList.
	 */
	private ArrayList<ProjectUnit> mProjectUnitList = new ArrayList<ProjectUnit>();
	/**
	 * Unit chosen in the dialog; it stays null if the user never picks one, and a new record is
	 * then saved without a unit.
	 */
	private ProjectUnit mSelectedProjectUnit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt);
		initView();
		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_date:
			selectReceiptDate();
			break;
		case R.id.et_unit:
			selectProjectUnit();
			break;
		case R.id.ibtn_confirm:
			// New records go to addReceipt; the button is hidden in init for existing records
			// without modify rights.
			if (mId != null && mCanModify)
				updateReceipt();
			else
				addReceipt();
			break;
		default:
			break;
		}
	}

	@Override
	public void picutureUploadComplete(List<Files> attachment) {
		addReceipt(attachment);
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		Date dt = null;
		try {
			// The picker's month is zero-based, hence the +1, so month index 0 becomes "1". The
			// string is parsed and formatted back with YMD_FORMAT, so the field holds the pattern
			// that addReceipt(List) parses.
			dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		et_date.setText(GlobalVar.YMD_FORMAT.format(dt));
	}

	private void initView() {
		setTitle("收文记录");
		et_date = (EditText) findViewById(R.id.et_date);
		et_receipt_title = (EditText) findViewById(R.id.et_receipt_title);
		et_number = (EditText) findViewById(R.id.et_number);
		et_unit = (EditText) findViewById(R.id.et_unit);
		et_remark = (EditText) findViewById(R.id.et_remark);
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		layout_picture = (PictureLayout) findViewById(R.id.layout_picture);

		et_unit.setOnClickListener(this);
		et_date.setOnClickListener(this);

		ibtn_confirm.setOnClickListener(this);
	}

	private void init() {
		// Extras are read before anything else, because the queries, the project filter and the
		// upload flag all depend on them.
		mId = getIntent().getStringExtra("ID");
		mProjectId = getIntent().getStringExtra("ProjectId");
		mCanModify = getIntent().getBooleanExtra("CanModify", false);

		if (mId != null) {// 修改/查看已经存在的文档
			ibtn_confirm.setVisibility(View.GONE);
			// Date and unit cannot be changed on an existing record; updateReceipt sends only the
			// title, number and remark.
			et_date.setOnClickListener(null);
			et_unit.setOnClickListener(null);

			// Both queries run asynchronously and independently, each filling its own part of the
			// screen.
			queryReceiptDetail();
			queryAttachment();
			// A read-only view blocks typing in every text field; with modify rights, the confirm
			// button hidden above is shown again.
			if (!mCanModify) {
				ibtn_confirm.setVisibility(View.GONE);
				et_receipt_title.setFocusable(false);
				et_number.setFocusable(false);
				et_remark.setFocusable(false);
			} else
				ibtn_confirm.setVisibility(View.VISIBLE);
		}
		// Picture uploading is enabled only when creating a record.
		layout_picture.setUpload(this, mId == null);
	}

	private void selectReceiptDate() {
		Calendar calendar = Calendar.getInstance();
		// The picker opens on today's date and reports the choice to onDateSet.
		mDatePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
		mDatePickerDialog.setVibrate(false);
		mDatePickerDialog.setYearRange(1985, 2028);
		mDatePickerDialog.setCloseOnSingleTapDay(false);
		mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
	}

	// 修改收文记录
	private void updateReceipt() {
		// Title and number are required; an empty remark is allowed and sent as is.
		if (TextUtils.isEmpty(et_receipt_title.getText().toString()))
			showErrorMessage("收文的标题不能为空");
		else if (TextUtils.isEmpty(et_number.getText().toString()))
			showErrorMessage("编号不能为空");
		else {
			Receipt receipt = new Receipt();
			receipt.title = et_receipt_title.getText().toString();
			receipt.number = et_number.getText().toString();
			receipt.remark = et_remark.getText().toString();
			receipt.update(this, mId, new UpdateListener() {
				@Override
				public void onSuccess() {
					showSuccessDialog("恭喜! 收文修改成功", "返回上级页面完成审核");
				}

				@Override
				public void onFailure(int code, String msg) {
					ShowToast("修改发生错误:" + msg);
				}
			});
		}
	}

	// 新添加收文记录
	private void addReceipt() {
		// Checks stop at the first failure; the unit is not checked, so a record can be saved
		// without one.
		if (TextUtils.isEmpty(et_receipt_title.getText().toString()))
			showErrorMessage("收文的标题不能为空");
		else if (TextUtils.isEmpty(et_number.getText().toString()))
			showErrorMessage("编号不能为空");
		else if (TextUtils.isEmpty(et_date.getText().toString()))
			showErrorMessage("收文日期不能为空");
		else if (layout_picture.getPictures().size() != 1)// 有照片上传
			uploadFiles();
		else
			addReceipt(null);
	}

	private void addReceipt(List<Files> attachment) {
		Date dt = null;
		try {
			// A date text that does not parse ends the method silently after printing the stack
			// trace, and nothing is saved.
			dt = GlobalVar.YMD_FORMAT.parse(et_date.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		Receipt receipt = new Receipt();
		receipt.date = new BmobDate(dt);
		receipt.title = et_receipt_title.getText().toString();
		receipt.number = et_number.getText().toString();
		receipt.remark = et_remark.getText().toString();
		receipt.unit = mSelectedProjectUnit;
		// User and Project carry only an object id, so the record points at existing entries.
		User user = new User();
		user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
		receipt.user = user;
		Project project = new Project();
		project.setObjectId(mProjectId);
		receipt.project = project;

		// With a null list the attachment relation is left unset, and queryAttachment later finds
		// nothing.
		if (attachment != null) {
			BmobRelation attachmentR = new BmobRelation();
			for (Files f : attachment)
				attachmentR.add(f);
			receipt.attachment = attachmentR;
		}
		receipt.save(this, new SaveListener() {
			@Override
			public void onSuccess() {
				// 增加一条日志记录
				updateDailyAudit(mProjectId, et_date.getText().toString());// 动态的创建dailyAudit

				// The daily audit uses the date text as entered, which has no time part;
				// pictureUploadDone runs on both outcomes so the upload step always closes.
				pictureUploadDone();
				sendSimpleBroadcast(BuildConstants.ACTION_DAILY_DYNAMIC_UPDATE);
				showSuccessDialog("恭喜! 收文记录保存成功", getResources().getString(R.string.goback_dynamic_and_check));
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				pictureUploadDone();
				ShowToast("保存发生错误:" + arg1);
			}
		});
	}

	// 获取已经存在的收文记录
	private void queryReceiptDetail() {
		BmobQuery<Receipt> query = new BmobQuery<Receipt>();
		// Includes the unit object so that receipt.unit.name is filled in, not just a bare
		// pointer.
		query.include("unit");
		query.getObject(this, mId, new GetListener<Receipt>() {
			@Override
			public void onSuccess(Receipt receipt) {
				// The time of day is stripped so the field shows the date only.
				et_date.setText(DateUtils.removeHms(receipt.date.getDate()));
				et_receipt_title.setText(receipt.title);
				et_number.setText(receipt.number);
				et_remark.setText(receipt.remark);
				// A record saved without a unit leaves the unit field empty.
				if (receipt.unit != null)
					et_unit.setText(receipt.unit.name);
			}

			@Override
			public void onFailure(int code, String msg) {
				ShowToast(getResources().getString(R.string.query_data_fail));
			}
		});
	}

	// 查询该"收文记录"的附件
	private void queryAttachment() {
		BmobQuery<Files> query = new BmobQuery<Files>();
		Receipt t = new Receipt();
		t.setObjectId(mId);
		// Finds the Files linked through this receipt's attachment relation, using a pointer built
		// from mId alone.
		query.addWhereRelatedTo("attachment", new BmobPointer(t));
		query.findObjects(this, new FindListener<Files>() {
			@Override
			public void onSuccess(List<Files> files) {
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
			public void onError(int code, String error) {
				// On failure a toast appears and the picture area keeps its current visibility.
				ShowToast(getResources().getString(R.string.query_data_fail));
			}
		});
	}

	private void selectProjectUnit() {
		// An empty cache starts a network fetch that shows the dialog when it finishes; for a
		// project with no units the cache stays empty, so each tap fetches again.
		if (mProjectUnitList.size() == 0)
			queryProjectUnit();
		else
			showProjectUnitList();
	}

	// 查询整个项目的单位列表
	private void queryProjectUnit() {
		BmobQuery<ProjectUnit> query = new BmobQuery<ProjectUnit>();
		// Fetches only the name column, for units whose project equals mProjectId.
		query.addQueryKeys("name");
		query.addWhereEqualTo("project", mProjectId);
		query.findObjects(this, new FindListener<ProjectUnit>() {
			@Override
			public void onSuccess(List<ProjectUnit> unitList) {
				// Appends the results to the cache, then shows the dialog built from it.
				mProjectUnitList.addAll(unitList);
				showProjectUnitList();
			}

			@Override
			public void onError(int error, String msg) {
				ShowToast("获取单位列表失败:" + msg);
			}
		});
	}

	private void showProjectUnitList() {
		// The name array is built in the same order as mProjectUnitList, so the dialog's which
		// index selects the same unit in both.
		final String[] unitArray = new String[mProjectUnitList.size()];
		for (int i = 0; i < mProjectUnitList.size(); i++)
			unitArray[i] = mProjectUnitList.get(i).name;

		DialogUtils.getAlertDialog(this, true).setItems(unitArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSelectedProjectUnit = mProjectUnitList.get(which);
				et_unit.setText(unitArray[which]);
			}
		}).show();
	}
}
