/*
 * Collects an event-forecast request and submits it through the inherited applyFlow. The fields
 * are a reason, an expected date, what the company should note, what it should help with, CC users
 * and a reviewer. Tapping the date field opens a date picker whose result comes back through
 * onDateSet. applyEventPredict checks the fields in a fixed order, reports the first missing one,
 * and only then builds the parameter map.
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

public class EventPredictApplyActivity extends FlowApplyActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener{
	
	private ImageButton ibtn_confirm;
	private EditText et_reason, et_expected_date, et_attention, et_matter;
	private UserLayout layout_cc;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_predict_apply);
		initView();
		// mFlowId is read only when submitting, so reading it after the view setup is enough.
		mFlowId = getIntent().getStringExtra("FlowId");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_expected_date:
			selectExceptedDate();
			break;
		case R.id.ibtn_confirm:
			applyEventPredict();
			break;
		default:
			break;
		}
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		Date dt;
		try {
			// The picker's month is zero-based, since it is seeded from Calendar.MONTH, so 1 is
			// added: month 0, day 5 of year Y gives "Y-1-5", which YMD_FORMAT parses and then
			// writes back in its own pattern. If parsing fails the field keeps its old text.
			dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) +  "-" + day);
		} catch (ParseException e) {
			e.printStackTrace();
			return ;
		}
		
		et_expected_date.setText(GlobalVar.YMD_FORMAT.format(dt));
	}

	private void initView(){
		setTitle("事件预报");
		ibtn_confirm = (ImageButton)findViewById(R.id.ibtn_confirm);
		et_reason = (EditText)findViewById(R.id.et_reason);
		
		et_expected_date = (EditText)findViewById(R.id.et_expected_date);
		et_attention = (EditText) findViewById(R.id.et_attention);
		et_matter = (EditText) findViewById(R.id.et_matter);
		layout_cc = (UserLayout) findViewById(R.id.layout_cc);
		
		
		et_expected_date.setOnClickListener(this);
		ibtn_confirm.setOnClickListener(this);
		
		initSelectReviwerControl();
	}
	
	private void selectExceptedDate(){
		Calendar calendar = Calendar.getInstance();
		// The picker opens on today's date, with vibration off, and a single tap on a day does not
		// close it; years are limited to the range set just below.
		DatePickerDialog mDatePickerDialog = DatePickerDialog.newInstance(
				this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
		mDatePickerDialog.setVibrate(false);
		mDatePickerDialog.setYearRange(1985, 2028);
		mDatePickerDialog.setCloseOnSingleTapDay(false);
		mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
	}
	
	private void applyEventPredict(){
		// Only the first empty field is reported. The reviewer is checked last, so a missing
		// reviewer is reported only once all four text fields are filled.
		if(TextUtils.isEmpty(et_reason.getText().toString())){
			showMessage("请填写申请理由");
		}
		else if(TextUtils.isEmpty(et_expected_date.getText().toString())){
			showMessage("请选择预计发生时间");
		}
		else if(TextUtils.isEmpty(et_attention.getText().toString())){
			showMessage("请填写须公司关注的信息");
		}
		else if(TextUtils.isEmpty(et_matter.getText().toString())){
			showMessage("请须请公司配合的事宜");
		}
		else if(mReviewer != null){
			// CC users are reduced to their object ids and sent under "cc" as one JSON array
			// string made by Gson, not as a nested array.
			ArrayList<User> users = layout_cc.getUsers();
			ArrayList<String> cc = new ArrayList<String>();
			for(User u : users){
				cc.add(u.getObjectId());
			}
			
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userId", BmobUser.getCurrentUser(this).getObjectId());
			map.put("flowId", mFlowId);
			map.put("nextUserId", mReviewer.getObjectId());	
			map.put("reason", et_reason.getText().toString());
			// The fixed type 4 goes with every request from this screen, and the reason text is
			// sent both as "reason" and as "summary".
			map.put("type", 4);
			map.put("summary", et_reason.getText().toString());	
			// Only a day is picked, so a midnight time is appended to make a full date-time
			// string.
			map.put("expectedDate", (new StringBuilder(et_expected_date.getText().toString()).append(" 00:00:00")));			
			map.put("attention", et_attention.getText().toString());	
			map.put("matters", et_matter.getText().toString());	
			map.put("remark", "");
			map.put("cc", GlobalVar.GSON.toJson(cc));
			applyFlow(map);
		}
		else{
			showMessage("请选择流程审批人");
		}
	}

}
