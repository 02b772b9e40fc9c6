/*
 * Shows the signed-in user's finished flow requests, those whose status is not 0, newest first.
 * They appear in a pull-to-refresh list paged by BuildConstants.NORMAL_PAGE_SIZE. onCreate builds
 * the list and starts the first refresh. The list's refresh and load-more callbacks both go
 * through queryAllFlow, which moves the page counter before the async query, and handleLoadFail
 * moves it back on error. The adapter reads the same mFlowList that the query callbacks fill.
 * Tapping a row fetches that flow's newest node record and opens the detail screen chosen by the
 * flow's type.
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

public class FlowApplyCompleteActivity extends BaseActivity implements XListView.IXListViewListener{
	/**
	 * Shared with FlowAdapter as one list object: the query callbacks change it and then call
	 * notifyDataSetChanged, so the adapter must be given this list and not a copy.
	 */
	private ArrayList<FlowRunRec> mFlowList = new ArrayList<FlowRunRec>();
	private XListView lv_flow;
	private FlowAdapter mAdapter;
	/**
	 * One-based page the latest query asked for; page n skips (n-1) full pages of rows.
	 */
	private int mCurPageIndex=1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow_apply_complete);
		initView();
		queryAllFlow(false);
	}

	public class FlowAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Same list object as the activity's mFlowList, handed in by initView.
		 */
		private ArrayList<FlowRunRec> mFlowList;

		public FlowAdapter(Context context,ArrayList<FlowRunRec> objects){
			this.mInflater=LayoutInflater.from(context);
			this.mFlowList=objects;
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
		public View getView(int position,View convertView,ViewGroup parent){
			ViewHolder holder;		
			// A recycled row already carries its ViewHolder as its tag, so findViewById runs only
			// once per inflated row.
			if (convertView == null) {							
				convertView=mInflater.inflate(R.layout.item_flow_handled,parent,false);		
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

			// Final so the click listener below can capture the record for this position.
			final FlowRunRec flowItem=mFlowList.get(position);
			holder.tv_flow_name.setText(flowItem.flow.name);
			holder.tv_remark.setText("申请理由:"+flowItem.remark);		
			// Status 1 shows as passed and status 2 as rejected, each in its own colour; the query
			// never returns status 0.
			if(flowItem.status==1){
				holder.tv_status.setText("已通过");
				holder.tv_status.setTextColor(getResources().getColor(R.color.flow_pass));				
			}else if(flowItem.status==2) {
				holder.tv_status.setText("已驳回");
				holder.tv_status.setTextColor(getResources().getColor(R.color.flow_sendback));
			}	
			// A new listener is set on every bind, replacing the one left from the row's previous
			// position when the view is recycled.
			convertView.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					queryNodeRunRec(flowItem);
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

	@Override
	public void onRefresh() {
		queryAllFlow(false);
	}

	@Override
	public void onLoadMore() {
		queryAllFlow(true);
	}
	
	/**
	 * Ends whichever of the refresh or load-more animations is running and stamps the header with
	 * the current time.
	 */
	private void stopLoad(){
		lv_flow.stopRefresh();
		lv_flow.stopLoadMore();
		lv_flow.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}
	
	/**
	 * Undoes the page move made by queryAllFlow. Example: at page 3 a refresh sets mLastPageIndex
	 * to 3 and mCurPageIndex to 1; if it fails the index returns to 3, so the next load-more asks
	 * for page 4 and follows the rows still shown. A failed load-more from page 4 just steps back
	 * to 3.
	 */
	private void handleLoadFail(boolean loadMore){
		if (loadMore){
			mCurPageIndex--;
		} else {
			mCurPageIndex = mLastPageIndex;
		}
		stopLoad();	
	}

	private void initView() {
		setTitleWithoutDoneButton("我申请的流程（已办结）");
		lv_flow=(XListView)findViewById(R.id.lv_flow);
		lv_flow.setPullLoadEnable(true);
		// This activity receives the list's onRefresh and onLoadMore calls.
		lv_flow.setXListViewListener(this);
		lv_flow.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
		mAdapter=new FlowAdapter(FlowApplyCompleteActivity.this,mFlowList);
		lv_flow.setAdapter(mAdapter);
	}
	
	/**
	 * The page index moves here, before the async request starts. Example: if the page size were
	 * 20, a load-more reaching page 3 skips 40 rows and fetches up to 20 more.
	 */
	private void queryAllFlow(final boolean loadMore){
		if (loadMore){
			mCurPageIndex++;
		} else{
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}
		
		BmobQuery<FlowRunRec> query=new BmobQuery<FlowRunRec>();
		// Only flows started by the signed-in user and past status 0; include("flow") fetches the
		// linked flow so the adapter can read flow.name.
		query.addWhereEqualTo("startor",BmobUser.getCurrentUser(this));
		query.addWhereNotEqualTo("status", 0);
		query.order("-createdAt");
		query.include("flow");
		query.setLimit(BuildConstants.NORMAL_PAGE_SIZE);
		query.setSkip((mCurPageIndex-1)*BuildConstants.NORMAL_PAGE_SIZE);
		query.findObjects(this, new FindListener<FlowRunRec>() {		
			@Override
			public void onSuccess(List<FlowRunRec> objects) {
				// A refresh replaces the list with page 1; a load-more appends to it.
				if (!loadMore) {
					mFlowList.clear();
				}
				mFlowList.addAll(objects);
				mAdapter.notifyDataSetChanged();
				// An empty page shows a toast saying there are no more results, and the rows
				// already listed stay.
				if (objects.size()==0){
					ShowToast("没有更多结果了");
				}
				stopLoad();
			}		
			@Override
			public void onError(int code, String msg) {
				handleLoadFail(loadMore);
			}
		});
	}
	
	/**
	 * Looks up the node records of the tapped flow run, newest first, and opens a detail screen
	 * with the first one, the latest. The include pulls the linked startor, flow and node objects
	 * along with the record.
	 */
	private void queryNodeRunRec(final FlowRunRec flowRec){
		BmobQuery<NodeRunRec> query=new BmobQuery<NodeRunRec>(); 
		query.addWhereEqualTo("flowRunRec", flowRec);
		query.order("-createdAt");
		query.include("startor,flow,node,flowRunRec.remark");		
		query.findObjects(this, new FindListener<NodeRunRec>() {		
			@Override
			public void onSuccess(List<NodeRunRec> objects) {
				// A flow run with no node records cannot be shown, so it is reported the same way
				// as a failed query.
				if (objects.size()==0){
					showErrorMessage(getResources().getString(R.string.flow_read_fail));
				} else{
					final NodeRunRec nodeRec=objects.get(0);
					Intent intent=null;
					// flow types: 1 business trip, 2 stamp, 3 bid, 4 event predict, 5 leave
					if(nodeRec.flow.type==1){
						intent=new Intent(FlowApplyCompleteActivity.this,BusinessTripDetailActivity.class);
					}else if(nodeRec.flow.type==2){
						intent=new Intent(FlowApplyCompleteActivity.this,StampDetailActivity.class);
					}else if (nodeRec.flow.type==3){
						intent=new Intent(FlowApplyCompleteActivity.this,BidDetailActivity.class);
					}else if (flowRec.flow.type==4){
						intent=new Intent(FlowApplyCompleteActivity.this,EventPredictDetailActivity.class);
					}else if (flowRec.flow.type==5){
						intent=new Intent(FlowApplyCompleteActivity.this,LeaveDetailActivity.class);
					}
					// A type outside 1 to 5 leaves intent null, and nothing opens.
					if(intent!=null){
						Bundle bundle=new Bundle();
						// The record travels to the detail screen as a Serializable extra under
						// the key "NodeRunRec".
						bundle.putSerializable("NodeRunRec", nodeRec);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			}		
			@Override
			public void onError(int code, String msg) {
				showErrorMessage(getResources().getString(R.string.flow_read_fail));
			}
		});
	}

}
