/*
 * A LinearLayout that shows one project's activity for a chosen day in three lists (construction,
 * security, other), filled from a cloud endpoint. The host sets the project id, project name and
 * date, then calls queryDynamic. queryDailyDynamic sends the project id and date, parses the reply
 * with Gson, and refills the three shared lists in place before notifying their adapters. The date
 * picker and the previous/next arrows change mDate and query again. Tapping a row opens a detail
 * activity, passing the current project, date and mCanModify as extras, so the host context must
 * be a FragmentActivity for the picker and an Activity for alerts.
 */
package builder.ui.daily;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import builder.bean.daily.DailyDynamic;
import builder.ui.other.InspectionActivity;
import builder.ui.other.MaterialActivity;
import builder.ui.other.MeetingActivity;
import builder.ui.other.ReceiptActivity;
import builder.ui.other.SampleActivity;
import builder.ui.other.SiteActivity;
import builder.ui.other.SpotCheckActivity;
import builder.ui.other.SuperiorInspectionActivity;
import builder.ui.other.TrainingActivity;
import builder.ui.other.WorkAcceptanceActivity;
import builder.utils.DateUtils;
import builder.utils.ImageLoadOptions;
import builder.view.ScrollListView;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.listener.CloudCodeListener;

import com.lorrabex.BuildCloudFunc;
import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.devspark.appmsg.AppMsg;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import mehdi.sakout.dynamicbox.DynamicBox;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the date label and both arrows, and as the date picker's
 * callback, so all date changes go through this class's state.
 */
public class DailyDynamicLayout extends LinearLayout implements DatePickerDialog.OnDateSetListener, View.OnClickListener {


    private TextView tv_date;
    private TextView tv_construction;
    private TextView tv_security;
    private TextView tv_other;
    private ImageView iv_prev_day;
    private ImageView iv_next_day;

    private View view1;
    private View view3;
    private View view4;

    private ScrollListView lv_contruction;
    private ScrollListView lv_security;
    private ScrollListView lv_other;

    private RelativeLayout rl_date;

    /**
     * Day string in GlobalVar.YMD_FORMAT form; the arrows step it, and equals() against
     * DateUtils.getDateOfToday() decides whether the next arrow is shown, so it must be set
     * through setDate before any arrow tap or query.
     */
    private String mDate;
    private String mProjectId;
    private String mProjectName;

    private DynamicAdapter mContructionAdapter;
    private DynamicAdapter mSecurityAdapter;
    private DynamicShortAdapter mOtherAdapter;

    /**
     * Each list is created once in initView and handed to its adapter; queries clear and refill
     * these same instances rather than reassigning them, so the adapters keep seeing the current
     * data.
     */
    private ArrayList<DailyDynamic> mDy1;
    private ArrayList<DailyDynamic> mDy3;
    private ArrayList<DailyDynamic> mDy4;

    /**
     * Forwarded unchanged as the "CanModify" extra to every detail activity opened from a row;
     * false unless setCanModify says otherwise.
     */
    private boolean mCanModify = false;


    /**
     * Wraps the R.id.main view and switches it between loading, the empty custom view, the error
     * layout and the normal content.
     */
    private DynamicBox box;
    /**
     * Kept for inflating rows, building intents and the casts to FragmentActivity and Activity.
     */
    private Context context;

    public DailyDynamicLayout(Context context, AttributeSet attrs) {
        super(context, attrs);


        this.context = context;

        // In the layout editor preview nothing is inflated and box stays null, so only rendering
        // of the bare LinearLayout happens there.
        if (!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with this as the root attaches the layout's children to this view, which
            // is what lets initView find them with findViewById.
            inflater.inflate(R.layout.layout_daily_dynamic, this);
            initView();


            box = new DynamicBox(context, findViewById(R.id.main));
            // Inflated without a parent and registered under a key; queryDailyDynamic shows it by
            // the same key when all three lists come back empty, so the two strings must match.
            View emptyCollectionView = inflater.inflate(R.layout.view_empty, null);

            // Your custom view for setCustomView
            box.addCustomView(emptyCollectionView, "music_not_found");
            // Set loading message
            box.setLoadingMessage(getResources().getString(R.string.dynaimic_box_loading_message));
        }
    }

