/*
 * Shows a safety supervision notice form in one of two modes, chosen by whether the intent carries
 * an "id" extra. Without it, the user fills in the fields, picks two dates and a receiving project
 * unit, and may attach pictures; the notice is then sent to a cloud endpoint. With it, every field
 * is read-only and filled from the stored notice and its attachments, and a button shows the
 * linked work order's rectification state and can set it to done. Submitting runs addNotice(),
 * then either uploadFiles or addNotice(List); after an upload, picutureUploadComplete hands the
 * files on to addNotice(List). mSelectDateType is set by selectDate and read by onDateSet to
 * decide which field gets the picked date.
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

import builder.bean.order.SafetyNotice;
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

public class SafetyNoticeActivity extends PictureActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener{

    private EditText et_date;
    private EditText et_number;
    private EditText et_sendto;
    private EditText et_cause;
    private EditText et_content;
    private EditText et_demands;
    private EditText et_deadline;
    private ImageButton ibtn_confirm;
    private DatePickerDialog mDatePickerDialog;
    private LinearLayout layout_operate;
    private Button btn_operate;
    /**
     * Id of an existing notice; non-null switches the screen to read-only view mode in init.
     */
    private String mId;
    private String mProjectId = null;
    /**
     * 1 routes the next picked date to et_date, 2 to et_deadline; any other value makes onDateSet
     * ignore the pick.
     */
    private int mSelectDateType;
    /**
     * Work order whose rectificationState is read and updated in view mode.
     */
    private String mWorkOrderId;
    /**
     * Cache of units filled by queryProjectUnit; each refill clears it first, so it never holds
     * duplicates from earlier fetches.
     */
    private ArrayList<ProjectUnit> mProjectUnitList = new ArrayList<>();
    /**
     * Set only by a choice in the unit dialog; addNotice() refuses to submit while it is null.
     */
    private ProjectUnit mSelectedProjectUnit;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safety_notice);
        initView();
        init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_date:
                selectDate(1);
                break;
                
            case R.id.et_sendto:
                selectProjectUnit();
                break;
                
            case R.id.et_deadline:
                selectDate(2);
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
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month,int day) {
        Date dt;
        try {
            // The picker's month is zero-based, hence the +1. Parsing and then formatting with the
            // same GlobalVar.YMD_FORMAT writes the date in that format's own layout rather than
            // the raw joined string.
            dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
        } catch (ParseException e) {
            e.printStackTrace();
            return ;
        }
        if (mSelectDateType == 1) {
            et_date.setText(GlobalVar.YMD_FORMAT.format(dt));
        } else if (mSelectDateType == 2) {
            et_deadline.setText(GlobalVar.YMD_FORMAT.format(dt));
        }
    }
    
    private void initView() {
        setTitle(getResources().getString(R.string.safety_supervision_notice));
        et_date = (EditText) findViewById(R.id.et_date);
        et_number = (EditText) findViewById(R.id.et_number);
        et_sendto = (EditText) findViewById(R.id.et_sendto);
        et_cause = (EditText) findViewById(R.id.et_reason);
        et_content = (EditText) findViewById(R.id.et_content);
        et_demands = (EditText) findViewById(R.id.et_demands);
        et_deadline = (EditText) findViewById(R.id.et_deadline);
        ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
        layout_picture = (PictureLayout) findViewById(R.id.layout_picture);
        layout_operate  = (LinearLayout) findViewById(R.id.layout_operate);
        btn_operate = (Button) findViewById(R.id.btn_operate);
        // btn_operate and et_sendto get their listeners later, depending on mode and on query
        // results.
        et_date.setOnClickListener(this);
        et_deadline.setOnClickListener(this);
        ibtn_confirm.setOnClickListener(this);
    }
    
    private void init() {
        mId = getIntent().getStringExtra("id");
        mProjectId = getIntent().getStringExtra("ProjectId");
        mWorkOrderId = getIntent().getStringExtra("WorkOrderId");
        // Today's date is a default for create mode; in view mode queryNotice overwrites it with
        // the stored date.
        et_date.setText(DateUtils.getDateOfToday());
        // View mode removes the date pickers and focus from the text fields and hides submit, so
        // the loaded notice cannot be edited here.
        if (mId != null) {
            et_date.setOnClickListener(null);
            et_deadline.setOnClickListener(null);
            et_number.setFocusable(false);
            et_sendto.setFocusable(false);
            et_cause.setFocusable(false);
            et_content.setFocusable(false);
            et_demands.setFocusable(false);
            ibtn_confirm.setVisibility(View.GONE);
            queryNotice();
            queryRectificationState();
        } else {
            // Only create mode lets et_sendto open the unit list. The units are fetched now
            // without showing the list, so a later tap can usually use the cache.
            et_sendto.setOnClickListener(this);
            queryProjectUnit(false);
        }
        // Adding pictures is allowed only when creating a new notice.
        layout_picture.setUpload(this, mId == null ? true : false);
    }
    
    private void selectDate(int type) {
        mSelectDateType = type;
        Calendar calendar = Calendar.getInstance();
        // The picker always opens on today's date, whichever field it is for.
        mDatePickerDialog = DatePickerDialog.newInstance(this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), false);
        mDatePickerDialog.setVibrate(false);
        mDatePickerDialog.setYearRange(1985, 2028);
        // A tap on a day does not close the dialog, so the date is taken only when the user
        // confirms.
        mDatePickerDialog.setCloseOnSingleTapDay(false);
        mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
    }
    
    private void addNotice() {
        // Checks run in this order and stop at the first failure, so only one message is shown per
        // attempt. The notice date is not checked because init has already filled it.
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
        } else {
            // With exactly one picture entry, the notice is sent at once with no attachment; any
            // other count, including zero, goes through uploadFiles first.
            if (layout_picture.getPictures().size() != 1) {
                uploadFiles();
            } else {
                addNotice(null);
            }
        }
    }
    
    private void addNotice(List<Files> attachment) {
        // Only object ids of the uploaded files are sent. A null list, from the no-upload path,
        // gives an empty list that serialises as "[]".
        List<String> fileIds = new ArrayList<String>();
        if (attachment != null) {
            for (Files file : attachment) {
                fileIds.add(file.getObjectId());
            }
        }
        AsyncCustomEndpoints endpoint = new AsyncCustomEndpoints();
        JSONObject params = new JSONObject();
        try {
            params.put("date", et_date.getText().toString());
            params.put("number", et_number.getText().toString());
            // The receiver is sent as the selected unit's object id under "unit", while "sendTo"
            // always goes out empty.
            params.put("sendTo", "");
            // Cannot be null here, because both paths into this method start from the validation
            // in addNotice().
            params.put("unit",mSelectedProjectUnit.getObjectId());
            params.put("reason", et_cause.getText().toString());
            params.put("content", et_content.getText().toString());
            params.put("demands", et_demands.getText().toString());
            params.put("deadline", et_deadline.getText().toString());
            params.put("userId", BmobUser.getCurrentUser(this).getObjectId());
            params.put("projectId", mProjectId);
            // Sent as a JSON string rather than a nested array; for ids a and b the value is the
            // text ["a","b"].
            params.put("files", new Gson().toJson(fileIds));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        endpoint.callEndpoint(this, BuildCloudFunc.FUNC_ADD_SAFETY_NOTICE,
                params, new CloudCodeListener() {
                    @Override
                    public void onSuccess(Object msg) {
                        // pictureUploadDone runs on both success and failure, so whatever the
                        // upload step started is closed either way.
                        pictureUploadDone();
                        // Broadcast so that order lists elsewhere can reload and show the new
                        // notice.
                        sendSimpleBroadcast(BuildConstants.ACTION_ORDER_LIST_UPDATE);
                        showSuccessDialog(getResources().getString(R.string.save_success), "成功添加安全监理通知书");
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        pictureUploadDone();
                        showErrorDialog(getResources().getString(R.string.save_fail));
                    }
                });
    }
    
    private void queryNotice() {
        BmobQuery<SafetyNotice> query = new BmobQuery<SafetyNotice>();
        // Including "unit" loads the pointed-to unit object, which is what makes notice.unit.name
        // readable below.
        query.include("unit");
        query.getObject(this, mId, new GetListener<SafetyNotice>() {

            @Override
            public void onFailure(int code, String msg) {
                ShowToast("获取指令内容失败:" + msg);
            }

            @Override
            public void onSuccess(SafetyNotice notice) {
                // removeHms drops the time part so the field shows just the day, in the same form
                // as create mode.
                et_date.setText(DateUtils.removeHms(notice.date.getDate()));
                et_number.setText(notice.number);
                if (notice.unit != null) {
                    et_sendto.setText(notice.unit.name);
                }
                et_cause.setText(notice.reason);
                et_content.setText(notice.content);
                et_demands.setText(notice.demands);
                et_deadline.setText(DateUtils.removeHms(notice.deadline.getDate()));
                // Attachments are queried only after the notice itself has loaded, so a failed
                // notice fetch shows no pictures.
                queryAttachment();
            }
        });
    }
    
    private void queryAttachment() {
        BmobQuery<Files> query = new BmobQuery<Files>();
        // A bare notice carrying only the object id is enough to build the pointer for the
        // "attachment" relation query.
        SafetyNotice notice = new SafetyNotice();
        notice.setObjectId(mId);
        query.addWhereRelatedTo("attachment", new BmobPointer(notice));
        query.findObjects(this, new FindListener<Files>() {
            
            @Override
            public void onSuccess(List<Files> list) {
                List<String> images = new ArrayList<>();
                for (Files file : list) {
                    images.add(file.url);
                }
                // An empty relation hides the picture area instead of showing an empty gallery,
                // and so does an error.
                if (list.size() > 0) {
                    layout_picture.setVisibility(View.VISIBLE);
                    layout_picture.setPictures(images);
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
    
    private void queryRectificationState() {
        BmobQuery<WorkOrder> query = new BmobQuery<WorkOrder>();
        // Only rectificationState is fetched, since that is the only field read here.
        query.addQueryKeys("rectificationState");
        query.getObject(this, mWorkOrderId, new GetListener<WorkOrder>() {

            @Override
            public void onSuccess(WorkOrder order) {
                // The operate area stays hidden until this query succeeds, so on failure there is
                // no button at all.
                layout_operate.setVisibility(View.VISIBLE);
                // A null state counts as not rectified, the same as false.
                if (order.rectificationState != null && order.rectificationState) {
                    btn_operate.setText("已完成整改");
                    // Once done, the listener is removed so the state cannot be marked again from
                    // this screen.
                    btn_operate.setOnClickListener(null);
                    btn_operate.setBackgroundColor(getResources().getColor(R.color.spring_green));
                } else {
                    btn_operate.setText("标记为已整改");
                    // This is the only place btn_operate gets a click listener, so the button
                    // works only after a successful state query showing "not done".
                    btn_operate.setOnClickListener(SafetyNoticeActivity.this);
                    btn_operate.setBackgroundColor(getResources().getColor(R.color.red));
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                ShowToast("查询整改状态失败");
            }
            
        });
    }
    
    private void confirmMarkRectificationStateDone() {
        // Asks for confirmation first because the change is described to the user as irreversible;
        // only the confirm button goes on to markRectificationStateDone.
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("确定标记为整改完成吗")
                .setContentText("此操作将无法撤销")
                .setCancelText("再想想")
                .setConfirmText("是的,我确定")
                .showCancelButton(true)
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
        // A new WorkOrder with only rectificationState set is updated by id, so the stored order
        // is targeted through mWorkOrderId, not through a loaded copy.
        WorkOrder workOrder = new WorkOrder();
        workOrder.rectificationState = true;
        workOrder.update(this, mWorkOrderId, new UpdateListener() {
            @Override
            public void onSuccess() {
                // The button keeps its "mark" look after this succeeds; it only changes when
                // queryRectificationState runs again.
                showSuccessDialog("恭喜! 保存成功", "状态已变更为\"整改完成\"");
            }
            
            @Override
            public void onFailure(int code, String msg) {
                ShowToast("保存失败:" + msg);
            }
        });
    }
    
    private void selectProjectUnit() {
        // An empty cache triggers a fetch that opens the list once it arrives; otherwise the
        // cached units are shown straight away.
        if (mProjectUnitList.size() == 0) {
            queryProjectUnit(true);
        } else {
            showProjectUnitList();
        }
    }
    
    /**
     * showUnitList is true when the fetch comes from a user tap and false for the silent preload
     * in init.
     */
    private void queryProjectUnit(final boolean showUnitList) {
        BmobQuery<ProjectUnit> query = new BmobQuery<ProjectUnit>();
        // Only names are requested, because the dialog shows names while addNotice uses each
        // unit's object id.
        query.addQueryKeys("name");
        query.findObjects(this, new FindListener<ProjectUnit>() {
            
            @Override
            public void onSuccess(List<ProjectUnit> units) {
                mProjectUnitList.clear();
                mProjectUnitList.addAll(units);
                if (showUnitList) {
                    showProjectUnitList();
                }
            }
            
            @Override
            public void onError(int code, String msg) {
                ShowToast("获取项目单位列表失败:" + msg);
            }
        });
    }
    
    private void showProjectUnitList() {
        // The name array runs parallel to mProjectUnitList, so the dialog index "which" picks the
        // same unit from both; for example, the third row gives index 2 in each.
        final String[] unitArray = new String[mProjectUnitList.size()];
        for (int i = 0; i < mProjectUnitList.size(); i++) {
            unitArray[i] = mProjectUnitList.get(i).name;
        }
        DialogUtils.getAlertDialog(this, true)
            .setItems(unitArray, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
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
