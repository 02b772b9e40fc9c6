/*
 * Lists the signed-in user's pending review records, newest first, in a pull-to-refresh list that
 * pages through the Bmob backend. Tapping a row opens a detail screen chosen by the record's flow
 * type. Refresh, load-more, the retry overlay and an OK result from a detail screen all go through
 * queryAllFlow. queryAllFlow moves the page counter before each request, and loadFailed rolls it
 * back if the request fails. mNodeRecList is filled by the query callback and read by the adapter.
 * mIsFirstLaunch decides whether the DynamicBox overlay shows its loading and error states.
 */
package builder.ui.flow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import builder.bean.flow.NodeRunRec;
import builder.control.xlist.XListView;
import builder.ui.base.BaseActivity;
import builder.utils.ImageLoadOptions;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mehdi.sakout.dynamicbox.DynamicBox;

public class FlowTodoActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView lv_flow;
    private NodeRunRecAdapter mAdapter;
    /**
     * One-based page last requested; page n skips (n - 1) page sizes of rows.
     */
    private int mCurPageIndex = 1;
    /** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
    private int mLastPageIndex = 1;
    private ArrayList<NodeRunRec> mNodeRecList = new ArrayList<NodeRunRec>();
    private DynamicBox box;
    /**
     * Stays true until the first successful load, so only the initial load covers the list with
     * the loading or error overlay; later failures just stop the list's spinners.
     */
    private boolean mIsFirstLaunch = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flow_todo);
        initView();
        init();
        // The first load goes through onRefresh, so initView and init must run before it to have
        // the list, overlay and adapter in place.
        onRefresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Detail screens are started with startActivityForResult; only an OK result reloads from
        // page one, so a cancelled detail leaves the list and its scroll position alone.
        if (resultCode == RESULT_OK) {
            onRefresh();
        }
    };

    @Override
    public void onRefresh() {
        queryAllFlow(false);
    }

    @Override
    public void onLoadMore() {
        queryAllFlow(true);
    }

    private void stopLoad() {
        lv_flow.stopRefresh();
        lv_flow.stopLoadMore();
        // Stamps the pull header with the time of this completion, whether the request succeeded
        // or failed.
        lv_flow.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
    }

    private void loadFailed(boolean loadMore) {
        if (loadMore) {
            // Undoes the increment made in queryAllFlow, e.g. a failed attempt at page 3 returns
            // the counter to 2 so the next load-more asks for page 3 again.
            --mCurPageIndex;
        } else {
            mCurPageIndex = mLastPageIndex;
        }
        stopLoad();
    }

    private void initView() {
        lv_flow = (XListView) findViewById(R.id.lv_flow);
        lv_flow.setPullLoadEnable(true);
        lv_flow.setXListViewListener(this);
        lv_flow.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
        box = new DynamicBox(this, findViewById(R.id.lv_flow));
        box.setLoadingMessage(getResources().getString(R.string.dynaimic_box_loading_message));
        box.setOtherExceptionTitle(getResources().getString(R.string.dynaimic_box_exception_title));
        box.setOtherExceptionMessage(getResources().getString(R.string.dynaimic_box_exception_message));
        box.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the error overlay retries as a refresh from page one.
                queryAllFlow(false);
            }
        });
    }

    private void init() {
        setTitleWithoutDoneButton("待办流程");
        mAdapter = new NodeRunRecAdapter(this);
        lv_flow.setAdapter(mAdapter);
    }

    private void queryAllFlow(boolean loadMore) {
        if (mIsFirstLaunch) {
            box.showLoadingLayout();
        }
        // The counter moves before the request so the skip below uses the new page; loadFailed
        // reverses it if the request fails.
        if (loadMore) {
            ++mCurPageIndex;
        } else {
            mLastPageIndex = mCurPageIndex;
            mCurPageIndex = 1;
        }

        BmobQuery<NodeRunRec> query = new BmobQuery<NodeRunRec>();
        // Only records whose reviewer is the signed-in user and whose status is 0 are listed.
        query.addWhereEqualTo("reviewer", BmobUser.getCurrentUser(this));
        query.addWhereEqualTo("status", 0);
        query.order("-createdAt");
        // Fetches the pointed-to startor, flow, node and flowRunRec remark with each record, since
        // getView reads them straight off each NodeRunRec.
        query.include("startor,flow,node,flowRunRec.remark");
        query.setLimit(BuildConstants.NORMAL_PAGE_SIZE);
        // With a page size of N, page 1 skips 0 rows and page 3 skips 2N.
        query.setSkip((mCurPageIndex - 1) * BuildConstants.NORMAL_PAGE_SIZE);
        query.findObjects(this, new FindListener<NodeRunRec>() {

            @Override
            public void onError(int arg0, String arg1) {
                loadFailed(loadMore);
                if (mIsFirstLaunch) {
                    box.showExceptionLayout();
                }
            }

            @Override
            public void onSuccess(List<NodeRunRec> objects) {
                if (!loadMore) {
                    // A refresh replaces the list with page one; a load-more appends its page to
                    // the rows already held.
                    mNodeRecList.clear();
                }

                mNodeRecList.addAll(objects);
                mAdapter.notifyDataSetChanged();
                stopLoad();

                if (mIsFirstLaunch) {
                    mIsFirstLaunch = false;
                    box.hideAll();
                }
            }
        });
    }

    public class NodeRunRecAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public NodeRunRecAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mNodeRecList.size();
        }

        @Override
        public Object getItem(int position) {
            return mNodeRecList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they shift whenever the list is refreshed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled: a row is inflated and its views cached in a ViewHolder tag once,
            // and later reuses read the holder back instead of searching the view tree again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_flow_review, parent, false);
                holder = new ViewHolder();
                holder.iv_avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
                holder.tv_flow_name = (TextView) convertView.findViewById(R.id.tv_flow_name);
                holder.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
                holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final NodeRunRec nodeRec = mNodeRecList.get(position);
            holder.tv_flow_name.setText(nodeRec.flow.name);
            holder.tv_remark.setText(nodeRec.startor.getUsername() + ":" + nodeRec.flowRunRec.remark);
            ImageLoader.getInstance().displayImage(nodeRec.startor.getAvatar(), holder.iv_avatar,
                    ImageLoadOptions.getOptions());

            // The listener is set on every bind so a recycled row opens the record it now shows,
            // not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    // Flow types 1 to 5 each map to their own detail screen; any other type leaves
                    // intent null and the tap does nothing.
                    if (nodeRec.flow.type == 1) {
                        intent = new Intent(FlowTodoActivity.this, BusinessTripDetailActivity.class);
                    } else if (nodeRec.flow.type == 2){
                        intent = new Intent(FlowTodoActivity.this, StampDetailActivity.class);
                    }else if (nodeRec.flow.type == 3) {
                        intent = new Intent(FlowTodoActivity.this, BidDetailActivity.class);
                    }else if (nodeRec.flow.type == 4) {
                        intent = new Intent(FlowTodoActivity.this, EventPredictDetailActivity.class);
                    }else if (nodeRec.flow.type == 5) {
                        intent = new Intent(FlowTodoActivity.this, LeaveDetailActivity.class);
                    }
                    if (intent != null) {
                        Bundle bundle = new Bundle();
                        // The whole record travels as a Serializable extra under the key
                        // NodeRunRec, and request code 0 brings the result back to
                        // onActivityResult.
                        bundle.putSerializable("NodeRunRec", nodeRec);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 0);
                    }
                }
            });
            return convertView;
        }

    }

    /**
     * Static, so holders keep no reference to the activity; its fields are the row's subviews,
     * looked up once per inflated row.
     */
    static class ViewHolder {
        CircleImageView iv_avatar;
        TextView tv_flow_name;
        TextView tv_remark;
        TextView tv_time;
    }

}