    /**
     * The arrows move mDate one day back or forward through DateUtils, update the label and query
     * the new day; after each step the next arrow is hidden when the new date equals today, so
     * stepping forward can never go past today.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_date://弹出选择日期对话框

                selectDate();

                break;
            case R.id.iv_prev_day:

                mDate = DateUtils.getSpecifiedDayBefore(mDate);
                tv_date.setText(mDate);
                queryDailyDynamic();

                if (mDate.equals(DateUtils.getDateOfToday())) {
                    iv_next_day.setVisibility(View.GONE);
                } else {
                    iv_next_day.setVisibility(View.VISIBLE);

                }
                break;
            case R.id.iv_next_day:

                mDate = DateUtils.getSpecifiedDayAfter(mDate);
                tv_date.setText(mDate);

                // Landing on today hides the next arrow; any earlier day shows it again.
                if (mDate.equals(DateUtils.getDateOfToday())) {
                    iv_next_day.setVisibility(View.GONE);
                } else {
                    iv_next_day.setVisibility(View.VISIBLE);

                }

                queryDailyDynamic();

                break;
            default:
                break;
        }
    }


    /**
     * Opens the picker preset to today's calendar date rather than mDate, limited to years 1985 to
     * 2028 and staying open after a day is tapped. It is shown through the support fragment
     * manager, so the cast fails with a ClassCastException if the context is not a
     * FragmentActivity.
     */
    private void selectDate() {
        // Get current year, month and day.
        Calendar calendar = Calendar.getInstance();
        // Create DatePickerDialog and set a OnDateSetListener.
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), false);
        datePickerDialog.setVibrate(true);
        datePickerDialog.setYearRange(1985, 2028);
        datePickerDialog.setCloseOnSingleTapDay(false);

        datePickerDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "");
    }

    /**
     * Calendar months are zero-based, so month 0 becomes "1" in the string that is parsed. Parsing
     * and then formatting again gives the string exactly the YMD_FORMAT form, which the equals()
     * and compareDate checks against today's date rely on. A parse failure returns without
     * changing anything.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        Date dt = null;
        try {
            dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }
        String selectDate = GlobalVar.YMD_FORMAT.format(dt);

        // A day after today is rejected with an alert ("this date cannot be selected") and mDate,
        // the label and the lists stay as they were.
        if (DateUtils.compareDate(selectDate, DateUtils.getDateOfToday()) > 0) {
            showAlertMessage("该日期不可选择");
        } else {
            mDate = selectDate;
            tv_date.setText(selectDate);
            queryDailyDynamic();
            iv_next_day.setVisibility(mDate.equals(DateUtils.getDateOfToday()) ? View.GONE : View.VISIBLE);

        }
    }

    /**
     * 设置日期
     *
     * @param date 日期
     */
    public void setDate(String date) {
        // Sets only the field and the label; it neither queries nor updates the next arrow, so the
        // caller must follow up with queryDynamic.
        mDate = date;
        tv_date.setText(mDate);
    }

    /**
     * 设置Id
     *
     * @param projectId 项目Id
     */
    public void setProjectId(String projectId) {
        // Read both when querying and when a row is tapped, so it must be set before queryDynamic.
        mProjectId = projectId;
    }

    /**
     * 设置项目名称
     *
     * @param projectName 项目名
     */
    public void setProjectName(String projectName) {
        // Only forwarded as the "ProjectName" extra when a construction or security row is tapped.
        mProjectName = projectName;
    }

    /**
     * 是否允许日期改变
     *
     * @param enabled 为true可以改变
     */
    public void enableDateChange(boolean enabled) {
        // One-way: passing false hides the date bar, and passing true later does not show it
        // again.
        if (!enabled) {
            rl_date.setVisibility(View.GONE);
        }
    }

    /**
     * 设置是否可以修改
     *
     * @param canModify 能否修改
     */
    public void setCanModify(boolean canModify) {
        // Read at tap time, so a later change affects rows tapped afterwards without requerying.
        mCanModify = canModify;
    }

    /**
     * 查询每日动态
     */
    public void queryDynamic() {
        // Public entry to the private query, for the host to call after setting the project id and
        // date.
        queryDailyDynamic();
    }


    /**
     * 初始化页面
     */
    private void initView() {
        // Must run after inflation; it wires the date controls to onClick and binds each section
        // list to an adapter over its own backing list.
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_construction = (TextView) findViewById(R.id.tv_construction);
        tv_security = (TextView) findViewById(R.id.tv_security);
        tv_other = (TextView) findViewById(R.id.tv_other);
        iv_prev_day = (ImageView) findViewById(R.id.iv_prev_day);
        iv_next_day = (ImageView) findViewById(R.id.iv_next_day);
        tv_other = (TextView) findViewById(R.id.tv_other);

        view1 = findViewById(R.id.view_1);
        view3 = findViewById(R.id.view_3);
        view4 = findViewById(R.id.view_4);


        lv_contruction = (ScrollListView) findViewById(R.id.lv_construction);

        lv_security = (ScrollListView) findViewById(R.id.lv_security);

        lv_other = (ScrollListView) findViewById(R.id.lv_other);

        rl_date = (RelativeLayout) findViewById(R.id.rl_date);

        tv_date.setOnClickListener(this);
        iv_prev_day.setOnClickListener(this);

        iv_next_day.setOnClickListener(this);

        mDy1 = new ArrayList<>();
        // The type argument (1 for construction, 3 for security) chooses which detail activity a
        // tapped row opens.
        mContructionAdapter = new DynamicAdapter(context, mDy1, 1);
        lv_contruction.setAdapter(mContructionAdapter);

        mDy3 = new ArrayList<>();
        mSecurityAdapter = new DynamicAdapter(context, mDy3, 3);
        lv_security.setAdapter(mSecurityAdapter);

        mDy4 = new ArrayList<>();
        // The "other" section uses the short row layout with no avatar; its row text and target
        // screen come from each item's type code.
        mOtherAdapter = new DynamicShortAdapter(context, mDy4);
        lv_other.setAdapter(mOtherAdapter);


    }


    /**
     * Inner, non-static adapter, so its click handler reads the outer mProjectId, mDate and
     * mCanModify at tap time rather than when the row was bound. initView only passes types 1 and
     * 3, the two that map to an activity.
     */
    class DynamicAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ArrayList<DailyDynamic> dynamics;
        private int mType;

        public DynamicAdapter(Context context, ArrayList<DailyDynamic> dynamics, int type) {
            this.mInflater = LayoutInflater.from(context);
            this.dynamics = dynamics;
            mType = type;
        }

        @Override
        public int getCount() {
            return dynamics.size();
        }

        @Override
        public Object getItem(int position) {
            return dynamics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Rows are inflated only when no recycled view is offered; the holder stored in the
            // tag saves repeated view lookups on rebinds.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_daily_dynamic_1, parent, false);
                holder = new ViewHolder();
                holder.iv_avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
                holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final DailyDynamic dynamic = dynamics.get(position);

            holder.tv_content.setText(dynamic.text);
            // String concatenation turns a null user into the text "null" instead of passing null
            // to setText.
            holder.tv_remark.setText("" + dynamic.user);
            // The avatar URL is AVATAR_PREFFIX followed by the item's avatar value; the same
            // string is sent as the "Avatar" extra on tap.
            ImageLoader.getInstance().displayImage(BuildConstants.AVATAR_PREFFIX + dynamic.avatar, holder.iv_avatar, ImageLoadOptions.getOptions());

            // The listener is set again on every bind, so a recycled row always opens the item it
            // currently shows, captured through the final local.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = null;

                    if (mType == 1) {
                        intent = new Intent(context, ConstructionActivity.class);
                    } else if (mType == 3) {
                        intent = new Intent(context, SecurityActivity.class);
                    }

                    // Passes the row's user identity together with the layout's current project,
                    // date and edit permission.
                    intent.putExtra("UserId", dynamic.uid);
                    intent.putExtra("User", dynamic.user);
                    intent.putExtra("Avatar", BuildConstants.AVATAR_PREFFIX + dynamic.avatar);
                    intent.putExtra("ProjectId", mProjectId);
                    intent.putExtra("ProjectName", mProjectName);
                    intent.putExtra("Date", mDate);
                    intent.putExtra("CanModify", mCanModify);

                    context.startActivity(intent);
                }
            });
            return convertView;
        }
    }

    /**
     * Adapter for the "other" section: rows show a generated label and the user, and a tap
     * delegates to showDailyOtherDetail.
     */
    class DynamicShortAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ArrayList<DailyDynamic> dynamics;

        public DynamicShortAdapter(Context context, ArrayList<DailyDynamic> dynamics) {
            this.mInflater = LayoutInflater.from(context);
            this.dynamics = dynamics;
        }

        @Override
        public int getCount() {
            return dynamics.size();
        }

        @Override
        public Object getItem(int position) {
            return dynamics.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder2 holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_daily_dynamic_2, parent, false);
                holder = new ViewHolder2();
                holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
                holder.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder2) convertView.getTag();
            }

            final DailyDynamic dynamic = dynamics.get(position);

            // The label comes from the item's type code, not from its text field.
            holder.tv_content.setText(getOtherWorkDynamic(dynamic.type));
            holder.tv_remark.setText(dynamic.user);

            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDailyOtherDetail(dynamic);
                }
            });
            return convertView;
        }
    }


    /**
     * Needs an Activity context for the cast; the message slides in from the left at the bottom of
     * the screen.
     */
    private void showAlertMessage(String text) {
        AppMsg.makeText((Activity) context, text, AppMsg.STYLE_ALERT).setAnimation(android.R.anim.slide_in_left, android.R.anim.slide_out_right).setLayoutGravity(Gravity.BOTTOM).show();
    }


    /**
     * Holds the looked-up views of one item_daily_dynamic_1 row between rebinds.
     */
    static class ViewHolder {
        CircleImageView iv_avatar;
        TextView tv_content;
        TextView tv_remark;
    }

    /**
     * Same as ViewHolder for item_daily_dynamic_2 rows, which have no avatar.
     */
    static class ViewHolder2 {
        TextView tv_content;
        TextView tv_remark;
    }

    /**
     * Gson target for the endpoint reply; field names must match the JSON keys, with dy1, dy3 and
     * dy4 feeding the construction, security and other lists.
     */
    class DailyDynamicCollection {
        ArrayList<DailyDynamic> dy1;
        ArrayList<DailyDynamic> dy2;
        ArrayList<DailyDynamic> dy3;
        ArrayList<DailyDynamic> dy4;
    }


    /**
     * Builds the prefix "添加了" ("added") followed by the label for type codes 1 to 10; any other
     * code yields the prefix alone. The codes must stay in step with showDailyOtherDetail.
     */
    private String getOtherWorkDynamic(int type) {
        StringBuilder builder = new StringBuilder();
        builder.append("添加了");

        switch (type) {
            case 1:
                builder.append("资料签署");
                break;
            case 2:
                builder.append("会议");
                break;
            case 3:
                builder.append("培训");
                break;
            case 4:
                builder.append("上级检查");
                break;
            case 5:
                builder.append("工程验收");
                break;
            case 6:
                builder.append("旁站记录");
                break;
            case 7:
                builder.append("材料进场");
                break;
            case 8:
                builder.append("巡视检查");
                break;
            case 9:
                builder.append("收文记录");
                break;
            case 10:
                builder.append("抽检记录");
                break;
        }

        return builder.toString();
    }


    /**
     * 跳转到详情
     *
     * @param dynamic 动态
     */

    private void showDailyOtherDetail(DailyDynamic dynamic) {
        // Uses the same type codes 1 to 10 as getOtherWorkDynamic to pick the detail activity; any
        // other code returns without navigating. Only the item id and the edit flag are passed.
        Intent intent = null;
        switch (dynamic.type) {
            case 1:
                intent = new Intent(context, MaterialActivity.class);
                break;
            case 2:
                intent = new Intent(context, MeetingActivity.class);
                break;
            case 3:
                intent = new Intent(context, TrainingActivity.class);
                break;
            case 4:
                intent = new Intent(context, SuperiorInspectionActivity.class);
                break;
            case 5:
                intent = new Intent(context, WorkAcceptanceActivity.class);
                break;
            case 6:
                intent = new Intent(context, SiteActivity.class);
                break;
            case 7:
                intent = new Intent(context, SampleActivity.class);
                break;
            case 8:
                intent = new Intent(context, InspectionActivity.class);
                break;
            case 9:
                intent = new Intent(context, ReceiptActivity.class);
                break;
            case 10:
                intent = new Intent(context, SpotCheckActivity.class);
                break;
            default:
                return;
        }

        intent.putExtra("ID", dynamic.id);
        intent.putExtra("CanModify", mCanModify);
        context.startActivity(intent);
    }

    /**
     * 查询每日动态
     */
    private void queryDailyDynamic() {

        // The loading view stays up until the callback replaces it with the content, the empty
        // view or the error layout.
        box.showLoadingLayout();

        AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
        // The keys "projectId" and "date" are the parameter names the cloud function reads.
        JSONObject params = new JSONObject();
        GlobalVar.LOGGER.debug(mProjectId);
        try {
            params.put("projectId", mProjectId);
            params.put("date", mDate);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        ace.callEndpoint(context, BuildCloudFunc.FUNC_QUERY_DAILY_DYNAMIC, params, new CloudCodeListener() {

            @Override
            public void onSuccess(Object object) {

                if (object != null) {


                    GlobalVar.LOGGER.debug(GlobalVar.GSON.toJson(object));

                    DailyDynamicCollection collection;
                    try {
                        // The reply object is turned back into its string form and parsed; if
                        // parsing fails, the method returns without touching the lists.
                        collection = GlobalVar.GSON.fromJson(object.toString(), DailyDynamicCollection.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }


                    //施工
                    mDy1.clear();
                    // Copies into the existing list so the adapter's reference stays valid; the
                    // section header and its divider are hidden when the section is empty.
                    int length = collection.dy1.size();
                    for (int i = 0; i < length; i++) {
                        mDy1.add(collection.dy1.get(i));
                    }
                    mContructionAdapter.notifyDataSetChanged();
                    if (length == 0) {
                        tv_construction.setVisibility(View.GONE);
                        view1.setVisibility(View.GONE);
                    } else {
                        tv_construction.setVisibility(View.VISIBLE);
                        view1.setVisibility(View.VISIBLE);
                    }


                    //安全
                    mDy3.clear();
                    // Same refill and header toggle for the security section.
                    int length3 = collection.dy3.size();
                    for (int i = 0; i < length3; i++) {
                        mDy3.add(collection.dy3.get(i));
                    }
                    mSecurityAdapter.notifyDataSetChanged();
                    if (length3 == 0) {
                        tv_security.setVisibility(View.GONE);
                        view3.setVisibility(View.GONE);
                    } else {
                        tv_security.setVisibility(View.VISIBLE);
                        view3.setVisibility(View.VISIBLE);
                    }

                    //其他
                    mDy4.clear();
                    // Same refill and header toggle for the other section.
                    int length4 = collection.dy4.size();
                    for (int i = 0; i < length4; i++) {
                        mDy4.add(collection.dy4.get(i));
                    }
                    mOtherAdapter.notifyDataSetChanged();
                    if (length4 == 0) {
                        tv_other.setVisibility(View.GONE);
                        view4.setVisibility(View.GONE);
                    } else {
                        tv_other.setVisibility(View.VISIBLE);
                        view4.setVisibility(View.VISIBLE);
                    }


                    // For example, lengths 0, 0 and 3 show the content with only the other section
                    // visible, while 0, 0 and 0 show the registered empty view instead.
                    if (length == 0 && length3 == 0 && length4 == 0) {
                        box.showCustomView("music_not_found");
                    } else {
                        box.hideAll();
                    }


                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // On failure only the error layout is shown; the lists keep whatever the previous
                // successful query put in them.
                box.showExceptionLayout();
            }
        });
    }


}
