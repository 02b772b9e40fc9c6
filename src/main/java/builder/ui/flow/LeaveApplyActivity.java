/*
 * Collects a leave request and submits it through the inherited applyFlow once a reviewer is
 * chosen. The request holds a reason, start date, number of days, handover, category and copied
 * users. Taps on the date and category fields open pickers that write their choice back into those
 * fields. The confirm button validates the form before building the request map, and the flow id
 * comes from the launching intent's FlowId extra.
 */
package builder.ui.flow;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import builder.utils.DialogUtils;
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

public class LeaveApplyActivity extends FlowApplyActivity implements DatePickerDialog.OnDateSetListener,
        View.OnClickListener {

    private EditText et_reason;
    private EditText et_date;
    private EditText et_days;
    private EditText et_handover;
    private EditText et_category;
    private UserLayout layout_cc;
    private ImageButton ibtn_confirm;
    private String[] categoryArray;
    private int mCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_apply);
        initView();
        init();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The copy-to user layout is released as the screen goes away.
        layout_cc.release();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.et_date:
            selectDate();
            break;
        case R.id.et_category:
            selectCategory();
            break;
        case R.id.ibtn_confirm:
            applyLeave();
            break;
        default:
            break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Date dt;
        try {
            // The picker gives a zero-based month, hence the + 1; parsing and re-formatting puts
            // the text into the YMD_FORMAT pattern, and a parse failure leaves the field
            // unchanged.
            dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        et_date.setText(GlobalVar.YMD_FORMAT.format(dt));
    }

    private void initView() {
        setTitle("请假申请");
        ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
        et_reason = (EditText) findViewById(R.id.et_reason);
        et_date = (EditText) findViewById(R.id.et_date);
        et_days = (EditText) findViewById(R.id.et_days);
        et_handover = (EditText) findViewById(R.id.et_handover);
        et_category = (EditText) findViewById(R.id.et_category);
        layout_cc = (UserLayout) findViewById(R.id.layout_cc);
        et_date.setOnClickListener(this);
        et_category.setOnClickListener(this);
        ibtn_confirm.setOnClickListener(this);
        // Sets up the inherited reviewer selection; applyLeave refuses to submit while mReviewer
        // is null.
        initSelectReviwerControl();
    }

    private void init() {
        mFlowId = getIntent().getStringExtra("FlowId");
        categoryArray = getResources().getStringArray(R.array.leave_category);
    }

    private void selectDate() {
        final Calendar calendar = Calendar.getInstance();
        DatePickerDialog mDatePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        mDatePickerDialog.setVibrate(false);
        // Years outside this range cannot be picked.
        mDatePickerDialog.setYearRange(1985, 2028);
        // A tap on a day does not close the dialog by itself.
        mDatePickerDialog.setCloseOnSingleTapDay(false);
        mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
    }

    private void selectCategory() {
        DialogUtils.getAlertDialog(this, true).setItems(categoryArray, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Categories are stored one-based, so the first entry (which 0) is sent as 1;
                // mCategory stays 0 until a choice is made.
                mCategory = which + 1;
                et_category.setText(categoryArray[which]);
            }
        }).show();
    }

    private void applyLeave() {
        // Checks run in form order, and only the first empty field is reported.
        if (TextUtils.isEmpty(et_reason.getText().toString())) {
            showMessage("请填写申请理由");
        } else if (TextUtils.isEmpty(et_date.getText().toString())) {
            showMessage("请选择申请时间");
        } else if (TextUtils.isEmpty(et_days.getText().toString())) {
            showMessage("请填写请假天数");
        } else if (TextUtils.isEmpty(et_category.getText().toString())) {
            showMessage("请选择请假类别");
        } else {
            if (mReviewer != null) {
                ArrayList<User> users = layout_cc.getUsers();
                ArrayList<String> cc = new ArrayList<String>();
                // Only the object ids of the copied users are sent, serialised as a JSON array
                // string under cc.
                for (User u : users) {
                    cc.add(u.getObjectId());
                }
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("userId", BmobUser.getCurrentUser(this).getObjectId());
                map.put("flowId", mFlowId);
                map.put("nextUserId", mReviewer.getObjectId());
                map.put("reason", et_reason.getText().toString());
                // Type 5 is the type FlowTodoActivity maps to LeaveDetailActivity.
                map.put("type", 5);
                // Only a date is picked, so midnight is appended to form a full timestamp string.
                map.put("date", et_date.getText().toString() + " 00:00:00");
                // Only emptiness was checked above, so text that is no whole number in range is
                // refused here.
                try {
                    map.put("days", Integer.parseInt(et_days.getText().toString()));
                } catch (NumberFormatException e) {
                    showMessage("请填写正确的请假天数");
                    return;
                }
                // One-based index set by selectCategory.
                map.put("category", mCategory);
                map.put("handover", et_handover.getText().toString());
                map.put("cc", GlobalVar.GSON.toJson(cc));
                applyFlow(map);
            } else {
                showMessage("请选择流程审批人");
            }
        }
    }
}
