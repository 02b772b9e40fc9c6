/*
 * Creates a work contact letter or shows an existing one, depending on whether the launching
 * intent carries an "id" extra. In create mode the user picks a date, enters a number and content,
 * and chooses a receiving unit from a list fetched with a Bmob query. Confirming checks the form,
 * uploads pictures through the inherited picture flow when needed, and stores the letter through a
 * cloud endpoint. In view mode the fields become read-only, the letter is loaded with its unit,
 * and then its related attachment files are fetched and shown.
 */
package builder.ui.order;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import buider.bean.project.Files;
import buider.bean.project.ProjectUnit;

import builder.bean.order.ContactLetter;
import builder.ui.base.PictureActivity;
import builder.utils.DateUtils;
import builder.utils.DialogUtils;
import builder.view.PictureLayout;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;

import com.lorrabex.BuildCloudFunc;
import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.Gson;
import com.solsalio.kl.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactLetterActivity extends PictureActivity implements
		DatePickerDialog.OnDateSetListener, View.OnClickListener {
	private EditText et_date;
	private EditText et_number;
	private EditText et_sendto;
	private EditText et_content;
	private ImageButton ibtn_confirm;

	private DatePickerDialog mDatePickerDialog;

	/**
	 * Read from the "ProjectId" extra and sent unchanged as the "projectId" parameter.
	 */
	private String mProjectId = null;
	/**
	 * A null value means create mode; any value is the objectId of the letter to display.
	 */
	private String mId;

	/**
	 * Set only by the unit picker; addNotice refuses to save while it is null, so addContactLetter
	 * never reads the objectId of a null unit.
	 */
	private ProjectUnit mSelectedProjectUnit;
	/**
	 * Cache of units for the picker; an empty list means they have not been fetched, or the last
	 * fetch failed.
	 */
	private ArrayList<ProjectUnit> mProjectUnitList = new ArrayList<ProjectUnit>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView looks up views, and initView must run before
		// init, which uses those fields.
		setContentView(R.layout.activity_contact_letter);
		initView();
		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_date:
			selectDate();
			break;

		case R.id.et_sendto:
			selectProjectUnit();
			break;

		case R.id.ibtn_confirm:
			addNotice();
			break;

		default:
			break;
		}
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int monthOfYear, int dayOfMonth) {

		// monthOfYear is zero-based, so month 0 becomes "1". Parsing and formatting again through
		// YMD_FORMAT puts the text in that format's pattern; if parsing fails, the field keeps its
		// old text.
		Date dt;
		try {
			dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (monthOfYear + 1)
					+ "-" + dayOfMonth);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}

		et_date.setText(GlobalVar.YMD_FORMAT.format(dt));
	}

	private void initView() {
		setTitle(getResources().getString(R.string.contact_letter));

		et_date = (EditText) findViewById(R.id.et_date);
		et_number = (EditText) findViewById(R.id.et_number);
		et_sendto = (EditText) findViewById(R.id.et_sendto);
		et_content = (EditText) findViewById(R.id.et_content);
		// layout_picture is an inherited field assigned here.
		layout_picture = (PictureLayout) findViewById(R.id.layout_picture);
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);

		// The send-to field gets its click listener only in create mode, inside init.
		et_date.setOnClickListener(this);
		ibtn_confirm.setOnClickListener(this);
	}

	private void init() {
		mId = getIntent().getStringExtra("id");
		mProjectId = getIntent().getStringExtra("ProjectId");
		// Today's date is the default; in view mode the loaded letter's date replaces it.
		et_date.setText(DateUtils.getDateOfToday());

		if (mId != null) {
			// Turns the screen into a read-only view: no date picker, no typing, no confirm
			// button.
			et_date.setOnClickListener(null);
			et_number.setFocusable(false);
			et_sendto.setFocusable(false);
			et_content.setFocusable(false);
			ibtn_confirm.setVisibility(View.GONE);
			queryContactLetter();
		} else {
			et_sendto.setOnClickListener(this);
			queryProjectUnit(false);
		}

		// Picture upload is enabled only when creating a new letter.
		boolean upload = mId == null ? true : false;
		layout_picture.setUpload(this, upload);
	}

	private void selectDate() {
		// The picker opens on the current day, not on the date already in the field.
		Calendar calendar = Calendar.getInstance();
		mDatePickerDialog = DatePickerDialog.newInstance(this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), false);
		mDatePickerDialog.setVibrate(false);
		mDatePickerDialog.setYearRange(1985, 2028);
		mDatePickerDialog.setCloseOnSingleTapDay(false);
		mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
	}

	private void addNotice() {
		// Checks run in order, and the first failing one shows its message and stops the save.
		if (TextUtils.isEmpty(et_number.getText().toString())) {
			showMessage("编号不能为空");
			
		} else if (mSelectedProjectUnit == null) {
			showMessage("接收单位不能为空");
			
		} else if (TextUtils.isEmpty(et_content.getText().toString())) {
			showMessage("联系函内容不能为空");
			
		} else if (layout_picture.getPictures().size() != 1) {
			uploadFiles();
			
		}else{
			addContactLetter(null);
		}

	}

	private void addContactLetter(List<Files> attachment) {
		// A null attachment leaves this list empty, so "files" is sent as "[]".
		ArrayList<String> fileIds = new ArrayList<String>();
		if (attachment != null) {
			for (Files f : attachment) {
				fileIds.add(f.getObjectId());
			}
		}

		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
		JSONObject params = new JSONObject();
		try {
			params.put("date", et_date.getText().toString());
			params.put("number", et_number.getText().toString());
			// The receiver travels as the unit's objectId in "unit", while "sendTo" is always
			// empty.
			params.put("sendTo", "");
			params.put("unit", mSelectedProjectUnit.getObjectId());
			params.put("content", et_content.getText().toString());
			params.put("userId", BmobUser.getCurrentUser(this).getObjectId());
			params.put("projectId", mProjectId);
			// Gson turns the id list into a JSON string, which goes in as a string value, not as a
			// nested JSON array.
			params.put("files", new Gson().toJson(fileIds));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		ace.callEndpoint(this, BuildCloudFunc.FUNC_ADD_CONTACT_LETTER, params,
				new CloudCodeListener() {

					@Override
					public void onSuccess(Object object) {
						// Called on both outcomes, so the inherited upload state ends whether or
						// not the save worked.
						pictureUploadDone();
						// The broadcast lets order lists refresh to show the new letter.
						sendSimpleBroadcast(BuildConstants.ACTION_ORDER_LIST_UPDATE);
						showSuccessDialog(getResources().getString(
								R.string.save_success), "成功添加工作联系函");
					}

					@Override
					public void onFailure(int code, String msg) {
						pictureUploadDone();
						showErrorDialog(getResources().getString(
								R.string.save_fail));
					}
				});
	}

	private void queryContactLetter() {
		BmobQuery<ContactLetter> query = new BmobQuery<ContactLetter>();
		// Including "unit" loads the unit's fields, so unit.name is available for display.
		query.include("unit");
		query.getObject(this, mId, new GetListener<ContactLetter>() {

			@Override
			public void onSuccess(ContactLetter contactLetter) {
				et_date.setText(DateUtils.removeHms(contactLetter.date
						.getDate()));
				et_number.setText(contactLetter.number);
				if (contactLetter.unit != null) {
					et_sendto.setText(contactLetter.unit.name);
				}
				et_content.setText(contactLetter.content);
				// Attachments are requested only after the letter itself has loaded.
				queryAttachment();
			}

			@Override
			public void onFailure(int error, String msg) {
				ShowToast("获取指令内容失败:" + msg);

			}
		});
	}

	private void queryAttachment() {
		BmobQuery<Files> query = new BmobQuery<Files>();
		// A letter object with only its objectId set is enough to build the pointer for the
		// relation query on "attachment".
		ContactLetter contactLetter = new ContactLetter();
		contactLetter.setObjectId(mId);
		query.addWhereRelatedTo("attachment", new BmobPointer(contactLetter));
		query.findObjects(this, new FindListener<Files>() {

			@Override
			public void onError(int code, String msg) {
				ShowToast("获取附件列表失败:" + msg);
				layout_picture.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(List<Files> files) {
				List<String> urls = new ArrayList<String>();
				for (Files f : files) {
					urls.add(f.url);
				}
				// An empty result hides the picture area, and a failed query hides it too.
				if (files.size() > 0) {
					layout_picture.setVisibility(View.VISIBLE);
					layout_picture.setPictures(urls);
				} else {
					layout_picture.setVisibility(View.GONE);
				}

			}
		});
	}

	private void selectProjectUnit() {
		// An empty cache triggers a fetch that opens the picker when it returns; after a failed
		// fetch, the next tap tries again.
		if (mProjectUnitList.size() == 0) {
			queryProjectUnit(true);
		} else {
			showProjectUnitList();
		}
	}

	/**
	 * At startup it is called with false to fill the cache without opening the picker.
	 */
	private void queryProjectUnit(final boolean showUnitList) {
		BmobQuery<ProjectUnit> query = new BmobQuery<ProjectUnit>();
		// Only the name column is requested, which is all the picker shows.
		query.addQueryKeys("name");
		query.findObjects(this, new FindListener<ProjectUnit>() {

			@Override
			public void onSuccess(List<ProjectUnit> objects) {
				// Results replace earlier entries, so a second fetch started before the first
				// answered lists each unit once.
				mProjectUnitList.clear();
				mProjectUnitList.addAll(objects);
				if (showUnitList) {
					showProjectUnitList();
				}
			}

			@Override
			public void onError(int code, String msg) {
				ShowToast("获取项目单位列表失败");
			}
		});
	}

	private void showProjectUnitList() {
		// The names follow the list's order, so the dialog index "which" points to the same entry
		// in both arrays.
		final String[] unitArray = new String[mProjectUnitList.size()];
		for (int i = 0; i < mProjectUnitList.size(); i++) {
			unitArray[i] = mProjectUnitList.get(i).name;
		}

		DialogUtils.getAlertDialog(this, true).setItems(unitArray,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mSelectedProjectUnit = mProjectUnitList.get(which);
						et_sendto.setText(unitArray[which]);
					}
				}).show();
	}

	@Override
	public void picutureUploadComplete(List<Files> attachment) {
		addContactLetter(attachment);
	}
}
