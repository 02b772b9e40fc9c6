/*
 * Base screen for starting a flow. It holds the flow id and the chosen reviewer, lets subclasses
 * open the contacts picker from the submit-to field, and submits a parameter map to the apply-flow
 * cloud function. A broadcast receiver registered in onCreate and removed in onDestroy receives
 * the picked user and stores it as mReviewer. Subclasses must set a layout that contains
 * et_submit_to before calling initSelectReviwerControl or before a pick arrives.
 */
package builder.ui.flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import builder.ui.base.BaseActivity;
import builder.ui.contacts.ContactsActivity;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.listener.CloudCodeListener;

import com.lorrabex.BuildCloudFunc;
import com.lorrabex.BuildConstants;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FlowApplyActivity extends BaseActivity{
	
	protected String mFlowId;
	protected User mReviewer;

	private SelectUserReceiver mSelectUserReceiver;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSelectUserReceiver = new SelectUserReceiver();
		IntentFilter intentFilter = new IntentFilter(); 
		intentFilter.addAction(BuildConstants.ACTION_SELECT_USER_FINISH);
		// From API 33 on, the receiver is registered as not exported, so other apps cannot send to
		// it; older versions use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mSelectUserReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mSelectUserReceiver, intentFilter); 
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// This pairs with the registration in onCreate; without it the receiver outlives the
		// activity.
		unregisterReceiver(mSelectUserReceiver);
	}
	
	public class SelectUserReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts without a "user" extra are ignored. Otherwise the newest pick replaces
			// any earlier reviewer and its name goes into et_submit_to.
			User user = (User)intent.getSerializableExtra("user");
			if(user != null){
				mReviewer = user;
				EditText et_submit_to = (EditText)findViewById(R.id.et_submit_to);
				et_submit_to.setText(mReviewer.getUsername());				
			}
		}	
	}
	
	protected void initSelectReviwerControl(){
		EditText et_submit_to = (EditText)findViewById(R.id.et_submit_to);
		et_submit_to.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Opens contacts in single-select mode. No activity result is read here; the
				// reviewer changes only through SelectUserReceiver.
				Intent intent = new Intent(FlowApplyActivity.this, ContactsActivity.class);
				intent.putExtra("Type", BuildConstants.CONTACTS_TYPE_SINGLE_SELECT);
				startActivity(intent);
			}
		});
	}
	
	protected void applyFlow(HashMap<String, Object> map){
		JSONObject params = new JSONObject();
		try {	
			// Copies every map entry into the JSON params. Any exception stops the method here,
			// and the endpoint is not called.
			Iterator<Map.Entry<String, Object>> iter = map.entrySet().iterator(); 
			while (iter.hasNext()) {   
			    Map.Entry<String, Object> entry = iter.next();   
			    params.put(entry.getKey().toString(), entry.getValue());    
			}
		} catch (Exception e) {
			e.printStackTrace();
			return ;
		}	
		
		AsyncCustomEndpoints cloudCode = new AsyncCustomEndpoints();
		cloudCode.callEndpoint(this, BuildCloudFunc.FUNC_APPLY_FLOW, params, new CloudCodeListener() {
			
			@Override
			public void onSuccess(Object object) {	
				// After a list-update broadcast, the dialog reads mReviewer's name, so callers
				// must have a reviewer set; EventPredictApplyActivity checks this before calling.
				sendSimpleBroadcast(BuildConstants.ACTION_FLOW_LIST_UPDATE);
				showSuccessDialog("恭喜! 已经成功发起申请流程", "正在等待"+mReviewer.getUsername() + "进行审核");
			}
			
			@Override
			public void onFailure(int arg0, String arg1) {
				showErrorDialog("申请流程发生错误");
			}
		});
	}

}
