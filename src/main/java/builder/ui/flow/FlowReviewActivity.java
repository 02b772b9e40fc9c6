/*
 * Provides the approve and reject actions for a flow node, sending them to cloud endpoints and
 * reporting the outcome in dialogs. Before accpetFlow or sendbackFlow runs, mNodeRunRec must be
 * set, and initSelectReviwerControl needs a layout with et_submit_to in place, since onCreate here
 * sets no content view. SelectUserReceiver listens for ACTION_SELECT_USER_FINISH and stores the
 * user extra as mReviewer, the optional next reviewer. On a successful reply both listeners
 * broadcast ACTION_FLOW_LIST_UPDATE and finish with RESULT_OK once their dialog is dismissed.
 */
package builder.ui.flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import builder.bean.flow.NodeRunRec;
import builder.ui.base.BaseActivity;
import builder.ui.contacts.ContactsActivity;

import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.listener.CloudCodeListener;

import com.lorrabex.BuildCloudFunc;
import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.lorrabex.bean.ReturnInfo;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该Activity用来审核流程
 *
 */
public class FlowReviewActivity extends BaseActivity {
	
	/**
	 * Null means no next reviewer: accpetFlow then omits nextUserId and the success text says the
	 * flow is fully handled.
	 */
	protected User mReviewer;// 流程审核人
	
	protected NodeRunRec mNodeRunRec;// 节点运行记录
	
	private SelectUserReceiver mSelectUserReceiver;
	
	/**
	 * 同意流程的回调函数
	 */
	private CloudCodeListener acceptListener = new CloudCodeListener() {
    	@Override
    	public void onSuccess(Object object) {
    		GlobalVar.LOGGER.debug(object.toString());
    		// The reply is parsed as ReturnInfo; isError set to true counts as failure even though
    		// the call itself succeeded.
    		ReturnInfo ri = GlobalVar.GSON.fromJson(object.toString(), ReturnInfo.class);
    		if (ri.isError) {
    			showErrorDialog("审批过程发生错误啦");
    		} else {
    			// Tells list screens to refresh; FlowListActivity closes itself on this action.
    			sendSimpleBroadcast(BuildConstants.ACTION_FLOW_LIST_UPDATE);
    			
    			StringBuilder sb = new StringBuilder();
				if (mReviewer == null) {
					sb.append("该申请流程已经全部处理完毕");
				} else {
					sb.append("等待").append(mReviewer.getUsername()).append("进行后续流程的审核");
				}
				
    			// Finishing waits for the dialog to be dismissed so the user sees the outcome; the
    			// caller then gets RESULT_OK with an empty intent.
    			showSuccessDialog("恭喜! 审批成功", sb.toString(), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				});
    		}
    	}
		
		@Override
		public void onFailure(int code, String msg) {
			showErrorDialog("审批过程发生错误啦");
		}
	};
	
	/**
	 * 拒绝流程的回调函数
	 */
	private CloudCodeListener sendbackListener = new CloudCodeListener() {
		@Override
    	public void onSuccess(Object object) {
    		GlobalVar.LOGGER.debug(object.toString());
    		ReturnInfo ri = GlobalVar.GSON.fromJson(object.toString(), ReturnInfo.class);
    		if (ri.isError) {
    			showErrorDialog("驳回过程发生错误啦");
    		} else {
    			/**发送广播，通知刷新流程列表 */
    			sendSimpleBroadcast(BuildConstants.ACTION_FLOW_LIST_UPDATE);
    			
    			showSuccessDialog("驳回成功", "", new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);
						finish();
					}
				});
    		}
    	}
		
		@Override
		public void onFailure(int code, String msg) {
			showErrorDialog("驳回过程发生错误啦");
		}
	};
	
	/**
	 * 处理选择工作人员的响应事件
	 */
	public class SelectUserReceiver extends BroadcastReceiver {
		@Override  
		public void onReceive(Context context, Intent intent) {  
			// The picked user becomes the next reviewer and its name fills et_submit_to.
			mReviewer = (User)intent.getSerializableExtra("user");
			if (mReviewer == null) {
				return;
			}
			
			EditText et_submit_to = (EditText) findViewById(R.id.et_submit_to);
			et_submit_to.setText(mReviewer.getUsername());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered here and unregistered in onDestroy, so selections are received for the whole
		// life of the activity, even while the contacts screen is on top.
		mSelectUserReceiver = new SelectUserReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BuildConstants.ACTION_SELECT_USER_FINISH);
		registerReceiver(mSelectUserReceiver, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mSelectUserReceiver);
	}
	
	/**
	 * 初始化选择审核人控件
	 */
	protected void initSelectReviwerControl(){
		EditText et_submit_to = (EditText) findViewById(R.id.et_submit_to);
		et_submit_to.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FlowReviewActivity.this, ContactsActivity.class);
				// Single-select mode; the receiver above, not an activity result, takes the
				// selection.
				intent.putExtra("Type", BuildConstants.CONTACTS_TYPE_SINGLE_SELECT);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 同意流程
	 * @param remark
	 */
	protected void accpetFlow(String remark) {
		// A null or empty remark is sent as the default approval text.
		if (TextUtils.isEmpty(remark)) {
			remark = "同意";
		}
		
		JSONObject params = new JSONObject();
		try {
			// userId is the signed-in user; nextUserId is sent only when a reviewer was picked.
			params.put("userId", BmobUserManager.getInstance(this).getCurrentUser().getObjectId());
			if (mReviewer != null) {
				params.put("nextUserId", mReviewer.getObjectId());
			}
			params.put("remark", remark);
			params.put("nodeRunRecId", this.mNodeRunRec.getObjectId());
		} catch (JSONException e) {
			// If building the params fails, nothing is sent and no dialog appears.
			e.printStackTrace();
			return;
		}
		
		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
		ace.callEndpoint(this, BuildCloudFunc.FUNC_ACCEPT_FLOW, params, acceptListener);
	}
	
	/**
	 * 驳回流程
	 */
	protected void sendbackFlow(String reason) {
		// Rejection sends only the reason and node id; unlike approval, an empty reason is passed
		// as is.
		JSONObject params = new JSONObject();
		try {
			params.put("reason", reason);
			params.put("nodeRunRecId", this.mNodeRunRec.getObjectId());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
		// The reply goes to sendbackListener, which follows the same steps as acceptListener with
		// its own texts.
		ace.callEndpoint(this, BuildCloudFunc.FUNC_SENDBACK_FLOW, params, sendbackListener);
	}
}
