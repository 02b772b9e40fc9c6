/*
 * Shows a quality supervision notice form that either creates a new notice through a cloud
 * function or, when opened with an "id" extra, displays an existing one read-only. In create mode,
 * the user fills fields, picks dates from a shared date picker and picks a receiving unit from a
 * cached list. addNotice validates the form, then either uploads pictures first (the inherited
 * upload path ends in picutureUploadComplete) or submits straight away. In view mode, the notice,
 * its attached files and the linked work order's rectification state are loaded separately, and an
 * unfinished order can be marked done once.
 */
package builder.ui.order;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import buider.bean.project.Files;
import buider.bean.project.ProjectUnit;

import builder.bean.order.QuanlityNotice;
import builder.bean.order.WorkOrder;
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
import cn.bmob.v3.listener.UpdateListener;
import cn.pedant.SweetAlert.widget.SweetAlertDialog;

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

public class QuanlityNoticeActivity extends PictureActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /**
     * Values for mSelectDateType; they decide which field onDateSet writes into, since one picker
     * serves both the notice date and the deadline.
     */
    private static final int TYPE_SELECT_DATE = 1;
    private static final int TYPE_SELECT_DEADLINE = 2;

    private EditText et_date, et_number, et_sendto, et_cause, et_content, et_demands, et_deadline;
    private ImageButton ibtn_confirm;
    private Button btn_operate;
    private LinearLayout layout_operate;

    private DatePickerDialog mDatePickerDialog;
    private ProjectUnit mSelectedProjectUnit;

    /**
     * Also switches the whole screen between create mode (null) and read-only view mode in init.
     */
    private String mId; // 如果不为空, 说明是展示详细信息
    private String mProjectId = null;
    /**
     * Set by selectDate just before the picker is shown and read back in onDateSet, so it always
     * reflects the field whose click opened the picker.
     */
    private int mSelectDateType;
    private String mWorkOrderId; // 监理整改工单id
    /**
     * Cache filled by queryProjectUnit; showProjectUnitList builds its labels in this list's
     * order, so a dialog index maps straight back to the same element here.
     */
    private ArrayList<ProjectUnit> mProjectUnitList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quanlity_notice);

        // initView must run first because init dereferences the views it looks up.
        initView();
        init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_date:
                selectDate(TYPE_SELECT_DATE);
                break;
            case R.id.et_sendto:
                selectProjectUnit();
                break;
            case R.id.et_deadline:
                selectDate(TYPE_SELECT_DEADLINE);
                break;
            case R.id.btn_operate:
                confirmMarkRectificationStateDone();
                break;
            case R.id.ibtn_confirm:
                addNotice();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Date dt;
        try {
            dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        String ymd = GlobalVar.YMD_FORMAT.format(dt);
        if (mSelectDateType == TYPE_SELECT_DATE) {
            et_date.setText(ymd);
        } else if (mSelectDateType == TYPE_SELECT_DEADLINE) {
            et_deadline.setText(ymd);
        }
    }

    private void initView() {
        setTitle(getResources().getString(R.string.quanlity_supervision_notice));
        et_date = (EditText)findViewById(R.id.et_date);
        et_number = (EditText)findViewById(R.id.et_number);
        et_sendto = (EditText)findViewById(R.id.et_sendto);
        et_cause = (EditText)findViewById(R.id.et_reason);
        et_content = (EditText)findViewById(R.id.et_content);
        et_demands = (EditText)findViewById(R.id.et_demands);
        et_deadline = (EditText)findViewById(R.id.et_deadline);
        ibtn_confirm = (ImageButton)findViewById(R.id.ibtn_confirm);
        layout_picture = (PictureLayout) findViewById(R.id.layout_picture);
        layout_operate = (LinearLayout) findViewById(R.id.layout_operate);
        btn_operate = (Button) findViewById(R.id.btn_operate);

        // et_sendto is not wired here; init adds its listener only in create mode so the unit
        // picker cannot open while viewing.
        et_date.setOnClickListener(this);
        et_deadline.setOnClickListener(this);
        ibtn_confirm.setOnClickListener(this);
    }

    private void init() {
        mId = getIntent().getStringExtra("id");
        mProjectId = getIntent().getStringExtra("ProjectId");
        mWorkOrderId = getIntent().getStringExtra("WorkOrderId");

        // Today's date is the default; in view mode queryNotice overwrites it with the stored date
        // once the notice loads.
        et_date.setText(DateUtils.getDateOfToday());
        if (mId != null) {
            et_date.setOnClickListener(null);
            et_deadline.setOnClickListener(null);
            et_number.setFocusable(false);
            et_sendto.setFocusable(false);
            et_cause.setFocusable(false);
            et_content.setFocusable(false);
            et_demands.setFocusable(false);
            ibtn_confirm.setVisibility(View.GONE);
            // Placeholder text for view mode, replaced by the stored content when queryNotice
            // succeeds.
            et_content.setText(getResources().getString(R.string.quanlity_notice_default_content));
            // These two lookups run independently, one keyed by mId and one by mWorkOrderId, so
            // either can fail without blocking the other.
            queryNotice();
            queryRectificationState();
        } else {
            et_sendto.setOnClickListener(this);
            // Prefetches units silently (false) so the first tap on et_sendto can usually open the
            // list without waiting.
            queryProjectUnit(false);
        }

        boolean uploadable = mId == null ? true : false;
        // Only create mode allows adding pictures; view mode only shows what queryAttachment
        // loads.
        layout_picture.setUpload(this, uploadable);
    }

    private void selectDate(int type) {
        mSelectDateType = type;
        Calendar calendar = Calendar.getInstance();
        // The picker always opens on today's date, not on the date already in the field.
        mDatePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        mDatePickerDialog.setVibrate(false);
        mDatePickerDialog.setYearRange(1985, 2028);
        mDatePickerDialog.setCloseOnSingleTapDay(false);
        mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
    }

    /**
     * Checks run in order, and only the first failing one is reported. A picture count of exactly
     * one is taken as "no attachment" and submits with null; any other count goes through
     * uploadFiles, whose completion re-enters via picutureUploadComplete.
     */
    private void addNotice() {
        if (TextUtils.isEmpty(et_number.getText().toString())) {
            showMessage("编号不能为空");
        } else if (mSelectedProjectUnit == null) {
            showMessage("接收单位不能为空");
        } else if (TextUtils.isEmpty(et_cause.getText().toString())) {
            showMessage("事由不能为空");
        } else if (TextUtils.isEmpty(et_content.getText().toString())) {
            showMessage("通知书内容不能为空");
        } else if (TextUtils.isEmpty(et_demands.getText().toString())) {
            showMessage("通知书要求不能为空");
        } else if (TextUtils.isEmpty(et_deadline.getText().toString())) {
            showMessage("请选择整改期限");
        } else if (layout_picture.getPictures().size() != 1) { // 有图片, 先上传图片
            uploadFiles();
        } else {
            addNotice(null);
        }
    }

    /**
     * Only reached after the form checks in addNotice(), which guarantee mSelectedProjectUnit is
     * non-null here. A null attachment list gives an empty id list, sent as the JSON text "[]".
     */
    private void addNotice(List<Files> attachment) {
        ArrayList<String> fileIds = new ArrayList<>();
        if (attachment != null) {
            for (Files f : attachment) {
                fileIds.add(f.getObjectId());
            }
        }
        AsyncCustomEndpoints endpoints = new AsyncCustomEndpoints();
        JSONObject params = new JSONObject();
        try {
            params.put("date", et_date.getText().toString());
            params.put("number", et_number.getText().toString());
            // The receiving unit travels as the object id under "unit"; "sendTo" is always sent
            // empty.
            params.put("sendTo", "");
            params.put("unit", mSelectedProjectUnit.getObjectId());
            params.put("reason", et_cause.getText().toString());
            params.put("content", et_content.getText().toString());
            params.put("demands", et_demands.getText().toString());
            params.put("deadline", et_deadline.getText().toString());
            params.put("userId", BmobUser.getCurrentUser(this).getObjectId());
            params.put("projectId", mProjectId);
            // The ids are sent as one JSON array string, e.g. ["a","b"], rather than as a nested
            // JSON array.
            params.put("files", new Gson().toJson(fileIds));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        endpoints.callEndpoint(this, BuildCloudFunc.FUNC_ADD_QUANLITY_NOTICE, params, new CloudCodeListener() {
            @Override
            public void onSuccess(Object object) {
                // Called on both outcomes so the picture layout's upload state is released whether
                // or not the save succeeded.
                pictureUploadDone();
                // Broadcast only on success so receivers of that action can reload their order
                // lists.
                sendSimpleBroadcast(BuildConstants.ACTION_ORDER_LIST_UPDATE);
                showSuccessDialog(getResources().getString(R.string.save_success), "成功添加质量监理通知书");
            }

            @Override
            public void onFailure(int code, String msg) {
                pictureUploadDone();
                showErrorDialog(getResources().getString(R.string.save_fail));
            }
        });
    }

    private void queryNotice() {
        BmobQuery<QuanlityNotice> query = new BmobQuery<>();
        // Asks the query to fetch the pointed-to unit as well, so notice.unit.name is filled; a
        // notice without a unit leaves et_sendto empty.
        query.include("unit");
        query.getObject(this, mId, new GetListener<QuanlityNotice>() {
            @Override
            public void onSuccess(QuanlityNotice notice) {
                et_date.setText(DateUtils.removeHms(notice.date.getDate()));
                et_number.setText(notice.number);
                if (notice.unit != null)
                    et_sendto.setText(notice.unit.name);
                et_cause.setText(notice.reason);
                et_content.setText(notice.content);
                et_demands.setText(notice.demands);
                et_deadline.setText(DateUtils.removeHms(notice.deadline.getDate()));
                // Attachments are requested only after the notice itself loads, so a failed notice
                // lookup also skips them.
                queryAttachment();
            }

            @Override
            public void onFailure(int error, String msg) {
                ShowToast("获取指令内容失败:" + msg);
            }
        });
    }

    private void queryAttachment() {
        BmobQuery<Files> query=new BmobQuery<>();
        // A bare object carrying only mId is enough to build the pointer for the "attachment"
        // relation query.
        QuanlityNotice notice = new QuanlityNotice();
        notice.setObjectId(mId);
        query.addWhereRelatedTo("attachment", new BmobPointer(notice));
        query.findObjects(this, new FindListener<Files>() {
            @Override
            public void onSuccess(List<Files> files) {
                List<String> urls = new ArrayList<String>();
                for (Files f : files) {
                    urls.add(f.url);
                }
                // An empty relation hides the picture area rather than showing an empty grid; the
                // error path hides it too.
                if (files.size() > 0) {
                    layout_picture.setVisibility(View.VISIBLE);
                    layout_picture.setPictures(urls);
                } else {
                    layout_picture.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int i, String s) {
                ShowToast("获取附件列表失败:"+s);
                layout_picture.setVisibility(View.GONE);
            }
        });
    }

    // 查询整改状态, 未整改时可标记为已整改
    private void queryRectificationState() {
        BmobQuery<WorkOrder> query = new BmobQuery<>();
        // Only the rectification flag is requested.
        query.addQueryKeys("rectificationState");
        query.getObject(this, mWorkOrderId, new GetListener<WorkOrder>() {
            @Override
            public void onSuccess(WorkOrder workOrder) {
                // The operate bar appears only after a successful lookup; on failure it stays in
                // whatever state the layout defines.
                layout_operate.setVisibility(View.VISIBLE);
                // A missing flag (null) counts as not rectified, so it gets the clickable red
                // "mark" button; a true flag detaches the listener so the done state cannot be
                // triggered again.
                if (workOrder.rectificationState == null || !workOrder.rectificationState) {
                    btn_operate.setText("标记为已整改");
                    btn_operate.setOnClickListener(QuanlityNoticeActivity.this);
                    btn_operate.setBackgroundColor(getResources().getColor(R.color.red));
                } else {
                    btn_operate.setText("已完成整改");
                    btn_operate.setOnClickListener(null);
                    btn_operate.setBackgroundColor(getResources().getColor(R.color.spring_green));
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                ShowToast("查询整改状态失败");
            }
        });
    }

    /**
     * Asks for confirmation first; only the confirm button leads to markRectificationStateDone,
     * and cancel just closes the dialog.
     */
    private void confirmMarkRectificationStateDone() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("确定标记为整改完成吗")
                .setContentText("此操作将无法撤销").setCancelText("再想想").setConfirmText("是的,我确定").showCancelButton(true)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        markRectificationStateDone();
                    }
                }).show();
    }

    private void markRectificationStateDone() {
        // A fresh object carrying only the flag is updated against mWorkOrderId; no local copy of
        // the work order is kept.
        WorkOrder workOrder = new WorkOrder();
        workOrder.rectificationState = true;
        workOrder.update(this, mWorkOrderId, new UpdateListener() {
            @Override
            public void onSuccess() {
                showSuccessDialog("恭喜! 保存成功", "状态已变更为\"整改完成\"");
            }

            @Override
            public void onFailure(int code, String msg) {
                ShowToast("保存失败:" + msg);
            }
        });
    }

    private void selectProjectUnit() {
        // An empty cache means nothing has arrived yet (or the server returned no units), so a
        // fetch is started with true to open the list when it lands; otherwise the cached list
        // opens at once.
        if (mProjectUnitList.size() == 0) {
            queryProjectUnit(true);
        } else {
            showProjectUnitList();
        }
    }

    private void queryProjectUnit(final boolean showUnitList) {
        BmobQuery<ProjectUnit> query = new BmobQuery<>();
        query.addQueryKeys("name");
        query.findObjects(this, new FindListener<ProjectUnit>() {
            @Override
            public void onSuccess(List<ProjectUnit> list) {
                // Replaces the cached list, so a second fetch started before the first answered
                // lists each unit once.
                mProjectUnitList.clear();
                mProjectUnitList.addAll(list);
                if (showUnitList) {
                    showProjectUnitList();
                }
            }

            @Override
            public void onError(int i, String s) {
                ShowToast("获取项目单位列表失败");
            }
        });
    }

    private void showProjectUnitList() {
        // Labels are copied from the cache at the moment the dialog opens, keeping their indices
        // aligned with mProjectUnitList for the click handler.
        final String [] unitArray = new String[mProjectUnitList.size()];
        for (int i = 0; i < mProjectUnitList.size(); ++i) {
            unitArray[i] = mProjectUnitList.get(i).name;
        }
        DialogUtils.getAlertDialog(this, true)
                .setItems(unitArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stores the whole unit so addNotice can send its object id, while the field shows
                // only the name.
                mSelectedProjectUnit = mProjectUnitList.get(which);
                et_sendto.setText(unitArray[which]);
            }
        }).show();
    }

    @Override
    public void picutureUploadComplete(List<Files> attachment) {
        addNotice(attachment);
    }
}
