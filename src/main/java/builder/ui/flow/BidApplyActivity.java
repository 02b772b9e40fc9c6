/*
 * Collects a bid staffing application form, lets the user pick the bid opening date from a date
 * picker, and submits the filled form as a flow request. onCreate binds the views and reads the
 * flow id from the launching intent. Clicks on the date field open the picker, and its callback
 * writes the normalized date back into that field. Pressing confirm runs applyFlow, which checks
 * the required fields in a fixed order. It then packs them, together with the current user, the
 * chosen reviewer and the carbon-copy user ids, into a map handed to the inherited applyFlow(map).
 */
package builder.ui.flow;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import builder.view.UserLayout;

import cn.bmob.v3.BmobUser;

import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.lorrabex.bean.User;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.solsalio.kl.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class BidApplyActivity extends FlowApplyActivity implements
		DatePickerDialog.OnDateSetListener, View.OnClickListener {
	private ImageButton ibtn_confirm;
	private EditText et_reason;
	private EditText et_opening_date;
	private EditText et_project_name;
	private EditText et_owner;
	private EditText et_contact;
	private EditText et_contact_number;
	private EditText et_funds_source;
	private EditText et_project_summary;
	private EditText et_project_place;
	/**
	 * Holds the users to carbon-copy; their object ids go into the cc entry on submit.
	 */
	private UserLayout layout_cc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bid_apply);

		initView();
		// 获取流程id
		mFlowId = getIntent().getStringExtra("FlowId");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		layout_cc.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_opening_date:
			selectOpeningDate();
			break;
		case R.id.ibtn_confirm:
			applyFlow();
			break;
		}
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int month, int day) {
		Date dt;
		try {
			// The picker's month is zero-based like Calendar.MONTH, hence the +1: month 0 with day
			// 5 becomes "year-1-5". Parsing and then reformatting through YMD_FORMAT puts the text
			// into that formatter's layout instead of the unpadded concatenation.
			dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
		} catch (ParseException e) {
			e.printStackTrace();
			// On a parse failure the field keeps its previous text.
			return;
		}
		et_opening_date.setText(GlobalVar.YMD_FORMAT.format(dt));
	}

	private void initView() {
		setTitle("投标人员拟派申请");
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		et_reason = (EditText) findViewById(R.id.et_reason);
		et_project_name = (EditText) findViewById(R.id.et_project_name);
		et_owner = (EditText) findViewById(R.id.et_owner);
		et_contact = (EditText) findViewById(R.id.et_contact);
		et_contact_number = (EditText) findViewById(R.id.et_contact_number);
		et_opening_date = (EditText) findViewById(R.id.et_opening_date);
		et_funds_source = (EditText) findViewById(R.id.et_funds_source);
		et_project_summary = (EditText) findViewById(R.id.et_project_summary);
		et_project_place = (EditText) findViewById(R.id.et_project_place);
		layout_cc = (UserLayout) findViewById(R.id.layout_cc);

		// Clicks on the date field open the picker rather than editing text; both this field and
		// the confirm button route to onClick.
		et_opening_date.setOnClickListener(this);
		ibtn_confirm.setOnClickListener(this);
		initSelectReviwerControl();
	}

	private void selectOpeningDate() {
		Calendar calendar = Calendar.getInstance();
		// The picker opens on today's date, taken from the device calendar.
		DatePickerDialog mDatePickerDialog = DatePickerDialog.newInstance(this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), false);
		mDatePickerDialog.setVibrate(false);
		mDatePickerDialog.setYearRange(1985, 2028);
		// Keeps the dialog open after a day is tapped, so the choice reaches onDateSet only when
		// the user confirms it.
		mDatePickerDialog.setCloseOnSingleTapDay(false);
		mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
	}

	private void applyFlow() {
		// Fields are checked in this order and only the first empty one is reported; the reason
		// field is not required on this form.
		if (TextUtils.isEmpty(et_project_name.getText().toString())) {
			showMessage("请填写工程名称");
		} else if (TextUtils.isEmpty(et_owner.getText().toString())) {
			showMessage("请填写业主名称");
		} else if (TextUtils.isEmpty(et_contact.getText().toString())) {
			showMessage("请填写联系人");
		} else if (TextUtils.isEmpty(et_contact_number.getText().toString())) {
			showMessage("请填写联系人电话");
		} else if (TextUtils.isEmpty(et_opening_date.getText().toString())) {
			showMessage("请选择开标时间");
		} else if (TextUtils.isEmpty(et_funds_source.getText().toString())) {
			showMessage("请填写资金来源");
		} else if (TextUtils.isEmpty(et_project_summary.getText().toString())) {
			showMessage("请填写工程概况");
		} else if (TextUtils.isEmpty(et_project_place.getText().toString())) {
			showMessage("请填写工程地点");
		} else if (mReviewer != null) {
			ArrayList<User> users = layout_cc.getUsers();
			ArrayList<String> cc = new ArrayList<String>();
			// Collects the object ids of the cc users; with none selected, GSON serializes an
			// empty array.
			for (User u : users) {
				cc.add(u.getObjectId());
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userId", BmobUser.getCurrentUser(this).getObjectId());
			map.put("flowId", mFlowId);
			map.put("nextUserId", mReviewer.getObjectId());
			map.put("reason", et_reason.getText().toString());
			// Request type code for this form; BusinessTripApplyActivity sends 1 for its own form.
			map.put("type", 3);
			map.put("cc", GlobalVar.GSON.toJson(cc));
			map.put("projectName", et_project_name.getText().toString());
			map.put("owner", et_owner.getText().toString());
			map.put("contact", et_contact.getText().toString());
			map.put("contactNumber", et_contact_number.getText().toString());
			// A midnight time is appended, giving "<date> 00:00:00"; BidDetailActivity shows the
			// stored date through DateUtils.removeHms.
			map.put("openingDate", new StringBuilder(et_opening_date.getText()
					.toString()).append(" 00:00:00"));
			map.put("fundsSource", et_funds_source.getText().toString());
			map.put("projectSummary", et_project_summary.getText().toString());
			map.put("projectPlace", et_project_place.getText().toString());
			applyFlow(map);
		} else {
			showMessage("请选择流程审批人");
		}
	}
}
