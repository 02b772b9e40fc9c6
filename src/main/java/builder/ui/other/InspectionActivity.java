/*
 * Records a site inspection (date, position, problem found, solution, photos) and either creates a
 * new one or shows and optionally edits an existing one, chosen by the intent extras read in init.
 * onCreate binds the views and then reads the extras, which decide whether the form is editable
 * and whether detail and attachment queries run. Saving a new record validates the fields, uploads
 * any pictures through the PictureActivity base, and then writes an Inspection linked to the
 * current user, the project and the uploaded Files. Editing writes back only the three text
 * fields.
 */
package builder.ui.other;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import buider.bean.project.Files;
import buider.bean.project.Project;

import builder.bean.daily.Inspection;
import builder.ui.base.PictureActivity;
import builder.utils.DateUtils;
import builder.view.PictureLayout;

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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 巡视检查记录
 */
public class InspectionActivity extends PictureActivity implements DatePickerDialog.OnDateSetListener ,View.OnClickListener{

    private EditText et_date;
    private EditText et_position;
    private EditText et_question;
    private EditText et_solution;
    private ImageButton ibtn_confirm;

    private String mProjectId = null; //项目ID
    /**
     * Null means a new record is being created; a non-null value switches init to loading and
     * displaying that record.
     */
    private String mId; //巡视检查记录ID
    /**
     * Read from the "CanModify" extra, defaulting to false, so a record opened without that extra
     * is read-only.
     */
    private boolean mCanModify;
    /**
     * Rebuilt on every tap of the date field.
     */
    private DatePickerDialog mDatePickerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inspection);

        // initView must run first because init uses the views it binds.
        initView();
        init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.et_date:
                selectInspectionDate();
                break;
            case R.id.ibtn_confirm:
                // Only an existing record opened with CanModify true takes the update path; every
                // other case goes through the create path.
                if(mId == null || !mCanModify)
                    addInspection();
                else
                    updateInspection();
                break;
        }
    }

    /**
     * 选择日期
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Date dt = null;
        try {
            // The picker's month is zero-based, so +1 is needed: month 0 becomes "1". Parsing and
            // then reformatting normalises the text to the YMD_FORMAT pattern, and a parse failure
            // leaves the field unchanged.
            dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        et_date.setText(GlobalVar.YMD_FORMAT.format(dt));
    }

    /**
     * 图片上传完成
     * @param attachment
     */
    @Override
    public void picutureUploadComplete(List<Files> attachment) {
        // Receives the uploaded Files and saves the record with them attached, finishing the
        // upload path that addInspection() starts.
        addInspection(attachment);
    }

    /**
     * 初始化控件
     */
    private void initView(){
        setTitle("巡视检查");
        et_date = (EditText)findViewById(R.id.et_date);
        et_position = (EditText)findViewById(R.id.et_position);
        et_question = (EditText)findViewById(R.id.et_question);
        et_solution = (EditText)findViewById(R.id.et_solution);
        ibtn_confirm = (ImageButton)findViewById(R.id.ibtn_confirm);
        layout_picture = (PictureLayout)findViewById(R.id.layout_picture);

        et_date.setOnClickListener(this);
        ibtn_confirm.setOnClickListener(this);
    }

    /**
     * 初始化
     */
    private void init(){
        mId = getIntent().getStringExtra("ID");
        mProjectId = getIntent().getStringExtra("ProjectId");
        mCanModify= getIntent().getBooleanExtra("CanModify",false);
        // Today's date is the default; for an existing record it is overwritten when
        // queryInspectionDetail returns.
        et_date.setText(DateUtils.getDateOfToday());

        if (mId != null) {
            // Hiding the picture layout and removing the date listener means an existing record's
            // date and photos cannot be changed here; queryAttachment shows the layout again if
            // photos exist.
            layout_picture.setVisibility(View.GONE);
            ibtn_confirm.setVisibility(View.GONE);
            et_date.setOnClickListener(null);

            queryInspectionDetail();
            queryAttachment();

            // Read-only view: the text fields stop taking focus, and the confirm button stays
            // hidden.
            if(!mCanModify) {
                ibtn_confirm.setVisibility(View.GONE);
                et_position.setFocusable(false);
                et_question.setFocusable(false);
                et_solution.setFocusable(false);
            }else{
                // Editable view: the confirm button is shown again so onClick can route to
                // updateInspection.
                ibtn_confirm.setVisibility(View.VISIBLE);
            }
        }

        boolean isNewRecord = mId == null ? true : false;
        // The picture layout allows uploading only for a new record.
        layout_picture.setUpload(this, isNewRecord);
    }

    /**
     * 选择日期
     */
    private void selectInspectionDate(){
        final Calendar calendar = Calendar.getInstance();
        // The dialog opens on the current date; the final false is passed straight to the picker
        // library.
        mDatePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        mDatePickerDialog.setVibrate(false);
        mDatePickerDialog.setYearRange(1985, 2028);
        // With this setting, tapping a day does not close the dialog on its own.
        mDatePickerDialog.setCloseOnSingleTapDay(false);
        mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
    }

    /**
     * 修改巡视检查
     */
    private void updateInspection(){
        // Position and question are required, and solution may be empty; the same checks are
        // repeated in addInspection().
        if (TextUtils.isEmpty(et_position.getText().toString())){
            showErrorMessage("巡视检查部位不能为空");
        }else if(TextUtils.isEmpty(et_question.getText().toString())){
            showErrorMessage("发现问题不能为空");
        }else{
            // A new Inspection holding only the three text fields is sent against mId, so the
            // date, user, project and attachments are left out of the update.
            Inspection inspection = new Inspection();
            inspection.position = et_position.getText().toString();
            inspection.question = et_question.getText().toString();
            inspection.solution = et_solution.getText().toString();
            inspection.update(this, mId, new UpdateListener() {
                @Override
                public void onSuccess() {
                    showSuccessDialog("恭喜! 巡视检查修改成功","返回上级页面完成审核");
                }

                @Override
                public void onFailure(int i, String s) {
                    ShowToast("修改发生错误:" + s);
                }
            });
        }
    }

    /**
     * 添加巡视检查
     */
    private void addInspection() {
        if (TextUtils.isEmpty(et_position.getText().toString())){
            showErrorMessage("巡视检查部位不能为空");
        }else if(TextUtils.isEmpty(et_question.getText().toString())){
            showErrorMessage("发现问题不能为空");
        }else if (layout_picture.getPictures().size() == 1){
            addInspection(null);
        }else{
            uploadFiles();
        }
    }

    /**
     * 添加巡视检查
     * @param attachment
     */
    private void addInspection(List<Files> attachment){
        Date dt = null;
        try {
            dt = GlobalVar.YMD_FORMAT.parse(et_date.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
            // If the date text cannot be parsed, the method returns without saving or calling
            // pictureUploadDone.
            return;
        }

        Inspection inspection = new Inspection();
        inspection.date = new BmobDate(dt);
        inspection.position = et_position.getText().toString();
        inspection.question = et_question.getText().toString();
        inspection.solution = et_solution.getText().toString();

        // User and project are sent as objects carrying only an objectId, so the saved record
        // points at existing rows rather than copying them.
        User user = new User();
        user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
        inspection.user = user;

        Project project = new Project();
        project.setObjectId(mProjectId);
        inspection.project = project;

        // Null comes from the no-picture path; otherwise every uploaded file is added to the
        // attachment relation.
        if(attachment != null){
            BmobRelation relation = new BmobRelation();
            for (Files f : attachment){
                relation.add(f);
            }
            inspection.attachment = relation;
        }

        inspection.save(this, new SaveListener() {
            @Override
            public void onSuccess() {
                // After a successful save, the daily audit for this project and date is updated,
                // and other screens are told to refresh through a broadcast.
                updateDailyAudit(mProjectId, et_date.getText().toString());
                pictureUploadDone();
                sendSimpleBroadcast(BuildConstants.ACTION_DAILY_DYNAMIC_UPDATE); //发送广播
                showSuccessDialog("恭喜! 巡视检查记录保存成功", getResources().getString(R.string.goback_dynamic_and_check));
            }

            @Override
            public void onFailure(int i, String s) {
                // pictureUploadDone is called on failure as well as on success, so the base upload
                // state is ended either way.
                pictureUploadDone();
                ShowToast("保存发生错误:" + s);
            }
        });
    }

    /**
     * 查询巡视检查详情
     */
    private void queryInspectionDetail(){
        BmobQuery<Inspection> query = new BmobQuery<>();
        query.getObject(this, mId, new GetListener<Inspection>() {
            @Override
            public void onSuccess(final Inspection inspection) {
                // The stored date is passed through DateUtils.removeHms before display; the other
                // fields are copied as stored.
                et_date.setText(DateUtils.removeHms(inspection.date.getDate()));
                et_position.setText(inspection.position);
                et_question.setText(inspection.question);
                et_solution.setText(inspection.solution);
            }

            @Override
            public void onFailure(int i, String s) {
                ShowToast(getResources().getString(R.string.query_data_fail));
            }
        });
    }

    /**
     * 巡视检查附件
     */
    private void queryAttachment() {
        BmobQuery<Files> query = new BmobQuery<>();
        Inspection inspection = new Inspection();
        inspection.setObjectId(mId);
        // Finds every Files row linked through the "attachment" relation of the Inspection whose
        // objectId is mId; a bare Inspection with only that id is enough to build the pointer.
        query.addWhereRelatedTo("attachment", new BmobPointer(inspection));
        query.findObjects(this, new FindListener<Files>() {
            @Override
            public void onSuccess(List<Files> list) {
                List<String> pictures = new ArrayList<String>();
                for (Files f : list) {
                    pictures.add(f.url);
                }

                // The picture layout is shown only when at least one attachment exists, undoing
                // the hide done in init.
                if (list.size() > 0){
                    layout_picture.setVisibility(View.VISIBLE);
                    layout_picture.setPictures(pictures);
                }else{
                    layout_picture.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int i, String s) {

            }
        });
    }
}
