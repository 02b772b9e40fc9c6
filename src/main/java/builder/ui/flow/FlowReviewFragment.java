/*
 * Shows the signed-in user's node records still at status 0, newest first, in a paged
 * pull-to-refresh list, with a link to the completed list screen. onCreateView builds the view
 * once and keeps it across calls, sets up a loading and error overlay, registers a broadcast
 * receiver and runs the first query. queryFlowList is the one loader behind the first load, the
 * overlay retry, pull-to-refresh, load-more and the broadcast. It moves mCurPageIndex before the
 * request, and its callbacks either fill mFlowList or undo that move. The overlay is used only
 * until the first successful load.
 */
package builder.ui.flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import builder.bean.flow.NodeRunRec;
import builder.control.xlist.XListView;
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

public class FlowReviewFragment extends Fragment implements
		XListView.IXListViewListener, View.OnClickListener {
	private ArrayList<NodeRunRec> mFlowList = new ArrayList<NodeRunRec>();
	private View view;
	private NodeRunRecAdapter mAdapter;
	private XListView lv_flow_review;
	private RelativeLayout rl_complete;
	private FlowUpdateReceiver mReceiver;
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	/**
	 * True until the first successful response. While it is true, each query shows the overlay's
	 * loading layout and each failure its error layout.
	 */
	private boolean mIsFirstLaunch = true;
	private DynamicBox box;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The view, adapter and receiver are created only when no view is cached, so the receiver
		// is registered and the first query runs once per fragment instance.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_flow_review, null);
			rl_complete = (RelativeLayout) view.findViewById(R.id.rl_complete);
			lv_flow_review = (XListView) view.findViewById(R.id.lv_flow_review);

			lv_flow_review.setPullLoadEnable(true);
			lv_flow_review.setXListViewListener(this);
			lv_flow_review.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(
					(new Date()).getTime())));

			box = new DynamicBox(getActivity(),
					view.findViewById(R.id.rl_flow_1));
			box.setLoadingMessage(getResources().getString(
					R.string.dynaimic_box_loading_message));
			box.setOtherExceptionTitle(getResources().getString(
					R.string.dynaimic_box_exception_title));
			box.setOtherExceptionMessage(getResources().getString(
					R.string.dynaimic_box_exception_message));
			// Tapping the overlay retries the load as a refresh from page 1.
			box.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					queryFlowList(false);
				}
			});

			rl_complete.setOnClickListener(this);

			mAdapter = new NodeRunRecAdapter(getActivity(), mFlowList);
			lv_flow_review.setAdapter(mAdapter);

			mReceiver = new FlowUpdateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BuildConstants.ACTION_FLOW_LIST_UPDATE);
			getActivity().registerReceiver(mReceiver, intentFilter);

			queryFlowList(false);
		}

		// The cached view may still be attached to an earlier container, and a view with a parent
		// cannot be added again, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Pairs with the registration in onCreateView. unregisterReceiver throws
			// IllegalArgumentException for a receiver that is not registered, and that is caught
			// here.
			getActivity().unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_complete:
			showCompleteFlows();
			break;
		}
	}

	@Override
	public void onRefresh() {
		queryFlowList(false);
	}

	@Override
	public void onLoadMore() {
		queryFlowList(true);
	}

	private void stopLoad() {
		lv_flow_review.stopRefresh();
		lv_flow_review.stopLoadMore();
		lv_flow_review.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(
				(new Date()).getTime())));
	}

	/**
	 * Restores the page index moved before the request. Example: a failed load more from page 2 to
	 * 3 returns to 2, and a failed refresh returns to the page reached before it, whose rows are
	 * still shown.
	 */
	private void loadFailed(boolean loadMore) {
		if (loadMore) {
			mCurPageIndex--;
		} else {
			mCurPageIndex = mLastPageIndex;
		}
		stopLoad();
	}

	private void showCompleteFlows() {
		Intent intent = new Intent(getActivity(),
				FlowReviewCompleteActivity.class);
		startActivity(intent);
	}

	/**
	 * Paging works as in the completed list but with SMALLER_PAGE_SIZE. Example: index 2 with a
	 * page size of 5 skips 5 rows.
	 */
	private void queryFlowList(final boolean loadMore) {
		if (mIsFirstLaunch) {
			box.showLoadingLayout();
		}
		if (loadMore) {
			mCurPageIndex++;
		} else {
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}
		BmobQuery<NodeRunRec> query = new BmobQuery<NodeRunRec>();
		query.addWhereEqualTo("reviewer", BmobUser.getCurrentUser(getActivity()));
		// Selects status 0 only, while the completed screen selects every nonzero status, so each
		// record appears on one of the two screens.
		query.addWhereEqualTo("status", 0);
		query.order("-createdAt");
		// Includes the whole starter record, because the adapter needs both its username and its
		// avatar.
		query.include("startor,flow,node,flowRunRec.remark");
		query.setLimit(BuildConstants.SMALLER_PAGE_SIZE);
		query.setSkip((mCurPageIndex - 1) * BuildConstants.SMALLER_PAGE_SIZE);
		query.findObjects(getActivity(), new FindListener<NodeRunRec>() {
			@Override
			public void onError(int arg0, String arg1) {
				// The page index is rolled back first. The error layout appears only before the
				// first success; later failures leave the current rows on screen.
				loadFailed(loadMore);
				if (mIsFirstLaunch) {
					box.showExceptionLayout();
				}
			}

			@Override
			public void onSuccess(List<NodeRunRec> objects) {
				if (!loadMore) {
					mFlowList.clear();
				}
				// Every record of the page is appended as is, without the per-page run-record
				// deduplication of the completed screen.
				mFlowList.addAll(objects);
				mAdapter.notifyDataSetChanged();
				stopLoad();
				// After the first success the overlay is hidden, and this class never shows it
				// again.
				if (mIsFirstLaunch) {
					mIsFirstLaunch = false;
					box.hideAll();
				}
			}
		});
	}

	/**
	 * Any broadcast with the flow-list-update action reloads the list from page 1.
	 */
	class FlowUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 重新从服务器获取
			onRefresh();
		}

	}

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
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_flow_review,
						parent, false);
				holder = new ViewHolder();
				holder.iv_avatar = (CircleImageView) convertView
						.findViewById(R.id.iv_avatar);
				holder.tv_flow_name = (TextView) convertView
						.findViewById(R.id.tv_flow_name);
				holder.tv_remark = (TextView) convertView
						.findViewById(R.id.tv_remark);
				holder.tv_time = (TextView) convertView
						.findViewById(R.id.tv_time);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final NodeRunRec nodeRec = mRecList.get(position);
			holder.tv_flow_name.setText(nodeRec.flow.name);
			holder.tv_remark.setText(""
					+ nodeRec.startor.getUsername() + ":"
					+ nodeRec.flowRunRec.remark);
			// The starter's avatar is loaded into the reused image view with the shared display
			// options.
			ImageLoader.getInstance().displayImage(nodeRec.startor.getAvatar(),
					holder.iv_avatar, ImageLoadOptions.getOptions());

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = null;
					// flow.type picks the same detail screens as the completed list for types 1 to
					// 5; any other type leaves the intent null, and the tap does nothing.
					if (nodeRec.flow.type == 1) {
						intent = new Intent(getActivity(),
								BusinessTripDetailActivity.class);
					} else if (nodeRec.flow.type == 2) {
						intent = new Intent(getActivity(),
								StampDetailActivity.class);
					} else if (nodeRec.flow.type == 3) {
						intent = new Intent(getActivity(),
								BidDetailActivity.class);
					} else if (nodeRec.flow.type == 4) {
						intent = new Intent(getActivity(),
								EventPredictDetailActivity.class);
					} else if (nodeRec.flow.type == 5) {
						intent = new Intent(getActivity(),
								LeaveDetailActivity.class);
					}

					if (intent != null) {
						Bundle bundle = new Bundle();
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
		CircleImageView iv_avatar;
		TextView tv_flow_name, tv_remark, tv_time;
	}
}
