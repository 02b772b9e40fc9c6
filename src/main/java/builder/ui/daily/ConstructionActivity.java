/*
 * Shows one user's daily construction record for a project on one day, and lets the owner, or a
 * caller that passes CanModify, edit and save it. onCreate binds the views, reads the intent
 * extras, builds the quick-insert popup and then loads the record for the passed date; picking
 * another date reloads it. A load fills the three text fields and then fetches the attached
 * pictures. When the owner has no record yet, it restores the cached draft instead. Saving
 * validates the form, caches a draft, uploads any new pictures through PictureActivity and then
 * calls a cloud function; a successful save is broadcast so that listeners such as
 * DailyDynamicFragment refresh.
 */
package builder.ui.daily;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import buider.bean.project.DailyConstruction;
import buider.bean.project.Files;
import buider.bean.project.Project;

import builder.ui.base.PictureActivity;
import builder.utils.CacheUtils;
import builder.utils.DateUtils;
import builder.utils.EditTextUtils;
import builder.utils.ImageLoadOptions;
import builder.view.PictureLayout;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.FindListener;
import cn.pedant.SweetAlert.widget.SweetAlertDialog;
import cn.pedant.SweetAlert.widget.SweetAlertDialog.OnSweetClickListener;

import com.lorrabex.BuildCloudFunc;
import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.lorrabex.bean.ReturnInfo;
import com.lorrabex.bean.User;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.fourmob.datetimepicker.date.DatePickerDialog.OnDateSetListener;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConstructionActivity extends PictureActivity implements OnClickListener, OnDateSetListener {

	/**
	 * Icons that open the quick-insert popup, one for each of the three text fields; each sets
	 * mFocus to pick the field that receives the inserted text.
	 */
	private ImageView iv_special_character_1, iv_special_character_2,
			iv_special_character_3;
	private TextView tv_project;
	private EditText et_construction_content, et_duty, et_labour, et_date;
	private ImageButton ibtn_confirm;
	private CircleImageView iv_avatar;

	/**
	 * mUserId is the owner of the record shown, which may differ from the signed-in user. mDate
	 * stays null until the intent or the picker supplies a day, and saving is refused while it is
	 * null.
	 */
	private String mProjectId, mDate, mUserId;
	/**
	 * Popup of twelve quick-insert buttons, built once in initSpecialCharacterPop and shown at the
	 * bottom of R.id.main.
	 */
	private PopupWindow mSpecialCharacterPopView;
	// 标识焦点是在哪个输入框上
	private int mFocus = 0;
	private DatePickerDialog mDatePickerDialog;
	/**
	 * Set from the CanModify extra. It makes the fields editable for a non-owner, but it fixes the
	 * date and, in queryAttachment, turns off picture upload for an existing record.
	 */
	private boolean mCanModify;

	private InputMethodManager imm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_construction);

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// initView must run first because init and the query write into the views it finds; the
		// query runs last because it needs mUserId, mProjectId and mDate from init.
		initView();
		init();
		initSpecialCharacterPop();

		// Without a Date extra the form stays empty until a day is picked.
		if (null != mDate) {
			queryConstruction(mDate);
		}
	}

	@Override
	public void onClick(View v) {
		// One handler serves the confirm button, the date field, the three icons and the popup
		// buttons. The icon cases record which field the next quick-insert button writes into,
		// hide the keyboard and raise the popup.
		switch (v.getId()) {
		case R.id.et_date:
			selectDate();
			break;
		case R.id.iv_special_character_1:
			mFocus = 1;
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			mSpecialCharacterPopView.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.iv_special_character_2:
			mFocus = 2;
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			mSpecialCharacterPopView.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.iv_special_character_3:
			mFocus = 3;
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			mSpecialCharacterPopView.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.btn_quick_1:
		case R.id.btn_quick_2:
		case R.id.btn_quick_3:
		case R.id.btn_quick_4:
		case R.id.btn_quick_5:
		case R.id.btn_quick_6:
		case R.id.btn_quick_7:
		case R.id.btn_quick_8:
		case R.id.btn_quick_9:
		case R.id.btn_quick_10:
		case R.id.btn_quick_11:
		case R.id.btn_quick_12:
			// A quick button inserts its own label into the field chosen by mFocus. For example,
			// after a tap on the second icon mFocus is 2 and the text goes into et_duty; with
			// mFocus still 0 nothing is inserted, but the popup still closes.
			String str = ((Button) v).getText().toString();
			if (mFocus == 1) {
				EditTextUtils.insert(et_construction_content, str);
			} else if (mFocus == 2) {
				EditTextUtils.insert(et_duty, str);
			} else if (mFocus == 3) {
				EditTextUtils.insert(et_labour, str);
			}
			mSpecialCharacterPopView.dismiss();
			break;
		case R.id.ibtn_confirm:
			editDailyContruction();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		Date dt;
		try {
			// The picker's month is zero-based, so the first month arrives as 0 and becomes 1.
			// Parsing and then formatting with YMD_FORMAT gives mDate that formatter's layout. A
			// parse failure leaves the old date and fields in place.
			dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		mDate = GlobalVar.YMD_FORMAT.format(dt);
		et_date.setText(mDate);
		// Choosing a day always reloads, and the reload clears the fields first.
		queryConstruction(mDate);
	}

	@Override
	public void picutureUploadComplete(List<Files> attachment) {
		editDailyContruction(attachment);
	}
	
	/**
	 * layout_picture is the picture field inherited from PictureActivity and must be set here
	 * before any query uses it. The date field gets its click listener later, in init, according
	 * to permission.
	 */
	private void initView() {
		iv_special_character_1 = (ImageView) findViewById(R.id.iv_special_character_1);
		iv_special_character_2 = (ImageView) findViewById(R.id.iv_special_character_2);
		iv_special_character_3 = (ImageView) findViewById(R.id.iv_special_character_3);
		tv_project = (TextView) findViewById(R.id.tv_project);
		et_construction_content = (EditText) findViewById(R.id.et_construction_content);
		et_duty = (EditText) findViewById(R.id.et_duty);
		et_labour = (EditText) findViewById(R.id.et_labour);
		et_date = (EditText) findViewById(R.id.et_date);
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		iv_avatar = (CircleImageView) findViewById(R.id.iv_avatar);
		layout_picture = (PictureLayout) findViewById(R.id.layout_picture);

		ibtn_confirm.setOnClickListener(this);
		iv_special_character_1.setOnClickListener(this);
		iv_special_character_2.setOnClickListener(this);
		iv_special_character_3.setOnClickListener(this);
	}

	/**
	 * The signed-in user is read-only when they neither own the record nor got CanModify: the
	 * confirm button is hidden, the fields lose focus and the date cannot be picked. Otherwise the
	 * special-character icons are shown, and another date may be picked only when CanModify is
	 * false.
	 */
	private void init() {
		mProjectId = getIntent().getStringExtra("ProjectId");
		mDate = getIntent().getStringExtra("Date");
		mUserId = getIntent().getStringExtra("UserId");
		mCanModify = getIntent().getBooleanExtra("CanModify", false);

		et_date.setText(mDate);
		tv_project.setText(getIntent().getStringExtra("ProjectName"));
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("Avatar"), iv_avatar, ImageLoadOptions.getOptions());
		setTitle("施工情况");
		if (!BmobUser.getCurrentUser(this).getObjectId().equals(mUserId) && !mCanModify) {
			ibtn_confirm.setVisibility(View.GONE);
			et_construction_content.setFocusable(false);
			et_duty.setFocusable(false);
			et_labour.setFocusable(false);
			et_date.setOnClickListener(null);
		} else {
			ibtn_confirm.setVisibility(View.VISIBLE);
			iv_special_character_1.setVisibility(View.VISIBLE);
			iv_special_character_2.setVisibility(View.VISIBLE);
			iv_special_character_3.setVisibility(View.VISIBLE);
			if (mCanModify) {
				et_date.setOnClickListener(null);
			} else {
				et_date.setOnClickListener(this);
			}
		}
	}
	
	/**
	 * Opens the picker on today's date; the chosen day comes back through onDateSet.
	 */
	private void selectDate() {
		Calendar calendar = Calendar.getInstance();
		mDatePickerDialog = DatePickerDialog.newInstance(ConstructionActivity.this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), false);
		mDatePickerDialog.setVibrate(false);// 设置是否震动
		mDatePickerDialog.setYearRange(1985, 2028);// 设置选择的年份范围
		mDatePickerDialog.setCloseOnSingleTapDay(false);// 设置点击后消失
		mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
	}

	@SuppressWarnings("deprecation")
	private void initSpecialCharacterPop() {
		View view = LayoutInflater.from(this).inflate(R.layout.layout_special_character, null);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		// The size given here is replaced by the setWidth and setHeight calls below, so the popup
		// fills the width and wraps its content.
		mSpecialCharacterPopView = new PopupWindow(view, metric.widthPixels, 600);
		mSpecialCharacterPopView.setTouchInterceptor(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A touch outside the popup closes it and is consumed; any other touch passes on
				// to the popup's own views.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mSpecialCharacterPopView.dismiss();
					return true;
				}

				return false;
			}
		});
		mSpecialCharacterPopView.setWidth(LayoutParams.FILL_PARENT);
		mSpecialCharacterPopView.setHeight(LayoutParams.WRAP_CONTENT);
		mSpecialCharacterPopView.setTouchable(true);
		mSpecialCharacterPopView.setFocusable(true);
		mSpecialCharacterPopView.setOutsideTouchable(true);
		mSpecialCharacterPopView.setBackgroundDrawable(new BitmapDrawable());
		mSpecialCharacterPopView.setAnimationStyle(R.style.Animations_GrowFromBottom);

		view.findViewById(R.id.btn_quick_1).setOnClickListener(this);
		view.findViewById(R.id.btn_quick_2).setOnClickListener(this);
		view.findViewById(R.id.btn_quick_3).setOnClickListener(this);
		view.findViewById(R.id.btn_quick_4).setOnClickListener(this);
		view.findViewById(R.id.btn_quick_5).setOnClickListener(this);
		view.findViewById(R.id.btn_quick_6).setOnClickListener(this);
		view.findViewById(R.id.btn_quick_7).setOnClickListener(this);
		view.findViewById(R.id.btn_quick_8).setOnClickListener(this);
		view.findViewById(R.id.btn_quick_9).setOnClickListener(this);
		view.findViewById(R.id.btn_quick_10).setOnClickListener(this);
		view.findViewById(R.id.btn_quick_11).setOnClickListener(this);
		view.findViewById(R.id.btn_quick_12).setOnClickListener(this);
	}

	/**
	 * The fields are cleared before the request so that a day without a record does not keep the
	 * previous day's text.
	 */
	private void queryConstruction(String date) {
		et_construction_content.setText("");
		et_duty.setText("");
		et_labour.setText("");

		BmobQuery<DailyConstruction> query = new BmobQuery<DailyConstruction>();
		// Newest first, so when several records match the same day only the most recently created
		// one is shown.
		query.order("-createdAt");

		User user = new User();
		user.setObjectId(mUserId);
		query.addWhereEqualTo("user", user);

		Project project = new Project();
		project.setObjectId(mProjectId);
		query.addWhereEqualTo("project", project);

		// The day runs from its start, inclusive, to the end-of-day string, exclusive, and the
		// query matches only records for this user and project.
		query.addWhereLessThan("date", new BmobDate(DateUtils.YmdHmStrToDate(date + " 23:59:59")));
		query.addWhereGreaterThanOrEqualTo("date", new BmobDate(DateUtils.YmdHmStrToDate(date + " 00:00:00")));

		query.findObjects(this, new FindListener<DailyConstruction>() {

			@Override
			public void onError(int code, String msg) {
				showErrorMessage(getResources().getString(R.string.query_error));
			}

			@Override
			public void onSuccess(List<DailyConstruction> objects) {
				if (objects.size() > 0) {
					DailyConstruction dc = objects.get(0);
					et_construction_content.setText(dc.content);
					et_duty.setText(dc.duty);
					et_labour.setText(dc.labour);
					queryAttachment(dc.getObjectId());
				} else {
					// No record found: the old pictures are removed. For the owner, upload is
					// enabled and the draft cached by the last save attempt is put back in the
					// fields.
					layout_picture.clear();
					if (BmobUser.getCurrentUser(ConstructionActivity.this).getObjectId().equals(mUserId)) {
						layout_picture.setUpload(ConstructionActivity.this, true);
						restureConstruction();
					}
				}
			}
		});
	}

	/**
	 * Loads the Files linked through the record's attachment relation and shows their URLs.
	 */
	private void queryAttachment(String recId) {
		BmobQuery<Files> query = new BmobQuery<Files>();
		DailyConstruction construction = new DailyConstruction();
		construction.setObjectId(recId);
		query.addWhereRelatedTo("attachment", new BmobPointer(construction));
		query.findObjects(this, new FindListener<Files>() {

			@Override
			public void onError(int error, String msg) {
				ShowToast("附件获取失败:" + msg);
				// The picture area is hidden on failure because it has not been cleared yet and
				// still holds the previous pictures.
				layout_picture.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(List<Files> files) {
				List<String> urls = new ArrayList<String>();
				for (Files f : files) {
					urls.add(f.url);
				}

				layout_picture.clear();
				layout_picture.setPictures(urls);

				// Upload stays on only for the owner without CanModify. Anyone else sees the
				// pictures read-only, and an empty list hides the area.
				if (BmobUser.getCurrentUser(ConstructionActivity.this).getObjectId().equals(mUserId) && !mCanModify) {
					layout_picture.setUpload(ConstructionActivity.this, true);
				} else {
					layout_picture.setUpload(ConstructionActivity.this, false);
					if (files.size() == 0) {
						layout_picture.setVisibility(View.GONE);
					}
				}
			}
		});
	}

	private void editDailyContruction() {
		// Only the content and the date are required. Duty and labour may be empty.
		if (TextUtils.isEmpty(et_construction_content.getText().toString())) {
			new SweetAlertDialog(ConstructionActivity.this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("请至少填写施工内容、部位")
					.setConfirmText("好的,我知道了")
					.setConfirmClickListener(new OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							sweetAlertDialog.dismiss();
						}
					}).show();
		} else if (null == mDate) {
			showErrorMessage("请选择日期");
		} else {
			// The draft is cached before any network work, so a failed save can be restored when
			// the owner opens a day with no record.
			storeConstruction();

			// With new local pictures the save continues in picutureUploadComplete after the
			// upload; otherwise it goes straight to the cloud call with no attachment.
			if (layout_picture.hasLocalPicture()) {
				uploadFiles();
			} else {
				editDailyContruction(null);
			}
		}
	}
	
	/**
	 * Sends the record's fields and the ids of the attached files to the cloud function as one
	 * JSON object.
	 */
	private void editDailyContruction(List<Files> attachment) {
		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
		JSONObject params = new JSONObject();
		ArrayList<String> fileIds = new ArrayList<String>();

		// A null list adds no ids, so files becomes the string "[]". The value is a JSON-encoded
		// string, not a nested array.
		if (null != attachment) {
			for (Files f : attachment) {
				fileIds.add(f.getObjectId());
			}
		}

		try {
			params.put("userId", mUserId);
			params.put("projectId", mProjectId);
			params.put("date", mDate);
			params.put("content", et_construction_content.getText().toString());
			params.put("duty", et_duty.getText().toString());
			params.put("labour", et_labour.getText().toString());
			params.put("files", GlobalVar.GSON.toJson(fileIds));
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		ace.callEndpoint(ConstructionActivity.this, BuildCloudFunc.FUNC_UPDATE_DAILY_CONTRUCTION, params, new CloudCodeListener() {

			@Override
			public void onSuccess(Object object) {
				// pictureUploadDone runs on success and on failure alike, and here it runs before
				// the reply is parsed.
				pictureUploadDone();

				ReturnInfo ri;
				try {
					// If the reply cannot be read as ReturnInfo, the method returns without
					// showing any dialog.
					ri = GlobalVar.GSON.fromJson(object.toString(), ReturnInfo.class);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}

				if (!ri.isError) {
					// The broadcast tells listeners such as DailyDynamicFragment to reload the
					// day's dynamics.
					sendSimpleBroadcast(BuildConstants.ACTION_DAILY_DYNAMIC_UPDATE);
					showSuccessDialog("恭喜! 日志已经保存成功了", "您刚才编辑了" + mDate + "的施工情况  ^_^");
				} else {
					showErrorDialog(getResources().getString(R.string.save_fail));
				}
			}

			@Override
			public void onFailure(int code, String msg) {
				pictureUploadDone();
				showErrorDialog(getResources().getString(R.string.save_fail));
			}
		});
	}

	/**
	 * Caches one draft under the fixed keys Content, Duty and Labour. The keys carry no project,
	 * user or date, so each save attempt replaces the previous draft.
	 */
	private void storeConstruction() {
		CacheUtils.saveStringValue(this, "Content", et_construction_content.getText().toString());
		CacheUtils.saveStringValue(this, "Duty", et_duty.getText().toString());
		CacheUtils.saveStringValue(this, "Labour", et_labour.getText().toString());
	}

	/**
	 * Puts the cached draft back into the fields; it is called only when the owner opens a day
	 * with no record.
	 */
	private void restureConstruction() {
		et_construction_content.setText(CacheUtils.getStringValue(this, "Content"));
		et_duty.setText(CacheUtils.getStringValue(this, "Duty"));
		et_labour.setText(CacheUtils.getStringValue(this, "Labour"));
	}
}
