/*
 * Shows the flow types the user can apply for and opens the matching application screen on a tap.
 * queryFlowList fetches the name and type fields and builds a new FlowNameAdapter from each
 * result, with a DynamicBox overlay covering loading and errors and retrying on tap. applyFlow
 * maps the type to an activity and passes the record's object id as FlowId. A receiver registered
 * in init for ACTION_FLOW_LIST_UPDATE closes this screen when that broadcast arrives, and
 * onDestroy unregisters it.
 */
package builder.ui.flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import builder.bean.flow.FlowName;
import builder.ui.base.BaseActivity;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.lorrabex.BuildConstants;
import com.solsalio.kl.R;

import java.util.List;

import mehdi.sakout.dynamicbox.DynamicBox;

/**
 * 申请流程列表page, 在这里申请流程
 */
public class FlowListActivity extends BaseActivity {
	
	private ListView lv_flow;
	private FlowHandleFinishReceiver mFlowHandleFinishReceiver;
	
	/**
	 * dynamic box
	 */
	private DynamicBox box;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flow_list);
		
		initView();
		// init registers the receiver and starts the query, so it relies on initView having
		// created box first.
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in initFlowHandleFinishReceiver, which init runs on every
		// onCreate.
		unregisterReceiver(mFlowHandleFinishReceiver);
	}
	
	private void initFlowHandleFinishReceiver() {
		mFlowHandleFinishReceiver = new FlowHandleFinishReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BuildConstants.ACTION_FLOW_LIST_UPDATE);
		registerReceiver(mFlowHandleFinishReceiver, intentFilter);
	}
	
	private void initView() {
		lv_flow = (ListView) findViewById(R.id.lv_flow);
		
		// The box wraps the list itself; tapping its error view runs the query again.
		box = new DynamicBox(this, findViewById(R.id.lv_flow));
		box.setLoadingMessage(getResources().getString(R.string.dynaimic_box_loading_message));
		box.setOtherExceptionTitle(getResources().getString(R.string.dynaimic_box_exception_title));
		box.setOtherExceptionMessage(getResources().getString(R.string.dynaimic_box_exception_message));
		box.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				queryFlowList();
			}
		});
	}
	
	private void init() {
		setTitleWithoutDoneButton("申请流程列表");
		initFlowHandleFinishReceiver();
		
		queryFlowList();
	}
	
	private void applyFlow(FlowName flow) {
		Intent intent = null;
		
		// Types 1 to 5 have application screens; any other type leaves intent null and the tap is
		// ignored.
		switch (flow.type) {
		case 1:
			intent = new Intent(this, BusinessTripApplyActivity.class);
			break;
		case 2:
			intent = new Intent(this, StampApplyActivity.class);
			break;
		case 3:
			intent = new Intent(this, BidApplyActivity.class);
			break;
		case 4:
			intent = new Intent(this, EventPredictApplyActivity.class);
			break;
		case 5:
			intent = new Intent(this, LeaveApplyActivity.class);
			break;
		}
		
		if (intent != null) {
			// The target screen learns which flow type was chosen through its object id under the
			// key FlowId.
			intent.putExtra("FlowId", flow.getObjectId());
			startActivity(intent);
		}
	}
	
	public class FlowNameAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private List<FlowName> mFlowList;

		public FlowNameAdapter(Context context, List<FlowName> flowList) {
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
				convertView = mInflater.inflate(R.layout.item_flow, parent, false);
				holder = new ViewHolder();
				holder.tv_flow_name = (TextView) convertView.findViewById(R.id.tv_flow_name);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final FlowName flow = mFlowList.get(position);
			holder.tv_flow_name.setText(flow.name);
			
			// The listener is rebound on each getView because recycled rows can show a different
			// type.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					applyFlow(flow);
				}
			});
			
			return convertView;
		}
	}
	
	static class ViewHolder {
		TextView tv_flow_name;
	}
	
	/**
	 * 流程审核完毕的Reciver
	 *
	 */
	public class FlowHandleFinishReceiver extends BroadcastReceiver {
		@Override  
		public void onReceive(Context context, Intent intent) {  
			// Closes the list once a flow-list update is broadcast, such as the one
			// FlowReviewActivity sends after an approval or rejection.
			finish();
		}
	}
	
	/**
	 * 查询流程类型列表
	 */
	private void queryFlowList() {
		box.showLoadingLayout();
		
		BmobQuery<FlowName> query = new BmobQuery<FlowName>();
		// Name and type are all that the adapter and applyFlow read besides the object id.
		query.addQueryKeys("name,type");
		query.findObjects(this, new FindListener<FlowName>() {
			
			@Override
			public void onError(int code, String msg) {
				box.showExceptionLayout();
			}
			
			@Override
			public void onSuccess(List<FlowName> objects) {
				// A new adapter per result replaces any earlier list wholesale, so a retry never
				// duplicates rows.
				lv_flow.setAdapter(new FlowNameAdapter(FlowListActivity.this, objects));
				box.hideAll();
			}
		});
	}
}
