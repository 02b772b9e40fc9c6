/*
 * Creates an important report for a project, or shows an existing one read-only when an "id" extra
 * is passed. In create mode the confirm button checks that matter and content are filled. If
 * pictures are attached, it defers to PictureActivity's uploadFiles, which returns the uploaded
 * Files through picutureUploadComplete. addImportantReport(List) then builds the report with
 * pointers to the current user and the project, a relation to the attachments and status 0, and
 * saves it. In view mode the inputs are locked and the report is loaded first, then its attachment
 * relation.
 */
package builder.ui.report;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import buider.bean.project.Files;
import buider.bean.project.Project;

import builder.bean.report.ImportantReport;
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

public class ImportantReportActivity extends PictureActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {
    private EditText et_date;
    private EditText et_matter;
    private EditText et_content;
    private ImageButton ibtn_confirm;

    private DatePickerDialog mDatePickerDialog;
    /**
     * Target project for a new report, taken from the "ProjectId" extra; not used in view mode.
     */
    private String mProjectId = null;
    /**
     * The report objectId; a non-null value switches the screen to read-only view mode.
     */
    private String mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_important_report);

        initView();
        init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_date:
                selectReportDate();
                break;
            case R.id.ibtn_confirm:
                addImportantReport();
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Date dt = null;
        try {
            dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        et_date.setText(GlobalVar.YMD_FORMAT.format(dt));
    }

    private void initView() {
        setTitle(getResources().getString(R.string.important_report));
        et_date = (EditText) findViewById(R.id.et_date);
        et_matter = (EditText) findViewById(R.id.et_report_matter);
        et_content = (EditText) findViewById(R.id.et_report_content);
        ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
        layout_picture = (PictureLayout) findViewById(R.id.layout_picture);
        et_date.setOnClickListener(this);
        ibtn_confirm.setOnClickListener(this);
    }

    private void init() {
        mId = getIntent().getStringExtra("id");
        mProjectId = getIntent().getStringExtra("ProjectId");
        et_date.setText(DateUtils.getDateOfToday());
        // View mode removes the confirm button, detaches the date click handler and makes both
        // text fields non-focusable before loading the saved report.
        if (mId != null) {
            ibtn_confirm.setVisibility(View.GONE);
            et_date.setOnClickListener(null);
            et_matter.setFocusable(false);
            et_content.setFocusable(false);
            queryImportantReportDetail();
        }
        // The picture layout offers uploading only when creating a new report.
        boolean showUpload = mId == null ? true:false;
        layout_picture.setUpload(this, showUpload);
    }

    private void selectReportDate() {
        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date, with this activity as its OnDateSetListener.
        mDatePickerDialog = DatePickerDialog.newInstance(this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                false);
        mDatePickerDialog.setVibrate(false);
        mDatePickerDialog.setYearRange(1985, 2028);
        mDatePickerDialog.setCloseOnSingleTapDay(false);
        mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
    }

    private void addImportantReport() {
        if (TextUtils.isEmpty(et_matter.getText().toString())) {
            showMessage("上报事项不能为空");
        } else if (TextUtils.isEmpty(et_content.getText().toString())) {
            showMessage("上报内容不能为空");
        } else if (layout_picture.getPictures().size() != 1) {
            uploadFiles();
        }else{
            addImportantReport(null);
        }
    }

    private void addImportantReport(List<Files> attachment){
        Date date;
        try {
            // The date is read back from the text field; if it does not parse, the method returns
            // before anything is built or saved.
            date = GlobalVar.YMD_FORMAT.parse(et_date.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        final ImportantReport importantReport = new ImportantReport();
        importantReport.date = new BmobDate(date);
        importantReport.matter = et_matter.getText().toString();
        importantReport.content = et_content.getText().toString();
        importantReport.status = 0;
        // User and Project objects carrying only an objectId serve as pointers, so no full records
        // are fetched.
        User user = new User();
        user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
        importantReport.user = user;
        Project project = new Project();
        project.setObjectId(mProjectId);
        importantReport.project = project;
        // A null attachment list, as passed from the no-picture path, leaves the attachment
        // relation unset.
        if(attachment != null){
            BmobRelation relation = new BmobRelation();
            for (Files f:attachment) {
                relation.add(f);
            }
            importantReport.attachment = relation;
        }

        importantReport.save(this, new SaveListener() {
            @Override
            public void onSuccess() {
                // pictureUploadDone is called on both success and failure, and on success
                // ACTION_REPORT_LIST_UPDATE is broadcast after the save.
                pictureUploadDone();
                sendSimpleBroadcast(BuildConstants.ACTION_REPORT_LIST_UPDATE);
                showSuccessDialog(getResources().getString(R.string.save_success), "成功添加重要报告");
            }

            @Override
            public void onFailure(int i, String s) {
                pictureUploadDone();
                showErrorDialog(getResources().getString(R.string.save_fail));
            }
        });
    }

    private void queryImportantReportDetail() {
        BmobQuery<ImportantReport> query = new BmobQuery<ImportantReport>();
        query.getObject(this, mId, new GetListener<ImportantReport>() {
            @Override
            public void onSuccess(ImportantReport importantReport) {
                // The stored date string is reduced by removeHms to the date part before display.
                et_date.setText(DateUtils.removeHms(importantReport.date.getDate()));
                et_matter.setText(importantReport.matter);
                et_content.setText(importantReport.content);
                // Attachments are queried only after the report itself loads, and they use the
                // same mId.
                queryAttachment();
            }

            @Override
            public void onFailure(int i, String s) {
                ShowToast("查询报告内容失败:" + s);
            }
        });
    }

    private void queryAttachment() {
        BmobQuery<Files> query = new BmobQuery<Files>();
        ImportantReport report = new ImportantReport();
        report.setObjectId(mId);
        // Finds the Files in the report's "attachment" relation, using a report that carries only
        // the id.
        query.addWhereRelatedTo("attachment", new BmobPointer(report));
        query.findObjects(this, new FindListener<Files>() {
            @Override
            public void onSuccess(List<Files> list) {
                List<String> url = new ArrayList<String>();
                for (Files f : list) {
                    url.add(f.url);
                }
                // The picture layout is shown only when at least one attachment exists, and it is
                // hidden on an empty result or an error.
                if (list.size() > 0) {
                    layout_picture.setVisibility(View.VISIBLE);
                    layout_picture.setPictures(url);
                } else {
                    layout_picture.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int i, String s) {
                layout_picture.setVisibility(View.GONE);
                ShowToast("附件获取失败:" + s);
            }
        });
    }

    @Override
    public void picutureUploadComplete(List<Files> attachment) {
        addImportantReport(attachment);
    }
}
