/*
 * Lists, page by page, the flow run records whose cc field points to the signed-in user, newest
 * first, and opens a detail screen for a tapped row. queryFlowList serves both pull-to-refresh and
 * load-more: it moves the page counters, fills mFlowList, which the adapter reads directly, and
 * ends through stopLoad or handleLoadFail. The DynamicBox overlay covers the list only until the
 * first successful load. A tap runs queryNodeRunRec, which fetches that flow's node records and
 * hands the newest one to an activity chosen by the flow type.
 */
package builder.ui.flow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import builder.bean.flow.FlowRunRec;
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

/**
 * 抄送给当前用户的流程列表
 *
 */
public class FlowCopyFragment extends Fragment implements XListView.IXListViewListener {

	/**
	 * Backing list shared by reference with mAdapter; it is only cleared and appended in place, so
	 * the adapter always sees the current rows.
	 */
	private ArrayList<FlowRunRec> mFlowList = new ArrayList<FlowRunRec>();

	private XListView lv_flow;

	private FlowRunRecAdapter mAdapter;
	
	/**
	 * 当前页号
	 */
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	/**
	 * dynamic box
	 */
	private DynamicBox box;
	private View view;
	
	/**
	 * True until the first query succeeds; while true, loading and error states use the
	 * full-screen box, and afterwards only the list's own indicators react.
	 */
	private boolean mIsFirstLaunch = true;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		// The root view is kept across view recreations, so inflation, wiring and the first query
		// happen once per fragment instance.
		if(view == null){
			view = inflater.inflate(R.layout.fragment_flow_copy, container, false);
			
			lv_flow = (XListView) view.findViewById(R.id.lv_flow);
			// Enables the pull-up footer that calls onLoadMore.
			lv_flow.setPullLoadEnable(true);
			lv_flow.setXListViewListener(this);
			/**设置刷新时间 */
			lv_flow.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
			
			// The box overlays rl_flow; tapping its error view retries as a refresh.
			box = new DynamicBox(getActivity(), view.findViewById(R.id.rl_flow));
			box.setLoadingMessage(getResources().getString(R.string.dynaimic_box_loading_message));
			box.setOtherExceptionTitle(getResources().getString(R.string.dynaimic_box_exception_title));
			box.setOtherExceptionMessage(getResources().getString(R.string.dynaimic_box_exception_message));
			box.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					queryFlowList(false);
				}
			});
			
			mAdapter = new FlowRunRecAdapter(getActivity(), mFlowList);
			lv_flow.setAdapter(mAdapter);
			
			// First load; mIsFirstLaunch is still true here, so the loading layout shows.
			queryFlowList(false);
		}
		// 缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		
		return view;
	}
	
	public class FlowRunRecAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private ArrayList<FlowRunRec> mFlowList;

		public FlowRunRecAdapter(Context context, ArrayList<FlowRunRec> flowList) {
			mInflater = LayoutInflater.from(context);
			mFlowList = flowList;
		}

		@Override
		public int getCount() {
			return mFlowList.size();
		}

		@Override
		public Object getItem(int position) {
			return mFlowList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_flow_copy, parent, false);
				holder = new ViewHolder();
				holder.iv_avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
				holder.tv_flow_name = (TextView) convertView.findViewById(R.id.tv_flow_name);
				holder.tv_remark = (TextView)convertView.findViewById(R.id.tv_remark);
				holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The click listener is reset on every bind because a recycled row may now show a
			// different record.
			final FlowRunRec flow = mFlowList.get(position);
			holder.tv_flow_name.setText(flow.flow.name);
			holder.tv_remark.setText("申请理由:" + flow.remark);
			// Status 1 shows the finished text in grey; any other value names curExecutor, whose
			// username the query includes.
			if (flow.status == 1) {
				holder.tv_status.setText("状态:该流程已处理完毕");
				holder.tv_status.setTextColor(getResources().getColor(R.color.grey));
			} else {
				holder.tv_status.setText("状态:" + flow.curExecutor.getUsername() + "正在处理...");
				holder.tv_status.setTextColor(getResources().getColor(R.color.orange));
			}
			ImageLoader.getInstance().displayImage(flow.startor.getAvatar(), holder.iv_avatar, ImageLoadOptions.getOptions());
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					queryNodeRunRec(flow);
				}
			});
			
			return convertView;
		}
	}

	/** 列表下拉刷新的回调 */
	public void onRefresh() {
		queryFlowList(false);
	}
	
	/** 列表上拉加载的回调 */
	public void onLoadMore() {
		queryFlowList(true);
	}
	
	static class ViewHolder {
		CircleImageView iv_avatar;
		TextView tv_flow_name;
		TextView tv_remark;
		TextView tv_status;
		TextView tv_time;
	}
	
	/** 停止下拉刷新 */
	private void stopLoad(){
		lv_flow.stopRefresh();
		// Both indicators are stopped because the same path ends refreshes and load-mores.
		lv_flow.stopLoadMore();
		lv_flow.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}
	
	/** 加载数据失败 */
	private void handleLoadFail(boolean loadMore){
		
		// Undoes the counter change made in queryFlowList. Example: a load-more from page 2 set it
		// to 3; on failure it returns to 2, so the next attempt asks for page 3 again.
		if(loadMore){
			mCurPageIndex -= 1;
		} else {
			mCurPageIndex = mLastPageIndex;
		}
		
		stopLoad();
	}

	/**
	 * 查询流程程列表
	 */
	private void queryFlowList(final boolean loadMore) {
		if(mIsFirstLaunch){
			box.showLoadingLayout();
		}
		
		// Counters move before the request so the skip below uses the new page. Example: with a
		// page size of 10, a load-more after page 2 sets page 3 and skips 20 rows; a refresh saves
		// the current page in mLastPageIndex and restarts at 1.
		if(loadMore){
			mCurPageIndex += 1;
		}else{
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}
		
		BmobQuery<FlowRunRec> query = new BmobQuery<FlowRunRec>();
		/**查询抄送给当前用户的流程 */
		query.addWhereEqualTo("cc", BmobUser.getCurrentUser(getActivity()));
		// Newest first; a stable order is what lets skip address consecutive pages.
		query.order("-createdAt");
		// Fetches the related startor, flow and curExecutor objects so the adapter can read
		// avatar, name and username without further queries.
		query.include("startor.avatar,flow.name,curExecutor.username");
		query.setLimit(BuildConstants.NORMAL_PAGE_SIZE);
		query.setSkip((mCurPageIndex - 1) * BuildConstants.NORMAL_PAGE_SIZE);
		query.findObjects(getActivity(), new FindListener<FlowRunRec>() {
			
			@Override
			public void onError(int code, String msg) {
				handleLoadFail(loadMore);
				
				// Only the first load switches to the error layout; later failures leave the
				// current rows visible.
				if(mIsFirstLaunch){
					box.showExceptionLayout();
				}
			}
			
			@Override
			public void onSuccess(List<FlowRunRec> objects) {
				
				// A refresh replaces the rows, a load-more appends them; an empty load-more result
				// leaves the rows unchanged but keeps the advanced page counter.
				if(!loadMore){
					mFlowList.clear();
				}
				mFlowList.addAll(objects);
				mAdapter.notifyDataSetChanged();
				
				stopLoad();
				
				if(mIsFirstLaunch){
					mIsFirstLaunch = false;
					box.hideAll();
				}
			}
		});
	}
	
	/**
	 * 查询节点记录的列表
	 * @param flowRec
	 */
	private void queryNodeRunRec(final FlowRunRec flowRec) {
		BmobQuery<NodeRunRec> query = new BmobQuery<NodeRunRec>();
		// Node records of the tapped flow, newest first, with related objects included so the
		// detail screens receive them filled in.
		query.addWhereEqualTo("flowRunRec", flowRec);
		query.order("-createdAt");
		query.include("startor,flow,node,flowRunRec.remark");
		query.findObjects(getActivity(), new FindListener<NodeRunRec>() {
			
			// The error path casts the host to BaseActivity, so the fragment must live in one.
			@Override
			public void onError(int code, String msg) {
				((BaseActivity) getActivity()).showErrorMessage(getResources().getString(R.string.flow_read_fail));
			}
			
			@Override
			public void onSuccess(List<NodeRunRec> objects) {
				
				Intent intent = null;
				// Flow types 1 to 5 map to detail screens; any other type leaves intent null and
				// the tap does nothing.
				if (flowRec.flow.type == 1) {
					intent = new Intent(getActivity(), BusinessTripDetailActivity.class);
				} else if (flowRec.flow.type == 2) {
					intent = new Intent(getActivity(), StampDetailActivity.class);
				} else if (flowRec.flow.type == 3) {
					intent = new Intent(getActivity(), BidDetailActivity.class);
				} else if (flowRec.flow.type == 4) {
					intent = new Intent(getActivity(), EventPredictDetailActivity.class);
				} else if (flowRec.flow.type == 5) {
					intent = new Intent(getActivity(), LeaveDetailActivity.class);
				}
				
				if (intent != null) {
					Bundle bundle = new Bundle();
					// Only the first record, the newest given the order above, is passed under the
					// key NodeRunRec.
					bundle.putSerializable("NodeRunRec", objects.get(0));
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});
	}
}
