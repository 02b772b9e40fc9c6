/*
 * Lists the signed-in user's node records whose status is nonzero, newest first, one page at a
 * time, and opens a detail screen for a tapped row. onCreate builds the list and runs the first
 * query, and the list's pull-to-refresh and load-more callbacks run that same query with loadMore
 * false or true. queryAllFlow moves mCurPageIndex before sending the request. Its callback then
 * either adds rows to mFlowList, which the adapter reads directly, or calls handleLoadFail to undo
 * that move. Each path ends in stopLoad so the list's indicators close.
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

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class FlowReviewCompleteActivity extends BaseActivity implements
		XListView.IXListViewListener {
	/**
	 * The adapter holds this same list object, so changing it and calling notifyDataSetChanged is
	 * enough to redraw.
	 */
	private ArrayList<NodeRunRec> mFlowList = new ArrayList<NodeRunRec>();
	private NodeRunRecAdapter mAdapter;
	/**
	 * One-based number of the last page requested; the query's skip count is derived from it.
	 */
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	private XListView lv_flow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow_review_complete);

		initView();
		queryAllFlow(false);
	}

	@Override
	public void onRefresh() {
		queryAllFlow(false);
	}

	@Override
	public void onLoadMore() {
		queryAllFlow(true);
	}

	/**
	 * Ends both the refresh and load-more indicators whichever was running, and stamps the current
	 * time as the last refresh time.
	 */
	private void stopLoad() {
		lv_flow.stopRefresh();
		lv_flow.stopLoadMore();
		lv_flow.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(
				(new Date()).getTime())));
	}

	/**
	 * Undoes the page move made before the request. Example: on page 2, load more moves to 3; if
	 * that fails the index returns to 2, so the next load more asks for page 3 again.
	 */
	private void handleLoadFail(boolean loadMore) {
		if (loadMore) {
			mCurPageIndex--;
		} else {
			mCurPageIndex = mLastPageIndex;
		}
		stopLoad();
	}

	private void initView() {
		setTitleWithoutDoneButton("我审批的流程（已办结）");
		lv_flow = (XListView) findViewById(R.id.lv_flow);
		lv_flow.setPullLoadEnable(true);
		lv_flow.setXListViewListener(this);
		lv_flow.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(
				(new Date()).getTime())));
		mAdapter = new NodeRunRecAdapter(this, mFlowList);
		lv_flow.setAdapter(mAdapter);
	}

	/**
	 * Load more advances one page, while a refresh remembers the current page and restarts at 1.
	 * Example: index 3 with a page size of 10 skips 20 rows and fetches rows 21 to 30.
	 */
	private void queryAllFlow(final boolean loadMore) {
		if (loadMore) {
			mCurPageIndex++;
		} else {
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}
		BmobQuery<NodeRunRec> query = new BmobQuery<NodeRunRec>();
		query.addWhereEqualTo("reviewer", BmobUser.getCurrentUser(this));
		query.addWhereNotEqualTo("status", 0);
		query.order("-createdAt");
		// Fetches the linked records in the same request, because the adapter reads flow name and
		// type, starter username, and run record id, remark and status.
		query.include("startor.username,flow,node,flowRunRec.remark");
		query.setLimit(BuildConstants.NORMAL_PAGE_SIZE);
		query.setSkip((mCurPageIndex - 1) * BuildConstants.NORMAL_PAGE_SIZE);
		query.findObjects(this, new FindListener<NodeRunRec>() {
			@Override
			public void onError(int arg0, String arg1) {
				handleLoadFail(loadMore);
			}

			@Override
			public void onSuccess(List<NodeRunRec> objects) {
				// A refresh replaces the list; load more appends to it.
				if (!loadMore) {
					mFlowList.clear();
				}
				// The set is new for each response, so it only drops records that share a
				// flowRunRec id within this page, keeping the first (newest) of each. Example:
				// three records where two share a run record give two rows.
				HashSet<String> hash = new HashSet<String>();
				// 去掉重复的流程
				for (int i = 0; i < objects.size(); i++) {
					if (!hash.contains(objects.get(i).flowRunRec.getObjectId())) {
						hash.add(objects.get(i).flowRunRec.getObjectId());
						mFlowList.add(objects.get(i));
					}
				}
				mAdapter.notifyDataSetChanged();
				// An empty page adds nothing and only shows a no-more-results toast.
				if (objects.size() == 0) {
					ShowToast("没有更多结果了");
				}
				stopLoad();
			}
		});
	}

	/**
	 * Reads the activity's list by reference; each row's position also serves as its id.
	 */
	public class NodeRunRecAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<NodeRunRec> mRecList;

		public NodeRunRecAdapter(Context context,
				ArrayList<NodeRunRec> recList) {
			this.mInflater = LayoutInflater.from(context);
			mRecList = recList;
		}

		@Override
		public int getCount() {
			return mRecList.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row view is inflated and its child views looked up once, then cached in the tag
			// for reuse.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_flow_handled,
						parent, false);
				holder = new ViewHolder();
				holder.tv_flow_name = (TextView) convertView
						.findViewById(R.id.tv_flow_name);
				holder.tv_remark = (TextView) convertView
						.findViewById(R.id.tv_remark);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.tv_status = (TextView) convertView
						.findViewById(R.id.tv_status);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final NodeRunRec nodeRec = mRecList.get(position);
			holder.tv_flow_name.setText(nodeRec.flow.name);
			holder.tv_remark.setText(""
					+ nodeRec.startor.getUsername() + ":"
					+ nodeRec.flowRunRec.remark);

			// The badge follows the run record's status: 1, 2 and 0 each set their own label and
			// color resource, and any other value sets nothing, so the recycled row keeps its
			// previous badge.
			if (nodeRec.flowRunRec.status == 1) {
				holder.tv_status.setText("已通过");
				holder.tv_status.setTextColor(getResources().getColor(
						R.color.flow_pass));
			} else if (nodeRec.flowRunRec.status == 2) {
				holder.tv_status.setText("已驳回");
				holder.tv_status.setTextColor(getResources().getColor(
						R.color.flow_sendback));
			} else if (nodeRec.flowRunRec.status == 0) {
				holder.tv_status.setText("审核中");
				holder.tv_status.setTextColor(getResources().getColor(
						R.color.flow_peding));
			}

			// The listener is set again on each bind so that it captures the record now shown in
			// this recycled row.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = null;
					// flow.type picks the detail screen for types 1 to 5; any other type builds no
					// intent, and the tap does nothing.
					if (nodeRec.flow.type == 1) {
						intent = new Intent(FlowReviewCompleteActivity.this,
								BusinessTripDetailActivity.class);
					} else if (nodeRec.flow.type == 2) {
						intent = new Intent(FlowReviewCompleteActivity.this,
								StampDetailActivity.class);
					}  else if (nodeRec.flow.type == 3) {
						intent = new Intent(FlowReviewCompleteActivity.this,
								BidDetailActivity.class);
					} else if (nodeRec.flow.type == 4) {
						intent = new Intent(FlowReviewCompleteActivity.this,
								EventPredictDetailActivity.class);
					} else if (nodeRec.flow.type == 5) {
						intent = new Intent(FlowReviewCompleteActivity.this,
								LeaveDetailActivity.class);
					}

					if (intent != null) {
						Bundle bundle = new Bundle();
						// The whole record goes to the detail screen as a Serializable extra under
						// the key "NodeRunRec".
						bundle.putSerializable("NodeRunRec", nodeRec);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});
			return convertView;
		}

	}

	static class ViewHolder {
		TextView tv_flow_name, tv_remark, tv_time, tv_status;
	}
}
