/*
 * Shows a project's work orders as a paged, pull-to-refresh list inside the hosting project detail
 * activity, fetched from the backend newest first. Every load goes through queryWorkOrderList: the
 * first load, a retry tap on the status box, pull-to-refresh, an update broadcast and load-more.
 * It shares mCurPageIndex and mLastPageIndex with handleLoadFail so the page counter matches the
 * rows on screen. Results collect in mOrders, which the inner adapter reads directly to build each
 * row, and tapping a row opens a detail screen chosen by the order's type. A status box can cover
 * the list with a loading, error or empty view, and a three-column drop-down menu sits above it.
 */
package builder.ui.order;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import buider.bean.project.Project;

import builder.bean.order.WorkOrder;
import builder.control.xlist.XListView;
import builder.control.xlist.XListView.IXListViewListener;
import builder.ui.project.ProjectDetailActivity;
import builder.utils.DateUtils;
import builder.utils.ImageLoadOptions;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.lorrabex.MyImageLoadingListener;
import com.mivolio.dropdownmenu.DropDownMenu;
import com.mivolio.dropdownmenu.OnMenuSelectedListener;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mehdi.sakout.dynamicbox.DynamicBox;

@SuppressLint("InflateParams")
public class WorkOrderFragment extends Fragment implements OnClickListener,
        IXListViewListener {

    /**
     * Root view built once and kept across onCreateView calls, so the list, adapter and loaded
     * rows survive when the fragment's view is rebuilt.
     */
    private View view;
    private XListView lv_order;
    private DynamicBox box;

    /**
     * One-based index of the page last requested; the query skip is derived from it.
     */
    private int mCurPageIndex = 1;
    /** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
    private int mLastPageIndex = 1;
    private WorkOrderAdapter mAdapter;
    private ArrayList<WorkOrder> mOrders = new ArrayList<>();
    private OrderUpdateReceiver mReceiver;
    /**
     * Stays true until the first successful load; while it is true the status box shows the
     * loading layout before each request and the exception layout on failure.
     */
    private boolean mIsFirstLaunch = true;
    private DropDownMenu mMenu;
    /**
     * Tag under which the empty-result view is added to the status box and later shown.
     */
    private final String RECORD_NOT_FOUND_TAG = "RecordNotFound";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only the first call inflates, registers the receiver and starts the first query, so
        // later calls don't register twice or reload.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_work_order, null);
            box = new DynamicBox(getActivity(), view.findViewById(R.id.main));
            box.setLoadingMessage(getResources().getString(
                    R.string.dynaimic_box_loading_message));
            box.setOtherExceptionTitle(getResources().getString(
                    R.string.dynaimic_box_exception_title));
            box.setOtherExceptionMessage(getResources().getString(
                    R.string.dynaimic_box_exception_message));

            View emptyCollectionView = inflater.inflate(
                    R.layout.view_record_not_found, null);
            box.addCustomView(emptyCollectionView, RECORD_NOT_FOUND_TAG);
            // A tap on the status box's views retries as a refresh from page one.
            box.setClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    queryWorkOrderList(false);
                }
            });

            initDropDownMenu();
            lv_order = (XListView) view.findViewById(R.id.lv_order);
            lv_order.setPullLoadEnable(true);
            lv_order.setXListViewListener(this);
            lv_order.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(
                    new Date().getTime())));
            mAdapter = new WorkOrderAdapter(getActivity());
            lv_order.setAdapter(mAdapter);

            mReceiver = new OrderUpdateReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BuildConstants.ACTION_ORDER_LIST_UPDATE);
            // Registered on the activity rather than the fragment; onDestroy unregisters it from
            // the same activity.
            getActivity().registerReceiver(mReceiver, intentFilter);
            queryWorkOrderList(false);
        }
        // 缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    /**
     * Any broadcast with the order-list update action reloads the list from page one.
     */
    class OrderUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets onDestroy finish.
        try {
            getActivity().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRefresh() {
        queryWorkOrderList(false);
    }

    @Override
    public void onLoadMore() {
        queryWorkOrderList(true);
    }

    /**
     * Stops both the refresh and the load-more indicators whatever kind of request ran, and stamps
     * the header with the current time.
     */
    private void stopLoad() {
        lv_order.stopRefresh();

        lv_order.stopLoadMore();
        lv_order.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(
                new Date().getTime())));
    }
    
    /**
     * Example: showing pages 1 to 3, a failed load-more had moved the index to 4 and returns it to
     * 3; a failed refresh had set it to 1 and returns it to 3, so the next load-more asks for page
     * 4, matching the rows still shown.
     */
    private void handleLoadFail(boolean loadMore) {
        if (loadMore) {
            // queryWorkOrderList has already moved to the next page before sending the request.
            // Rolling the index back here makes the next load-more retry the same page instead of
            // skipping it. A failed refresh goes back to the page reached before it.
            mCurPageIndex--;
            stopLoad();
        } else {
            mCurPageIndex = mLastPageIndex;
            stopLoad();
        }
    }
    
    /**
     * Each array becomes one menu column, in this order, so there are three columns.
     */
    final String[] commandItems = new String[] { "全部指令", "安全监理", "质量监理",
            "联系函" };
    final String[] statusItems = new String[] { "全部状态", "未审核", "已审核" };
    final String[] timeItems = new String[] { "最近一周", "最近一月", "最近三月" };
    private void initDropDownMenu() {
        mMenu = (DropDownMenu) view.findViewById(R.id.menu);
        // Must match the number of arrays passed to setMenuItems below.
        mMenu.setMenuCount(3);
        mMenu.setShowCount(6);
        mMenu.setShowCheck(true);
        mMenu.setMenuTitleTextSize(16);
        mMenu.setMenuTitleTextColor(Color.BLACK);
        mMenu.setMenuListTextSize(16);
        mMenu.setMenuListTextColor(Color.BLACK);
        mMenu.setCheckIcon(R.drawable.ico_make);
        mMenu.setUpArrow(R.drawable.arrow_up);
        mMenu.setDownArrow(R.drawable.arrow_down);

        List<String[]> items = new ArrayList<String[]>();
        items.add(commandItems);
        items.add(statusItems);
        items.add(timeItems);
        mMenu.setMenuItems(items);

        mMenu.setMenuSelectedListener(new OnMenuSelectedListener() {

            @Override
            public void onSelected(View listview, int RowIndex, int ColumnIndex) {
                Log.i("MainActivity", "select " + ColumnIndex + " column and "
                        + RowIndex + " row");
            }
        });
    }

    /**
     * Types 1 to 5 each open their own activity with the record id under "id"; only types 1 and 2
     * also pass the work order's object id as "WorkOrderId", and any other type does nothing.
     */
    private void showWorkOrderDetail(WorkOrder workOrder) {
        Intent intent;
        // type is an Integer that the switch unboxes, so a null type throws NullPointerException.
        switch (workOrder.type) {
        case 1:
            intent = new Intent(getActivity(), SafetyNoticeActivity.class);
            intent.putExtra("id", workOrder.recId);
            intent.putExtra("WorkOrderId", workOrder.getObjectId());
            startActivity(intent);
            break;
        case 2:
            intent = new Intent(getActivity(), QuanlityNoticeActivity.class);
            intent.putExtra("id", workOrder.recId);
            intent.putExtra("WorkOrderId", workOrder.getObjectId());
            startActivity(intent);
            break;
        case 3:
            intent = new Intent(getActivity(), ContactLetterActivity.class);
            intent.putExtra("id", workOrder.recId);
            startActivity(intent);
            break;
        case 4:
            intent = new Intent(getActivity(), SuspensionActivity.class);
            intent.putExtra("id", workOrder.recId);
            startActivity(intent);
            break;
        case 5:
            intent = new Intent(getActivity(), SupervisionReportActivity.class);
            intent.putExtra("id", workOrder.recId);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * Builds and sends one page query for the current project; loadMore chooses between appending
     * the next page and replacing the list with page one.
     */
    private void queryWorkOrderList(final boolean loadMore) {
        if (mIsFirstLaunch) {
            box.showLoadingLayout();
        }
        if (loadMore) {
            // Advanced before the request is sent; handleLoadFail steps it back if the request
            // fails.
            mCurPageIndex++;
        } else {
            // Keeps the current page so handleLoadFail can restore it if this refresh fails.
            mLastPageIndex = mCurPageIndex;
            mCurPageIndex = 1;
        }
        BmobQuery<WorkOrder> query = new BmobQuery<WorkOrder>();

        Project project = new Project();
        // Only a reference carrying the project's object id is needed to match the pointer column;
        // the host must be a ProjectDetailActivity or this cast throws ClassCastException.
        project.setObjectId(((ProjectDetailActivity) getActivity())
                .getProjectId());
        query.addWhereEqualTo("project", project);
        // Only these columns come back, and include fills in the related user with its avatar so
        // the adapter can read workOrder.user.getAvatar().
        query.addQueryKeys("user,date,type,content,recId,status");
        query.include("user.avatar");
        query.order("-createdAt");
        query.setLimit(BuildConstants.NORMAL_PAGE_SIZE);
        // With a page size of N, page 1 skips 0 rows and page 3 skips 2·N rows.
        query.setSkip((mCurPageIndex - 1) * BuildConstants.NORMAL_PAGE_SIZE);
        query.findObjects(getActivity(), new FindListener<WorkOrder>() {

            @Override
            public void onSuccess(List<WorkOrder> objects) {
                // A refresh replaces the rows while a load-more appends to them; clearing inside
                // the callback leaves the old rows visible until the new ones arrive.
                if (!loadMore) {
                    mOrders.clear();
                }
                mOrders.addAll(objects);
                mAdapter.notifyDataSetChanged();

                stopLoad();
                if (mIsFirstLaunch) {
                    mIsFirstLaunch = false;
                    box.hideAll();
                }

                // An empty result after a refresh shows the custom view added under
                // RECORD_NOT_FOUND_TAG in onCreateView; rows coming back hide it again.
                if (mOrders.size() == 0) {
                    box.showCustomView(RECORD_NOT_FOUND_TAG);
                } else {
                    box.hideAll();
                }
            }

            @Override
            public void onError(int code, String msg) {
                handleLoadFail(loadMore);
                // After the first success, failures only stop the indicators and leave the current
                // rows in place.
                if (mIsFirstLaunch) {
                    box.showExceptionLayout();
                }
            }
        });
    }

    /**
     * Reads the fragment's mOrders directly, so notifyDataSetChanged must follow any change to
     * that list.
     */
    public class WorkOrderAdapter extends BaseAdapter {

        private MyImageLoadingListener mImageLoadingListener = new MyImageLoadingListener();
        private LayoutInflater mInflater;

        public WorkOrderAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mOrders.size();
        }

        @Override
        public Object getItem(int position) {
            return mOrders.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, since rows have no numeric key of their own.
            return position;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows inflate the layout once and keep their child views in a ViewHolder tag;
            // recycled rows fetch that holder instead of looking the views up again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_work_order,
                        parent, false);
                holder = new ViewHolder();
                holder.tv_date = (TextView) convertView
                        .findViewById(R.id.tv_date);
                holder.tv_title = (TextView) convertView
                        .findViewById(R.id.tv_title);
                holder.tv_content = (TextView) convertView
                        .findViewById(R.id.tv_content);
                holder.tv_status = (TextView) convertView
                        .findViewById(R.id.tv_status);
                holder.iv_avatar = (CircleImageView) convertView
                        .findViewById(R.id.iv_avatar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final WorkOrder workOrder = mOrders.get(position);
            String title = "";
            // Any type outside 1 to 5 leaves the title empty.
            switch (workOrder.type) {
            case 1:
                title = "安全监理通知书";
                break;
            case 2:
                title = "质量监理通知书";
                break;
            case 3:
                title = "工作联系函";
                break;
            case 4:
                title = "停工令";
                break;
            case 5:
                title = "监理报告";
                break;
            default:
                break;
            }

            holder.tv_title.setText(title);
            // An empty or null content gets a placeholder; type 4 always shows a fixed prompt in
            // place of its content.
            if (TextUtils.isEmpty(workOrder.content)) {
                holder.tv_content.setText("无内容记录，可能是旧数据");
            } else {
                if (workOrder.type.intValue() == 4) {
                    holder.tv_content.setText("点击查看");
                } else {
                    holder.tv_content.setText(workOrder.content);
                }
            }
            holder.tv_date.setText(DateUtils.toChineseMdFormat(workOrder.date));
            // Status 0 counts as not reviewed and any other value as reviewed; a null status
            // throws when unboxed.
            if (workOrder.status.intValue() == 0) {
                holder.tv_status.setText("未审核");
                holder.tv_status.setTextColor(getResources().getColor(
                        R.color.order_status_0));
            } else {
                holder.tv_status.setText("已审核");
                holder.tv_status.setTextColor(getResources().getColor(
                        R.color.order_status_1));
            }

            // The image request is skipped only when the avatar view's tag already equals this
            // user's avatar URL; a null tag short-circuits before toString.
            if (holder.iv_avatar.getTag() == null
                    || !holder.iv_avatar.getTag().toString()
                            .equals(workOrder.user.getAvatar())) {
                ImageLoader.getInstance().displayImage(
                        workOrder.user.getAvatar(), holder.iv_avatar,
                        ImageLoadOptions.getOptions(), mImageLoadingListener);
            }

            // A fresh listener is set on each bind, so a recycled row opens the order it currently
            // shows.
            convertView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showWorkOrderDetail(workOrder);
                }
            });
            return convertView;
        }

    }

    /**
     * Holds a row's child views, stored as the row's tag so recycling skips findViewById.
     */
    static class ViewHolder {
        TextView tv_date;
        TextView tv_title;
        TextView tv_content;
        TextView tv_status;
        CircleImageView iv_avatar;
    }
}
