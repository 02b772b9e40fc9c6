/*
 * Shows one user's daily safety-supervision record for one project and day, and lets it be edited
 * and saved. onCreate binds the views, then init reads the intent extras, decides whether the form
 * is editable and loads the record through querySecurity, which in turn calls queryAttachment for
 * its pictures. Saving runs editDailySecurity(): it validates, caches the five text fields with
 * storeSecurity, then either uploads local pictures (continuing in picutureUploadComplete) or goes
 * straight to the cloud-endpoint call. A bottom popup of quick buttons inserts text into whichever
 * of the five fields mFocus names.
 */
package builder.ui.daily;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import buider.bean.project.DailySecurity;
import buider.bean.project.Files;
import buider.bean.project.Project;

import builder.ui.base.PictureActivity;
import builder.utils.CacheUtils;
import builder.utils.DateUtils;
import builder.utils.EditTextUtils;
import builder.utils.ImageLoadOptions;
import builder.view.PictureLayout;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.FindListener;
import cn.pedant.SweetAlert.widget.SweetAlertDialog;

import com.lorrabex.BuildCloudFunc;
import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.lorrabex.bean.ReturnInfo;
import com.lorrabex.bean.User;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityActivity extends PictureActivity implements
        OnClickListener, DatePickerDialog.OnDateSetListener {
    private ImageView iv_special_character_1, iv_special_character_2,
            iv_special_character_3, iv_special_character_4,
            iv_special_character_5;
    private TextView tv_project;
    private EditText et_security, et_inspect_content, et_environment,
            et_solution, et_other, et_date;
    private ImageButton ibtn_confirm;
    private CircleImageView iv_avatar;
    /**
     * Which text field the quick-button popup writes into: 1 to 5 map to et_security,
     * et_inspect_content, et_environment, et_solution and et_other, and any other value makes a
     * quick button insert nothing.
     */
    private int mFocus = 0;
    private InputMethodManager imm;
    private DatePickerDialog mDatePickerDialog;
    private PopupWindow mSpecialCharacterPopView;
    /**
     * mDate is the day being shown, in the text form GlobalVar.YMD_FORMAT uses; it bounds the
     * query and is sent as-is when saving. mUserId is the owner of the record, compared against
     * the logged-in user to decide editing rights.
     */
    private String mProjectId, mDate, mUserId;
    /**
     * Read from the "CanModify" extra, defaulting to false; when true the form is editable even
     * for another user's record, but the date is locked.
     */
    private boolean mCanModify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initView();
        init();
        initSpecialCharacterPop();
    }

    @Override
    public void onClick(View v) {
        // Every listener set in initView, init and initSpecialCharacterPop lands here; et_date
        // only arrives when init attached this listener to it.
        switch (v.getId()) {
            case R.id.et_date:
                selectDate();
                break;
            case R.id.iv_special_character_1:
                // Each icon records its field before opening the shared popup, so the quick button
                // pressed later knows where to insert.
                mFocus = 1;
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
                mSpecialCharacterPopView.showAtLocation(
                        (View) findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.iv_special_character_2:
                mFocus = 2;
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
                mSpecialCharacterPopView.showAtLocation(
                        (View) findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.iv_special_character_3:
                mFocus = 3;
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
                mSpecialCharacterPopView.showAtLocation(
                        (View) findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.iv_special_character_4:
                mFocus = 4;
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
                mSpecialCharacterPopView.showAtLocation(
                        (View) findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.iv_special_character_5:
                mFocus = 5;
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘
                mSpecialCharacterPopView.showAtLocation(
                        (View) findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
                break;
            case R.id.btn_quick_1:
            case R.id.btn_quick_2:
            case R.id.btn_quick_3:
            case R.id.btn_quick_4:
            case R.id.btn_quick_5:
            case R.id.btn_quick_6:
            case R.id.btn_quick_7:
            case R.id.btn_quick_8:
            case R.id.btn_quick_9:
            case R.id.btn_quick_10:
            case R.id.btn_quick_11:
            case R.id.btn_quick_12:
                // The button's own label is the text inserted, via EditTextUtils at the chosen
                // field; the popup closes after one insert, so each further character needs the
                // icon tapped again.
                String insert = ((Button) v).getText().toString();
                if (mFocus == 1) {
                    EditTextUtils.insert(et_security, insert);
                } else if (mFocus == 2) {
                    EditTextUtils.insert(et_inspect_content, insert);
                } else if (mFocus == 3) {
                    EditTextUtils.insert(et_environment, insert);
                } else if (mFocus == 4) {
                    EditTextUtils.insert(et_solution, insert);
                } else if (mFocus == 5) {
                    EditTextUtils.insert(et_other, insert);
                }
                mSpecialCharacterPopView.dismiss();
                break;
            case R.id.ibtn_confirm:
                editDailySecurity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year,
                          int month, int day) {
        Date dt;
        try {
            // The picker's month is zero-based, hence month + 1: a picker month of 0 becomes "1"
            // in the string. The parse-then-format round trip makes mDate take the form YMD_FORMAT
            // prints rather than the unpadded text built here. If parsing fails, the old date and
            // the fields stay as they were.
            dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-"
                    + day);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        mDate = GlobalVar.YMD_FORMAT.format(dt);
        et_date.setText(mDate);
        // Choosing a new day reloads the form for it, which first clears all five fields.
        querySecurity(mDate);
    }

    @Override
    public void picutureUploadComplete(List<Files> attachment) {
        editDailySecurity(attachment);
    }

    /**
     * Binds views and attaches the listeners that never change; the date field's listener and the
     * popup buttons are wired later in init and initSpecialCharacterPop.
     */
    private void initView() {
        iv_special_character_1 = (ImageView) findViewById(R.id.iv_special_character_1);
        iv_special_character_2 = (ImageView) findViewById(R.id.iv_special_character_2);
        iv_special_character_3 = (ImageView) findViewById(R.id.iv_special_character_3);
        iv_special_character_4 = (ImageView) findViewById(R.id.iv_special_character_4);
        iv_special_character_5 = (ImageView) findViewById(R.id.iv_special_character_5);
        tv_project = (TextView) findViewById(R.id.tv_project);
        et_security = (EditText) findViewById(R.id.et_security);
        et_inspect_content = (EditText) findViewById(R.id.et_inspect_content);
        et_environment = (EditText) findViewById(R.id.et_environment);
        et_solution = (EditText) findViewById(R.id.et_solution);
        et_other = (EditText) findViewById(R.id.et_other);
        et_date = (EditText) findViewById(R.id.et_date);
        ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
        iv_avatar = (CircleImageView) findViewById(R.id.iv_avatar);
        // layout_picture is not declared in this class, so it is the inherited PictureActivity
        // field; it must be bound here before querySecurity or the save path touch it.
        layout_picture = (PictureLayout) findViewById(R.id.layout_picture);

        ibtn_confirm.setOnClickListener(this);
        iv_special_character_1.setOnClickListener(this);
        iv_special_character_2.setOnClickListener(this);
        iv_special_character_3.setOnClickListener(this);
        iv_special_character_4.setOnClickListener(this);
        iv_special_character_5.setOnClickListener(this);
    }

    /**
     * Must run after initView, since it toggles the views bound there. The logged-in user is
     * dereferenced directly, so a current user has to exist.
     */
    private void init() {
        mProjectId = getIntent().getStringExtra("ProjectId");
        mDate = getIntent().getStringExtra("Date");
        mUserId = getIntent().getStringExtra("UserId");
        mCanModify = getIntent().getBooleanExtra("CanModify", false);
        et_date.setText(mDate);
        tv_project.setText(getIntent().getStringExtra("ProjectName"));
        ImageLoader.getInstance().displayImage(
                getIntent().getStringExtra("Avatar"), iv_avatar,
                ImageLoadOptions.getOptions());
        setTitle("安全监理");
        // Read-only unless the viewer owns the record or CanModify is set. In read-only mode the
        // confirm button is hidden, the fields cannot take focus and the date cannot be changed;
        // the special-character icons are left as the layout sets them.
        if (!BmobUser.getCurrentUser(this).getObjectId().equals(mUserId)
                && !mCanModify) {
            ibtn_confirm.setVisibility(View.GONE);
            et_security.setFocusable(false);
            et_inspect_content.setFocusable(false);
            et_environment.setFocusable(false);
            et_solution.setFocusable(false);
            et_other.setFocusable(false);
            et_date.setOnClickListener(null);
        } else {
            ibtn_confirm.setVisibility(View.VISIBLE);
            iv_special_character_1.setVisibility(View.VISIBLE);
            iv_special_character_2.setVisibility(View.VISIBLE);
            iv_special_character_3.setVisibility(View.VISIBLE);
            iv_special_character_4.setVisibility(View.VISIBLE);
            iv_special_character_5.setVisibility(View.VISIBLE);
            // An editable CanModify view is tied to the date it was opened with; only the owner
            // without CanModify may pick another day.
            if (mCanModify) {
                et_date.setOnClickListener(null);
            } else {
                et_date.setOnClickListener(this);
            }
        }
        // Loads the record for the date passed in the "Date" extra.
        querySecurity(mDate);
    }

    private void selectDate() {
        // The picker always opens on today's date, not on the day currently shown, and offers
        // years 1985 to 2028.
        Calendar calendar = Calendar.getInstance();
        mDatePickerDialog = DatePickerDialog.newInstance(this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), false);
        mDatePickerDialog.setVibrate(false);
        mDatePickerDialog.setYearRange(1985, 2028);
        mDatePickerDialog.setCloseOnSingleTapDay(false);
        mDatePickerDialog
                .show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
    }

    /**
     * Builds the quick-character popup once; onClick only shows and dismisses it.
     */
    private void initSpecialCharacterPop() {
        View view = LayoutInflater.from(this).inflate(
                R.layout.layout_special_character, null);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        // The screen width and 600-pixel height given here are replaced straight away by
        // MATCH_PARENT and WRAP_CONTENT below.
        mSpecialCharacterPopView = new PopupWindow(view, metric.widthPixels,
                600);
        mSpecialCharacterPopView
                .setTouchInterceptor(new OnTouchListener() {
                    // A touch outside the popup closes it and is consumed, so it does not also
                    // reach the views underneath.
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            mSpecialCharacterPopView.dismiss();
                            return true;
                        }
                        return false;
                    }
                });
        mSpecialCharacterPopView.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
        mSpecialCharacterPopView.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mSpecialCharacterPopView.setTouchable(true);
        mSpecialCharacterPopView.setFocusable(true);
        mSpecialCharacterPopView.setOutsideTouchable(true);
        mSpecialCharacterPopView
                .setBackgroundDrawable(new BitmapDrawable());
        mSpecialCharacterPopView
                .setAnimationStyle(R.style.Animations_GrowFromBottom);
        // All twelve quick buttons share onClick, where they are handled as one case.
        view.findViewById(R.id.btn_quick_1).setOnClickListener(this);
        view.findViewById(R.id.btn_quick_2).setOnClickListener(this);
        view.findViewById(R.id.btn_quick_3).setOnClickListener(this);
        view.findViewById(R.id.btn_quick_4).setOnClickListener(this);
        view.findViewById(R.id.btn_quick_5).setOnClickListener(this);
        view.findViewById(R.id.btn_quick_6).setOnClickListener(this);
        view.findViewById(R.id.btn_quick_7).setOnClickListener(this);
        view.findViewById(R.id.btn_quick_8).setOnClickListener(this);
        view.findViewById(R.id.btn_quick_9).setOnClickListener(this);
        view.findViewById(R.id.btn_quick_10).setOnClickListener(this);
        view.findViewById(R.id.btn_quick_11).setOnClickListener(this);
        view.findViewById(R.id.btn_quick_12).setOnClickListener(this);
    }

    private void querySecurity(String date) {
        // Fields are cleared first so the previous day's text does not linger while the query
        // runs, or stay behind when no record exists.
        et_security.setText("");
        et_inspect_content.setText("");
        et_environment.setText("");
        et_solution.setText("");
        et_other.setText("");
        BmobQuery<DailySecurity> query = new BmobQuery<DailySecurity>();
        // Matches the owner's records for this project whose date falls from 00:00:00 up to, but
        // not including, 23:59:59 of the given day. The user and project are bare objects carrying
        // only an objectId, which is all the equality match needs. Newest-created comes first, and
        // only that first row is used.
        query.order("-createdAt");
        User user = new User();
        user.setObjectId(mUserId);
        query.addWhereEqualTo("user", user);
        Project project = new Project();
        project.setObjectId(mProjectId);
        query.addWhereEqualTo("project", project);
        query.addWhereLessThan("date",
                new BmobDate(DateUtils.YmdHmStrToDate(date + " 23:59:59")));
        query.addWhereGreaterThanOrEqualTo(
                "date",
                new BmobDate(DateUtils.YmdHmStrToDate(date + " 00:00:00")));
        query.findObjects(this, new FindListener<DailySecurity>() {
            @Override
            public void onError(int arg0, String arg1) {
                showErrorMessage(getResources().getString(R.string.query_error));
            }

            @Override
            public void onSuccess(List<DailySecurity> list) {
                // A found record fills the form and then loads its pictures. With none found, the
                // picture area is emptied; only the owner then gets upload enabled and the last
                // cached draft restored, while other viewers see a blank form.
                if (list.size() > 0) {
                    DailySecurity ds = list.get(0);
                    et_security.setText(ds.security);
                    et_inspect_content.setText(ds.content);
                    et_environment.setText(ds.environment);
                    et_solution.setText(ds.solution);
                    et_other.setText(ds.other);
                    queryAttachment(ds.getObjectId());
                } else {
                    layout_picture.clear();
                    if (BmobUser.getCurrentUser(SecurityActivity.this)
                            .getObjectId().equals(mUserId)) {
                        layout_picture.setUpload(SecurityActivity.this, true);
                        restureSecurity();
                    }
                }
            }
        });
    }

    /**
     * Fetches the Files in the record's "attachment" relation, addressed by a DailySecurity
     * holding only recId.
     */
    private void queryAttachment(String recId) {
        BmobQuery<Files> query = new BmobQuery<Files>();
        DailySecurity security = new DailySecurity();
        security.setObjectId(recId);
        query.addWhereRelatedTo("attachment", new BmobPointer(security));
        query.findObjects(this, new FindListener<Files>() {
            @Override
            public void onError(int error, String msg) {
                // On failure the picture area is hidden entirely rather than left showing stale
                // pictures.
                ShowToast("附件获取失败:" + msg);
                layout_picture.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(List<Files> files) {
                // Only each file's url is passed to the layout, replacing whatever it showed
                // before.
                List<String> urls = new ArrayList<String>();
                for (Files f : files) {
                    urls.add(f.url);
                }
                layout_picture.clear();
                layout_picture.setPictures(urls);
                // Uploading more pictures to an existing record is allowed only for the owner
                // without CanModify. Everyone else gets a read-only picture area, hidden when the
                // record has no files.
                if (BmobUser.getCurrentUser(SecurityActivity.this).getObjectId()
                        .equals(mUserId)
                        && !mCanModify) {
                    layout_picture.setUpload(SecurityActivity.this, true);
                } else {
                    layout_picture.setUpload(SecurityActivity.this, false);
                    if (files.size() == 0) {
                        layout_picture.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    private void editDailySecurity() {
        // Only the security field and the date are required. The other four may be saved empty.
        if (TextUtils.isEmpty(et_security.getText().toString())) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText("请至少填写督促、安全情况")
                    .setConfirmText("好的,我知道了")
                    .setConfirmClickListener(
                            new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(
                                        SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            }).show();
            return;
        }
        // mDate can only be null here if the "Date" extra was absent and no day was picked since.
        if (null == mDate) {
            showErrorMessage("请选择日期");
            return;
        }
        // Caching happens before the network call, so the typed text survives a failed save and
        // can be brought back by restureSecurity.
        storeSecurity();
        // With local pictures the save continues later in picutureUploadComplete; without them it
        // goes straight on with null, which is sent as an empty file list.
        if (layout_picture.hasLocalPicture()) {
            uploadFiles();
        } else {
            editDailySecurity(null);
        }
    }

    /**
     * Sends the whole record to the cloud function in one call, so creating and updating are both
     * decided on the server side from the user, project and date.
     */
    private void editDailySecurity(List<Files> attachment) {
        AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
        JSONObject params = new JSONObject();
        ArrayList<String> fileIds = new ArrayList<>();
        // null and an empty list give the same result: fileIds stays empty and "files" is sent as
        // the text [].
        if (attachment != null) {
            for (Files f : attachment) {
                fileIds.add(f.getObjectId());
            }
        }
        try {
            params.put("userId", mUserId);
            params.put("projectId", mProjectId);
            params.put("date", mDate);
            params.put("security", et_security.getText().toString());
            params.put("content", et_inspect_content.getText().toString());
            params.put("environment", et_environment.getText().toString());
            params.put("solution", et_solution.getText().toString());
            params.put("other", et_other.getText().toString());
            // "files" is a JSON string holding the id array, not a nested JSON array; for two
            // files it is the text ["idA","idB"].
            params.put("files", GlobalVar.GSON.toJson(fileIds));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        ace.callEndpoint(
                this,
                BuildCloudFunc.FUNC_UPDATE_DAILY_SECURITY,
                params,
                new CloudCodeListener() {
                    @Override
                    public void onSuccess(Object result) {
                        // Called first on both success and failure, whatever the reply turns out
                        // to be.
                        pictureUploadDone();
                        ReturnInfo ri;
                        try {
                            // If the reply cannot be read as a ReturnInfo, the method returns with
                            // no dialog shown at all.
                            ri = GlobalVar.GSON.fromJson(result.toString(),
                                    ReturnInfo.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }

                        if (!ri.isError) {
                            // The broadcast is sent only after the server reports no error, so
                            // listeners refresh only on a real save.
                            sendSimpleBroadcast(BuildConstants.ACTION_DAILY_DYNAMIC_UPDATE);
                            showSuccessDialog("恭喜! 日志已经保存成功了",
                                    "您刚才编辑了" + mDate + "的安全监理  ^_^");
                        } else {
                            showErrorDialog(getResources().getString(
                                    R.string.save_fail));
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        pictureUploadDone();
                        showErrorDialog(getResources().getString(
                                R.string.save_fail));
                    }
                });
    }

    /**
     * The five cache keys carry no project, user or date, so each save overwrites one shared
     * draft, and restureSecurity brings back whatever was last saved from any record.
     */
    private void storeSecurity() {
        CacheUtils.saveStringValue(this, "Security", et_security.getText()
                .toString());
        CacheUtils.saveStringValue(this, "InspectContent", et_inspect_content
                .getText().toString());
        CacheUtils.saveStringValue(this, "Environment", et_environment
                .getText().toString());
        CacheUtils.saveStringValue(this, "Solution", et_solution.getText()
                .toString());
        CacheUtils.saveStringValue(this, "Other", et_other.getText().toString());
    }

    /**
     * Reverses storeSecurity key for key; it is called only when the owner opens a day with no
     * record.
     */
    private void restureSecurity() {
        et_security.setText(CacheUtils.getStringValue(this, "Security"));
        et_inspect_content.setText(CacheUtils.getStringValue(this,
                "InspectContent"));
        et_environment.setText(CacheUtils.getStringValue(this, "Environment"));
        et_solution.setText(CacheUtils.getStringValue(this, "Solution"));
        et_other.setText(CacheUtils.getStringValue(this, "Other"));
    }
}
