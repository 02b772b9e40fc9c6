/*
 * Lets a user add a new spot-check record for a project, view an existing one read-only, or edit
 * four of its text fields, all stored through Bmob. onCreate binds the views, then init reads the
 * "ID", "ProjectId" and "CanModify" extras to pick the mode, and with an ID it loads the record
 * and its attachment pictures asynchronously. The confirm button leads either to updateSpotCheck
 * or to addSpotCheck. addSpotCheck validates the form and then either has the PictureActivity base
 * upload pictures, which calls back picutureUploadComplete, or saves at once. A successful save
 * updates the daily audit, broadcasts a refresh and texts every staff member chosen in the picker.
 */
package builder.ui.other;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import buider.bean.project.Files;
import buider.bean.project.Project;
import buider.bean.project.ProjectExternal;
import buider.bean.project.ProjectUnit;

import builder.bean.daily.SpotCheck;
import builder.ui.base.PictureActivity;
import builder.ui.common.ProjectOtherStaffPickerActivity;
import builder.utils.DateUtils;
import builder.utils.DialogUtils;
import builder.view.PictureLayout;

import cn.bmob.sms.BmobSMS;
import cn.bmob.sms.exception.BmobException;
import cn.bmob.sms.listener.RequestSMSCodeListener;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SpotCheckActivity extends PictureActivity implements DatePickerDialog.OnDateSetListener,
        View.OnClickListener {

    /**
     * Request code for the staff picker; onActivityResult matches it to read the returned
     * selection.
     */
    private static final int REQUEST_CODE_SELECT_SMS = 200;

    private ImageButton ibtn_confirm;
    private DatePickerDialog mDatePickerDialog;
    private EditText et_date, et_super_unit, et_inspection_item, et_situation, et_inspection_result, et_suggestion,
            et_contract_unit, et_sendto;

    /**
     * Only when this is true and mId is set does the confirm button update instead of add.
     */
    private boolean mCanModify;// 用于进一步区分是否是查看模式，还是可修改模式
    private String mProjectId = null;// 工程id
    /**
     * Null means add mode; otherwise it is the objectId of the record to load and update.
     */
    private String mId;// 抽检记录id
    /**
     * Null until the picker returns OK; it is handed back to the picker as "Selected" so earlier
     * choices show, and each member's tel gets an SMS after a save.
     */
    private ArrayList<ProjectExternal> mSelectedExternals;// 对应的人员
    /**
     * Refilled on every contract-unit query; its indices line up with the items of the dialog
     * built from it.
     */
    private ArrayList<ProjectUnit> mContractUnitList = new ArrayList<ProjectUnit>();
    /**
     * Stays null if no unit is picked, and is then saved as a null contractUnit.
     */
    private ProjectUnit mSelectedContractUnit;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spot_check);
        // initView must run first because init changes listeners and visibility on the views it
        // binds.
        initView();
        init();

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.et_date:
                selectSpotCheckDate();
                break;
            case R.id.et_sendto:
                Intent intent = new Intent(this, ProjectOtherStaffPickerActivity.class);
                intent.putExtra("ProjectId", mProjectId);
                Bundle bundle = new Bundle();
                bundle.putSerializable("Selected", mSelectedExternals);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_SELECT_SMS);
                break;
            case R.id.et_contract_unit:
                queryContractUnit();// 每次都要去获取承包单位列表
                break;
            case R.id.ibtn_confirm:
                // In read-only view mode init hides this button, so the add branch serves add
                // mode.
                if (mId != null && mCanModify) {
                    updateSpotCheck();
                } else {
                    addSpotCheck();
                }
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the previous selection and the recipient text unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SELECT_SMS:
                    // The returned list replaces the whole earlier selection rather than merging
                    // with it.
                    mSelectedExternals = (ArrayList<ProjectExternal>) data.getExtras().getSerializable(
                            "SelectedExternals");
                    StringBuilder sb = new StringBuilder();
                    // Names are joined with a trailing space each; two picks "A" and "B" show as
                    // "A B ".
                    for (int i = 0; i < mSelectedExternals.size(); i++) {
                        sb.append(mSelectedExternals.get(i).name).append(" ");
                    }
                    et_sendto.setText(sb.toString());
                    break;
            }
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Date dt;
        try {
            // The picker's month is zero-based like Calendar.MONTH, so month 0 becomes 1 here;
            // parsing then formatting normalises the text to YMD_FORMAT's layout, and a parse
            // failure leaves the field unchanged.
            dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        et_date.setText(GlobalVar.YMD_FORMAT.format(dt));
    }

    private void initView() {
        setTitle("抽检记录");
        et_date = (EditText) findViewById(R.id.et_date);
        et_contract_unit = (EditText) findViewById(R.id.et_contract_unit);
        et_super_unit = (EditText) findViewById(R.id.et_super_unit);
        et_inspection_item = (EditText) findViewById(R.id.et_inspection_item);
        et_situation = (EditText) findViewById(R.id.et_situation);
        et_inspection_result = (EditText) findViewById(R.id.et_inspection_result);
        et_suggestion = (EditText) findViewById(R.id.et_suggestion);
        et_sendto = (EditText) findViewById(R.id.et_sendto);
        ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
        layout_picture = (PictureLayout) findViewById(R.id.layout_picture);

        et_sendto.setOnClickListener(this);
        et_contract_unit.setOnClickListener(this);
        et_date.setOnClickListener(this);
        ibtn_confirm.setOnClickListener(this);
    }

    private void init() {
        mId = getIntent().getStringExtra("ID");// 区分是添加模式还是查看模式
        mProjectId = getIntent().getStringExtra("ProjectId");
        mCanModify = getIntent().getBooleanExtra("CanModify", false);
        // Viewing hides confirm and removes the date and contract-unit listeners so those values
        // cannot change; the recipient field keeps its listener.
        if (mId != null) {// 查看模式
            ibtn_confirm.setVisibility(View.GONE);
            et_date.setOnClickListener(null);
            et_contract_unit.setOnClickListener(null);
            // Both queries are asynchronous and fill the form independently, in whatever order
            // they return.
            querySpotCheckDetail();
            queryAttachment();
            // Read-only mode makes the four editable text fields unfocusable; editable mode shows
            // confirm again after it was hidden above.
            if (!mCanModify) {// 只读查看模式
                ibtn_confirm.setVisibility(View.GONE);
                et_inspection_item.setFocusable(false);
                et_inspection_result.setFocusable(false);
                et_situation.setFocusable(false);
                et_suggestion.setFocusable(false);
            } else
                ibtn_confirm.setVisibility(View.VISIBLE);
        }
        // New records allow picture upload; viewed records tell the layout they are not new.
        boolean isNew = mId == null ? true : false;
        layout_picture.setUpload(this, isNew);
    }

    private void selectSpotCheckDate() {
        final Calendar calendar = Calendar.getInstance();
        // The dialog opens on today's date and reports the choice to onDateSet on this activity.
        mDatePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), false);
        mDatePickerDialog.setVibrate(false);
        mDatePickerDialog.setYearRange(1985, 2028);
        mDatePickerDialog.setCloseOnSingleTapDay(false);
        mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);

    }

    /*** 更新抽检记录 **/
    private void updateSpotCheck() {
        // Fields are checked in a fixed order and only the first empty one is reported.
        if (TextUtils.isEmpty(et_inspection_item.getText().toString())) {
            showErrorMessage("抽检项目不能为空");
        } else if (TextUtils.isEmpty(et_situation.getText().toString())) {
            showErrorMessage("抽检情况不能为空");
        } else if (TextUtils.isEmpty(et_inspection_result.getText().toString())) {
            showErrorMessage("抽检结果不能为空");
        } else if (TextUtils.isEmpty(et_suggestion.getText().toString())) {
            showErrorMessage("处理意见不能为空");
        } else {
            // Only these four fields are set on the object that is updated by mId.
            SpotCheck spotCheck = new SpotCheck();
            // 只允许改这四个内容
            spotCheck.inspectionItem = et_inspection_item.getText().toString();
            spotCheck.situation = et_situation.getText().toString();
            spotCheck.inspectionResult = et_inspection_result.getText().toString();
            spotCheck.suggestion = et_suggestion.getText().toString();

            spotCheck.update(this, mId, new UpdateListener() {

                @Override
                public void onFailure(int arg0, String arg1) {
                    ShowToast("修改发生错误:" + arg1);
                }

                @Override
                public void onSuccess() {
                    showSuccessDialog("恭喜! 抽检记录修改成功", "返回上级页面完成审核");
                }
            });
        }
    }

    private void addSpotCheck() {
        // Same checks as update plus a picked date; contract unit, supervising unit and recipients
        // are optional.
        if (TextUtils.isEmpty(et_inspection_item.getText().toString())) {
            showErrorMessage("抽检项目不能为空");
        } else if (TextUtils.isEmpty(et_situation.getText().toString())) {
            showErrorMessage("抽检情况不能为空");
        } else if (TextUtils.isEmpty(et_inspection_result.getText().toString())) {
            showErrorMessage("抽检结果不能为空");
        } else if (TextUtils.isEmpty(et_suggestion.getText().toString())) {
            showErrorMessage("处理意见不能为空");
        } else if (TextUtils.isEmpty(et_date.getText().toString())) {
            showErrorMessage("请选择日期");
        } else {
            // A picture count other than one triggers uploadFiles(), whose completion comes back
            // through picutureUploadComplete; with exactly one the record is saved with no
            // attachment.
            if (layout_picture.getPictures().size() != 1)
                uploadFiles();// 开始上传图片
            else
                addSpotCheck(null);
        }
    }

    /**
     * Reached directly with null or from the upload callback with the uploaded files; it builds
     * and saves the record.
     */
    private void addSpotCheck(List<Files> attachment) {
        Date dt;
        try {
            // addSpotCheck() has checked that a date was picked, so the text parses.
            dt = GlobalVar.YMD_FORMAT.parse(et_date.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        SpotCheck spotCheck = new SpotCheck();
        // The date text was normalised by onDateSet, so it parses back with the same format.
        spotCheck.date = new BmobDate(dt);
        spotCheck.inspectionItem = et_inspection_item.getText().toString();
        spotCheck.situation = et_situation.getText().toString();
        spotCheck.inspectionResult = et_inspection_result.getText().toString();
        spotCheck.suggestion = et_suggestion.getText().toString();
        spotCheck.contractUnit = mSelectedContractUnit;
        spotCheck.superUnit = et_super_unit.getText().toString();

        // A User holding only the current user's objectId serves as the reference; a logged-in
        // user is required, as getCurrentUser is dereferenced.
        User user = new User();// 指定表示用户
        user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
        spotCheck.user = user;

        // Likewise the project is referenced by objectId alone, taken from the "ProjectId" extra.
        Project project = new Project();// 指定对应的工程
        project.setObjectId(mProjectId);
        spotCheck.project = project;

        // With null the attachment relation is left unset.
        if (attachment != null) {// 添加附件
            BmobRelation relation = new BmobRelation();
            for (Files f : attachment)
                relation.add(f);
            spotCheck.attachment = relation;
        }

        // Both callbacks call pictureUploadDone, so the base class finishes its upload state
        // whether the save succeeds or fails.
        spotCheck.save(this, new SaveListener() {
            @Override
            public void onFailure(int arg0, String arg1) {
                pictureUploadDone();// 回调图片上传方法
                ShowToast("保存发生错误:" + arg1);
            }

            @Override
            public void onSuccess() {
                // The audit is keyed by the same date text the record was saved with.
                updateDailyAudit(mProjectId, et_date.getText().toString());
                pictureUploadDone();// 回调图片上传方法
                sendSimpleBroadcast(BuildConstants.ACTION_DAILY_DYNAMIC_UPDATE);// 刷新上级动态

                // Null when the picker never returned OK, in which case no SMS is sent.
                if (mSelectedExternals != null) {
                    for (int i = 0; i < mSelectedExternals.size(); i++) {
                        sendSMS(mSelectedExternals.get(i).tel);
                    }
                }

                showSuccessDialog("恭喜! 抽检记录保存成功", getResources().getString(R.string.goback_dynamic_and_check));
            }
        });

    }

    private void querySpotCheckDetail() {
        BmobQuery<SpotCheck> query = new BmobQuery<SpotCheck>();
        // Including contractUnit brings back the unit object so its name can be shown.
        query.include("contractUnit");
        query.getObject(this, mId, new GetListener<SpotCheck>() {
            @Override
            public void onSuccess(SpotCheck spotCheck) {
                // Fields are filled only when the query succeeds; on failure the form stays empty
                // apart from the toast.
                et_date.setText(DateUtils.removeHms(spotCheck.date.getDate()));
                et_super_unit.setText(spotCheck.superUnit);
                et_inspection_item.setText(spotCheck.inspectionItem);
                et_inspection_result.setText(spotCheck.inspectionResult);
                et_situation.setText(spotCheck.situation);
                et_suggestion.setText(spotCheck.suggestion);
                // Records saved without a contract unit leave that field blank.
                if (spotCheck.contractUnit != null)
                    et_contract_unit.setText(spotCheck.contractUnit.name);
            }

            @Override
            public void onFailure(int arg0, String arg1) {
                ShowToast(getResources().getString(R.string.query_data_fail));
            }
        });
    }

    // 查询抽检记录的附件图片
    private void queryAttachment() {
        BmobQuery<Files> query = new BmobQuery<Files>();

        // Only the objectId is needed to point the relation query at this record.
        SpotCheck spotCheck = new SpotCheck();
        spotCheck.setObjectId(mId);
        // Selects the Files linked through this record's attachment relation.
        query.addWhereRelatedTo("attachment", new BmobPointer(spotCheck));
        query.findObjects(this, new FindListener<Files>() {
            @Override
            public void onSuccess(List<Files> files) {
                List<String> urls = new ArrayList<String>();
                for (Files f : files) {
                    urls.add(f.url);
                }
                // The picture layout is shown only when there is at least one attachment; a query
                // error leaves it untouched.
                if (files.size() > 0) {
                    layout_picture.setVisibility(View.VISIBLE);
                    layout_picture.setPictures(urls);
                } else
                    layout_picture.setVisibility(View.GONE);
            }

            @Override
            public void onError(int arg0, String arg1) {
            }
        });
    }

    /**
     * Called on every tap of the contract-unit field, so the dialog always reflects current server
     * data.
     */
    private void queryContractUnit() {
        BmobQuery<ProjectUnit> unitQuery = new BmobQuery<ProjectUnit>();
        // 只取name这一列数据
        unitQuery.addQueryKeys("name");
        // Filters units by this project and by type 1; only the name column is requested.
        unitQuery.addWhereEqualTo("project", mProjectId);
        unitQuery.addWhereEqualTo("type", 1);
        unitQuery.findObjects(this, new FindListener<ProjectUnit>() {
            @Override
            public void onSuccess(List<ProjectUnit> object) {
                // Clearing before adding keeps the list in step with the array built in
                // showContractUnitList.
                mContractUnitList.clear();
                mContractUnitList.addAll(object);
                showContractUnitList();
            }

            @Override
            public void onError(int code, String msg) {
                ShowToast("获取承包单位列表失败:" + msg);
            }
        });
    }

    private void showContractUnitList() {
        // unitArray is index-parallel to mContractUnitList, so the dialog's which picks the
        // matching unit.
        final String[] unitArray = new String[mContractUnitList.size()];
        for (int i = 0; i < mContractUnitList.size(); i++) {
            unitArray[i] = mContractUnitList.get(i).name;
        }
        DialogUtils.getAlertDialog(this, true)
                .setItems(unitArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the unit object for saving and shows its name; picking again
                        // overwrites both.
                        mSelectedContractUnit = mContractUnitList.get(which);
                        et_contract_unit.setText(unitArray[which]);
                    }
                }).show();
    }

    private void sendSMS(final String mobile) {
        // Staff without a phone number are skipped silently.
        if (mobile == null || TextUtils.isEmpty(mobile))
            return;
        // 短信发送时间，格式：yyyy-MM-dd HH:mm:ss
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The send time is the current moment in the format the comment above gives.
        String sendTime = format.format(new Date());
        String myName = BmobUser.getCurrentUser(this).getUsername();
        String txt = myName + "通过好筑手App添加了抽检";
        // The outcome is only logged; the user is not told whether any SMS failed.
        BmobSMS.requestSMS(this, mobile, txt, sendTime, new RequestSMSCodeListener() {
            @Override
            public void done(Integer smsId, BmobException ex) {
                if (ex == null) {// 短信发送成功
                    GlobalVar.LOGGER.debug("短信发送成功，短信id：" + smsId);
                } else {
                    GlobalVar.LOGGER.debug("errorCode = " + ex.getErrorCode() + ",errorMsg = " + ex.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void picutureUploadComplete(List<Files> attachment) {
        // Upload finished in the base class; the record is saved with the returned files as
        // attachments.
        addSpotCheck(attachment);
    }
}
