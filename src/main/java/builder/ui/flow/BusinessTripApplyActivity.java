/*
 * Collects a business trip application with a destination and start and end dates, and submits it
 * as a flow request. Both date fields share one date picker. mSelectDateType records which field
 * opened it, so the single onDateSet callback writes to the right one. On confirm,
 * applyBusinessTrip checks the required fields in order. It then builds a map with the current
 * user, flow id, chosen reviewer, trip details and carbon-copy user ids, and passes it to the
 * inherited applyFlow.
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

public class BusinessTripApplyActivity extends FlowApplyActivity implements DatePickerDialog.OnDateSetListener,
        View.OnClickListener {
    private ImageButton ibtn_confirm;
    private EditText et_reason;
    private EditText et_start_date;
    private EditText et_end_date;
    private EditText et_destination;
    private UserLayout layout_cc;

    /**
     * 1 means the start date field and 2 the end date field; any other value makes onDateSet
     * ignore the picked date. It stays 0 until a date field is first clicked.
     */
    private int mSelectDateType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_trip_apply);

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
            case R.id.et_start_date:
                selectDate(1);
                break;
            case R.id.et_end_date:
                selectDate(2);
                break;
            case R.id.ibtn_confirm:
                applyBusinessTrip();
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Date dt;
        try {
            // The month from the picker is zero-based, hence the +1; the parse and format round
            // trip brings the text into YMD_FORMAT's layout.
            dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        // Relies on selectDate having set the type before the dialog opened, so the result goes to
        // whichever field was clicked last.
        if (mSelectDateType == 1) {
            et_start_date.setText(GlobalVar.YMD_FORMAT.format(dt));
        } else if (mSelectDateType == 2) {
            et_end_date.setText(GlobalVar.YMD_FORMAT.format(dt));
        }
    }

    private void initView() {
        setTitle("出差申请");
        ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
        et_reason = (EditText) findViewById(R.id.et_reason);
        et_start_date = (EditText) findViewById(R.id.et_start_date);
        et_end_date = (EditText) findViewById(R.id.et_end_date);
        et_destination = (EditText) findViewById(R.id.et_destination);
        layout_cc = (UserLayout) findViewById(R.id.layout_cc);

        et_start_date.setOnClickListener(this);
        et_end_date.setOnClickListener(this);
        ibtn_confirm.setOnClickListener(this);
        initSelectReviwerControl();
    }

    private void selectDate(int type) {
        // Must be set before show, because onDateSet reads it when the user confirms.
        mSelectDateType = type;
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog mDatePickerDialog = DatePickerDialog.newInstance(
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), false);
        mDatePickerDialog.setVibrate(false);
        mDatePickerDialog.setYearRange(1985, 2028);
        mDatePickerDialog.setCloseOnSingleTapDay(false);
        mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
    }

    private void applyBusinessTrip() {
        // Unlike the bid form, the reason is required here; only the first empty field is
        // reported.
        if (TextUtils.isEmpty(et_reason.getText().toString())) {
            showMessage("请填写申请理由");
        } else if (TextUtils.isEmpty(et_destination.getText().toString())) {
            showMessage("请填写出差地点");
        } else if (TextUtils.isEmpty(et_start_date.getText().toString())) {
            showMessage("请选择开始时间");
        } else if (TextUtils.isEmpty(et_end_date.getText().toString())) {
            showMessage("请选择结束时间");
        } else if (mReviewer != null) {
            ArrayList<User> users = layout_cc.getUsers();
            ArrayList<String> cc = new ArrayList<String>();
            for (User u : users) {
                cc.add(u.getObjectId());
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("userId", BmobUser.getCurrentUser(this).getObjectId());
            map.put("flowId", mFlowId);
            map.put("nextUserId", mReviewer.getObjectId());
            map.put("reason", et_reason.getText().toString());
            // Request type code for this form; BidApplyActivity sends 3.
            map.put("type", 1);
            // Dates are sent as the picker text with no time part appended, unlike the bid form's
            // opening date.
            map.put("startDate", et_start_date.getText().toString());
            map.put("endDate", et_end_date.getText().toString());
            map.put("destination", et_destination.getText().toString());
            // remark is always sent as an empty string.
            map.put("remark", "");
            // Object ids of the carbon-copy users, serialized to a JSON array; this is an empty
            // array when none are chosen.
            map.put("cc", GlobalVar.GSON.toJson(cc));
            applyFlow(map);
        } else {
            showMessage("请选择流程审批人");
        }
    }
}
