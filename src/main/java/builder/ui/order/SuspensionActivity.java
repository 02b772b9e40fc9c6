/*
 * Shows a work-stop order form that either creates a new order or displays an existing one
 * read-only, depending on whether the launching intent carries an "id" extra. Two date fields
 * share one date picker, and mSelectDateType records which field the open picker should fill. In
 * create mode, recipient units are prefetched from Bmob, and the confirm button validates number,
 * recipient, stop date and part before uploading pictures or saving directly through a cloud
 * endpoint. In view mode, the order is fetched by id with its unit included, and then its related
 * attachment files are loaded into the picture layout.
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

import builder.bean.order.Suspension;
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

/**
 * 停工令
 */
public class SuspensionActivity extends PictureActivity implements DatePickerDialog.OnDateSetListener,
        View.OnClickListener {

    private EditText et_date;
    private EditText et_number;
    private EditText et_sendto;
    private EditText et_part;
    private EditText et_stop_date;
    private ImageButton ibtn_confirm;

    private DatePickerDialog mDatePickerDialog;
    /**
     * Which field the open picker writes to: 1 for et_date, 2 for et_stop_date. Any other value
     * makes onDateSet change nothing.
     */
    private int mSelectDateType;

    /**
     * Object id of the order to show. Null means create mode.
     */
    private String mId;
    /**
     * Project the new order belongs to, sent to the endpoint as projectId.
     */
    private String mProjectId = null;

    /**
     * Units from queryProjectUnit. While empty, selectProjectUnit queries again before showing the
     * dialog.
     */
    private ArrayList<ProjectUnit> mProjectUnitList = new ArrayList<>();
    /**
     * Unit picked in the dialog. It must be non-null before saving.
     */
    private ProjectUnit mSelectedProjectUnit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suspension);

        initView();
        // initView must come first because init reconfigures the views it looks up.
        init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_date:
                // Both date fields open the same picker; the number passed tells onDateSet where
                // to put the result.
                selectDate(1);
                break;
            case R.id.et_sendto:
                selectProjectUnit();
                break;
            case R.id.et_stop_date:
                selectDate(2);
                break;
            case R.id.ibtn_confirm:
                addSuspension();
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        Date dt;
        try {
            // monthOfYear is zero-based, so index 0 becomes "1". Parsing and then formatting
            // re-renders the text in YMD_FORMAT's pattern. On a parse failure neither field
            // changes.
            dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        // The target field is chosen by the type stored in selectDate. For example, after
        // selectDate(2) the result goes to et_stop_date.
        if (mSelectDateType == 1)
            et_date.setText(GlobalVar.YMD_FORMAT.format(dt));
        else if (mSelectDateType == 2)
            et_stop_date.setText(GlobalVar.YMD_FORMAT.format(dt));
    }


    private void initView() {
        setTitle(getResources().getString(R.string.suspension));
        et_date = (EditText) findViewById(R.id.et_date);
        et_number = (EditText) findViewById(R.id.et_number);
        et_sendto = (EditText) findViewById(R.id.et_sendto);
        et_part = (EditText) findViewById(R.id.et_part);
        et_stop_date = (EditText) findViewById(R.id.et_stop_date);
        ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
        layout_picture = (PictureLayout) findViewById(R.id.layout_picture);

        et_date.setOnClickListener(this);
        // The recipient listener is attached for both modes here, and init removes it again in
        // view mode.
        et_sendto.setOnClickListener(this);
        et_stop_date.setOnClickListener(this);
        ibtn_confirm.setOnClickListener(this);
    }

    private void init() {
        mId = getIntent().getStringExtra("id");
        mProjectId = getIntent().getStringExtra("ProjectId");
        // Default issue date. In view mode the fetched order overwrites it.
        et_date.setText(DateUtils.getDateOfToday());
        if (mId != null) {
            // View mode: clearing the listeners stops all three dialogs, and removing focus stops
            // typing in number, recipient and part.
            et_date.setOnClickListener(null);
            et_sendto.setOnClickListener(null);
            et_stop_date.setOnClickListener(null);

            et_number.setFocusable(false);
            et_sendto.setFocusable(false);
            et_part.setFocusable(false);

            // Hiding confirm leaves no way to save in view mode.
            ibtn_confirm.setVisibility(View.GONE);
            querySuspension();
        } else
            queryProjectUnit(false);
        // Adding pictures is allowed only when creating an order.
        layout_picture.setUpload(this, (mId == null));
    }


    private void selectDate(int type) {
        // Must be stored before the dialog opens, because onDateSet reads it when the user
        // confirms.
        mSelectDateType = type;
        Calendar calendar = Calendar.getInstance();
        // Starts on the current day; the choice returns through onDateSet.
        mDatePickerDialog = DatePickerDialog.newInstance(
                this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                false);
        mDatePickerDialog.setVibrate(false);
        mDatePickerDialog.setYearRange(1985, 2028);
        // The dialog stays open after a day is tapped.
        mDatePickerDialog.setCloseOnSingleTapDay(false);
        mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
    }

    private void selectProjectUnit() {
        // An empty list triggers a query that opens the dialog once it succeeds.
        if (mProjectUnitList.size() == 0)
            queryProjectUnit(true);
        else
            showProjectUnitList();
    }

    private void queryProjectUnit(final boolean showUnitList) {
        BmobQuery<ProjectUnit> query = new BmobQuery<ProjectUnit>();
        // Only unit names are requested. The dialog shows them, and saving uses the unit's object
        // id.
        query.addQueryKeys("name");
        query.findObjects(this, new FindListener<ProjectUnit>() {
            @Override
            public void onSuccess(List<ProjectUnit> objects) {
                // Clears before adding, so repeated queries do not produce duplicates.
                mProjectUnitList.clear();
                mProjectUnitList.addAll(objects);
                if (showUnitList)
                    showProjectUnitList();
            }

            @Override
            public void onError(int code, String msg) {
                ShowToast("获取项目单位列表失败:" + msg);
            }
        });
    }

    private void showProjectUnitList() {
        // Names are built in list order, so the tapped index selects the matching ProjectUnit.
        final String[] unitArray = new String[mProjectUnitList.size()];
        for (int i = 0; i < mProjectUnitList.size(); i++) {
            unitArray[i] = mProjectUnitList.get(i).name;
        }
        DialogUtils.getAlertDialog(this, true).
                setItems(unitArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedProjectUnit = mProjectUnitList.get(which);
                        et_sendto.setText(unitArray[which]);
                    }
                }).show();
    }

    private void querySuspension() {
        BmobQuery<Suspension> query = new BmobQuery<Suspension>();
        // Including the unit lets the success callback read object.unit.name without a second
        // request.
        query.include("unit");
        query.getObject(this, mId, new GetListener<Suspension>() {
            @Override
            public void onSuccess(Suspension object) {
                et_date.setText(DateUtils.removeHms(object.date.getDate()));
                et_number.setText(object.number);
                et_part.setText(object.part);
                et_sendto.setText(object.unit.name);
                et_stop_date.setText(DateUtils.removeHms(object.stopDate.getDate()));
                // Attachments are requested only after the order itself has loaded.
                queryAttachment();
            }

            @Override
            public void onFailure(int code, String msg) {
                ShowToast("获取停工令内容失败:" + msg);
            }
        });
    }

    private void queryAttachment() {
        BmobQuery<Files> query = new BmobQuery<Files>();
        // An object holding only the id acts as a pointer, so the query matches Files in this
        // order's "attachment" relation.
        Suspension notice = new Suspension();
        notice.setObjectId(mId);
        query.addWhereRelatedTo("attachment", new BmobPointer(notice));
        query.findObjects(this, new FindListener<Files>() {
            @Override
            public void onSuccess(List<Files> files) {
                List<String> urls = new ArrayList<>();
                for (Files f : files) {
                    urls.add(f.url);
                }
                // Pictures appear only if at least one file is related. No files or an error hides
                // the area.
                if (files.size() > 0) {
                    layout_picture.setVisibility(View.VISIBLE);
                    layout_picture.setPictures(urls);
                } else {
                    layout_picture.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int code, String msg) {
                ShowToast("获取附件列表失败:" + msg);
                layout_picture.setVisibility(View.GONE);
            }
        });
    }


    private void addSuspension() {
        // Checks run in this order (number, recipient, stop date, part), and only the first
        // failing check shows its message.
        if (TextUtils.isEmpty(et_number.getText().toString())) {
            showMessage("编号不能为空");
        } else if (mSelectedProjectUnit == null) {
            showMessage("停工令接收方不能为空");
        } else if (TextUtils.isEmpty(et_stop_date.getText().toString())) {
            showMessage("请选择停工时间");
        } else if (TextUtils.isEmpty(et_part.getText().toString())) {
            showMessage("请填写停工部位");
        } else if (layout_picture.getPictures().size() != 1) {
            uploadFiles();
        } else {
            addSuspension(null);
        }
    }

    private void addSuspension(List<Files> attachment){
        // With a null attachment list, the files parameter is sent as "[]".
        ArrayList<String> fileIds = new ArrayList<>();
        if (attachment != null) {
            for (Files f : attachment)
                fileIds.add(f.getObjectId());
        }

        AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
        JSONObject params = new JSONObject();

        try {
            params.put("date", et_date.getText().toString());
            params.put("number", et_number.getText().toString());
            // This endpoint receives the unit id under the key "unit".
            params.put("unit", mSelectedProjectUnit.getObjectId());
            params.put("part", et_part.getText().toString());
            params.put("stopDate", et_stop_date.getText().toString());
            // The creator is the current logged-in Bmob user.
            params.put("userId", BmobUser.getCurrentUser(this).getObjectId());
            params.put("projectId", mProjectId);
            // Gson encodes the ids as a JSON array inside a string, for example ["a","b"].
            params.put("files", new Gson().toJson(fileIds));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        ace.callEndpoint(this, BuildCloudFunc.FUNC_ADD_SUSPENSION, params, new CloudCodeListener() {
            @Override
            public void onSuccess(Object object) {
                // Both outcomes call pictureUploadDone first. On success, the broadcast lets
                // order-list screens refresh before the success dialog shows.
                pictureUploadDone();
                sendSimpleBroadcast(BuildConstants.ACTION_ORDER_LIST_UPDATE);
                showSuccessDialog(getResources().getString(R.string.save_success), "成功添加停工令");
            }

            @Override
            public void onFailure(int code, String msg) {
                pictureUploadDone();
                showErrorDialog(getResources().getString(R.string.save_fail));
            }
        });
    }

    @Override
    public void picutureUploadComplete(List<Files> attachment) {
        addSuspension(attachment);
    }

}
