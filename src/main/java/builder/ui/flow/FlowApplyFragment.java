/*
 * Lists the signed-in user's flow requests still at status 0, newest first, paged by
 * BuildConstants.SMALLER_PAGE_SIZE, in a fragment whose view is built once and reused. Refresh,
 * load-more, the DynamicBox retry tap and an ACTION_FLOW_LIST_UPDATE broadcast all call
 * queryFlowList. That method moves the page counter before the async query, and handleLoadFail
 * moves it back on error. DynamicBox covers the list with a loading or error layout only until the
 * first success. Tapping a row opens that flow's newest node record in a type-specific detail
 * screen, and rl_complete opens FlowApplyCompleteActivity.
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

import builder.bean.flow.FlowRunRec;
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
import java.util.List;

import mehdi.sakout.dynamicbox.DynamicBox;

public class FlowApplyFragment extends Fragment implements XListView.IXListViewListener,View.OnClickListener{
	/**
	 * Root view kept across onCreateView calls, so the list, adapter, receiver and data are set up
	 * only once per fragment instance.
	 */
	private View view;
	private ArrayList<FlowRunRec> mFlowList = new ArrayList<FlowRunRec>();
	private XListView lv_flow_apply;
	private FlowRunRecAdapter mAdapter;
	/**
	 * Registered on the host activity in onCreateView and unregistered from it in onDestroy.
	 */
	private FlowUpdateReceiver mReceiver;
	private RelativeLayout rl_complete;
	private DynamicBox box;

	/**
	 * One-based page the latest query asked for; page n skips (n-1) full pages of rows.
	 */
	private int mCurPageIndex=1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	/**
	 * Stays true until the first successful query. While it is true, each query shows the loading
	 * layout and a failure shows the error layout.
	 */
	private boolean mIsFirstLaunch=true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (view==null){
			view=inflater.inflate(R.layout.fragment_flow_apply, null);
			rl_complete=(RelativeLayout)view.findViewById(R.id.rl_complete);
			lv_flow_apply=(XListView)view.findViewById(R.id.lv_flow_apply);
			lv_flow_apply.setPullLoadEnable(true);
			lv_flow_apply.setXListViewListener(this);
			lv_flow_apply.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
			
			box=new DynamicBox(getActivity(),view.findViewById(R.id.rl_flow));
			box.setLoadingMessage(getResources().getString(R.string.dynaimic_box_loading_message));
			box.setOtherExceptionTitle(getResources().getString(R.string.dynaimic_box_exception_title));
			box.setOtherExceptionMessage(getResources().getString(R.string.dynaimic_box_exception_message));
			// Tapping the error layout retries as a refresh; because mIsFirstLaunch is still true,
			// the loading layout shows again.
			box.setClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					queryFlowList(false);
				}
			});
			rl_complete.setOnClickListener(this);
			mAdapter=new FlowRunRecAdapter(getActivity(),mFlowList);
			lv_flow_apply.setAdapter(mAdapter);
			mReceiver=new FlowUpdateReceiver();
			IntentFilter intentFilter=new IntentFilter();
			intentFilter.addAction(BuildConstants.ACTION_FLOW_LIST_UPDATE);
			// Registered inside the once-only block, so it pairs with the single unregister in
			// onDestroy.
			getActivity().registerReceiver(mReceiver, intentFilter);
			queryFlowList(false);
		}
		// The cached view may still be attached to the container from an earlier onCreateView. A
		// view that has a parent cannot be added again, so it is detached before being returned.
		ViewGroup parent=(ViewGroup)view.getParent();
		if (parent!=null){
			parent.removeView(view);
		}
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; it is caught and logged so onDestroy still completes.
		try{
			getActivity().unregisterReceiver(mReceiver);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_complete:
			showCompleteFlows();
			break;
		default:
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
	
	private void stopLoad(){
		lv_flow_apply.stopRefresh();
		lv_flow_apply.stopLoadMore();
		lv_flow_apply.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}
	
	/**
	 * Rolls back the page move made by queryFlowList. Example: from page 2 a load-more asks for
	 * page 3, and if that fails the index returns to 2. A failed refresh returns to the page
	 * reached before it.
	 */
	private void handleLoadFail(boolean loadMore){
		if (loadMore){
			mCurPageIndex--;
		} else {
			mCurPageIndex = mLastPageIndex;
		}
		stopLoad();	
	}
	
	/**
	 * Opens the list of finished flows; this fragment's own list shows only status 0.
	 */
	private void showCompleteFlows(){
		Intent intent=new Intent(getActivity(),FlowApplyCompleteActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Example: if the page size were 5, a load-more reaching page 2 skips 5 rows and fetches up to
	 * 5 more, while a refresh always starts again at page 1.
	 */
	private void queryFlowList(final boolean loadMore){
		if (mIsFirstLaunch){
			box.showLoadingLayout();
		}
		
		if (loadMore){
			mCurPageIndex++;
		} else{
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}
		
		BmobQuery<FlowRunRec> query=new BmobQuery<FlowRunRec>();
		query.addWhereEqualTo("startor",BmobUser.getCurrentUser(getActivity()));
		// Only flows still at status 0. Both flow and curExecutor are included, so each row can
		// show the flow name and the handler's username.
		query.addWhereEqualTo("status", 0);
		query.order("-createdAt");
		query.include("flow,curExecutor");
		query.setLimit(BuildConstants.SMALLER_PAGE_SIZE);
		query.setSkip((mCurPageIndex-1)*BuildConstants.SMALLER_PAGE_SIZE);
		query.findObjects(getActivity(), new FindListener<FlowRunRec>() {		
			@Override
			public void onSuccess(List<FlowRunRec> objects) {
				// A refresh replaces the list with page 1; a load-more appends to it.
				if (!loadMore) {
					mFlowList.clear();
				}
				mFlowList.addAll(objects);
				mAdapter.notifyDataSetChanged();
				stopLoad();
				// The first success clears the flag and hides the DynamicBox layouts for good;
				// later queries report only through the list's header and footer.
				if (mIsFirstLaunch){
					mIsFirstLaunch=false;
					box.hideAll();
				}
			}		
			@Override
			public void onError(int code, String msg) {
				handleLoadFail(loadMore);
				// After the first success, a failure only stops the list animations and rolls back
				// the page.
				if (mIsFirstLaunch) {
					box.showExceptionLayout();
				}
			}
		});
	}
	
	/**
	 * Fetches the tapped flow run's node records, newest first, and sends the latest to a detail
	 * screen picked by the tapped record's flow type. An empty result returns without opening
	 * anything or showing a message.
	 */
	private void queryNodeRunRec(final FlowRunRec flowRec){
		BmobQuery<NodeRunRec> query=new BmobQuery<NodeRunRec>(); 
		query.addWhereEqualTo("flowRunRec", flowRec);
		query.order("-createdAt");
		query.include("startor,flow,node,flowRunRec.remark");		
		query.findObjects(getActivity(), new FindListener<NodeRunRec>() {		
			@Override
			public void onSuccess(List<NodeRunRec> objects) {
				if (objects.size()==0){
					return;
				}
				Intent intent=null;
				// flow types: 1 business trip, 2 stamp, 3 bid, 4 event predict, 5 leave
				if(flowRec.flow.type==1){
					intent=new Intent(getActivity(),BusinessTripDetailActivity.class);
				}else if(flowRec.flow.type==2){
					intent=new Intent(getActivity(),StampDetailActivity.class);
				}else if (flowRec.flow.type==3){
					intent=new Intent(getActivity(),BidDetailActivity.class);
				}else if (flowRec.flow.type==4){
					intent=new Intent(getActivity(),EventPredictDetailActivity.class);
				}else if (flowRec.flow.type==5){
					intent=new Intent(getActivity(),LeaveDetailActivity.class);
				}
				// A type outside 1 to 5 leaves intent null, and nothing opens.
				if(intent!=null){
					Bundle bundle=new Bundle();
					bundle.putSerializable("NodeRunRec", objects.get(0));
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}		
			@Override
			public void onError(int code, String msg) {
				((BaseActivity) getActivity()).showErrorMessage(getResources().getString(R.string.flow_read_fail));
			}		
		});
	}
	
	public class FlowRunRecAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Same list object as the fragment's mFlowList, so clear and addAll made there show up
		 * after notifyDataSetChanged.
		 */
		private ArrayList<FlowRunRec> mFlowList;

		public FlowRunRecAdapter(Context context,ArrayList<FlowRunRec> flowList){
			this.mInflater=LayoutInflater.from(context);
			this.mFlowList=flowList;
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
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;		
			// A recycled row already carries its ViewHolder as its tag, so findViewById runs only
			// once per inflated row.
			if (convertView == null) {							
				convertView=mInflater.inflate(R.layout.item_flow_apply,parent,false);		
				holder=new ViewHolder();	
				holder.tv_flow_name=(TextView)convertView.findViewById(R.id.tv_flow_name);
				holder.tv_remark=(TextView)convertView.findViewById(R.id.tv_remark);
				holder.tv_status=(TextView)convertView.findViewById(R.id.tv_status);
				holder.tv_time=(TextView)convertView.findViewById(R.id.tv_time);
				convertView.setTag(holder);			
			}
			else{
				holder=(ViewHolder)convertView.getTag();		
			}

			final FlowRunRec flow=mFlowList.get(position);
			holder.tv_flow_name.setText(flow.flow.name);
			holder.tv_remark.setText("申请理由:"+flow.remark);
			// Status 1 shows as finished in grey. Any other status names curExecutor's user as
			// handling it, in orange, which relies on curExecutor being included by the query.
			if (flow.status==1){
				holder.tv_status.setText("状态:该流程已处理完毕");
				holder.tv_status.setTextColor(getResources().getColor(R.color.grey));
			} else{
				holder.tv_status.setText("状态:"+flow.curExecutor.getUsername()+"正在处理...");
				holder.tv_status.setTextColor(getResources().getColor(R.color.orange));
			}
					
			// Set again on every bind, so a recycled row opens the record now at its position.
			convertView.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					queryNodeRunRec(flow);
				}
			});
			return convertView;	
		}
	}
	
	static class ViewHolder{
		TextView tv_flow_name;
		TextView tv_remark;
		TextView tv_status;
		TextView tv_time;
	}
	
	/**
	 * Any broadcast carrying ACTION_FLOW_LIST_UPDATE reloads the list from page 1, the same way a
	 * pull-to-refresh does.
	 */
	class FlowUpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			onRefresh();
		}
	}
}
