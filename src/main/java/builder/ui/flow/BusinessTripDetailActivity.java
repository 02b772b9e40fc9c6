/*
 * Shows one step of a business-trip request so the assigned reviewer can approve or reject it.
 * onCreate sets the layout and wires the views, then init reads the NodeRunRec passed in the
 * intent, fills the header, loads the track list and fetches the trip form from a cloud endpoint.
 * Approve and reject each open a confirmation dialog before calling the inherited accpetFlow or
 * sendbackFlow with the advice text. The inherited mNodeRunRec and mReviewer are the state these
 * steps share.
 */
package builder.ui.flow;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import builder.bean.flow.NodeRunRec;
import builder.utils.ImageLoadOptions;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.pedant.SweetAlert.widget.SweetAlertDialog;

import com.lorrabex.BuildCloudFunc;
import com.lorrabex.GlobalVar;
import com.lorrabex.bean.BusinessTripForm;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class BusinessTripDetailActivity extends FlowReviewActivity implements View.OnClickListener{

    private TextView tv_startor, tv_flow_name, tv_reason;
    private CircleImageView iv_startor;
    private Button btn_accept, btn_sendback;
    private EditText et_advice, et_start_date, et_end_date, et_destination;
    private RelativeLayout rl_submit_to, rl_advice;
    private FlowTrackLayout layout_track;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_trip_detail);
		// initView must run before init, because init writes into the views initView looks up; in
		// the other order those writes would throw NullPointerException.
		initView();
		init();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_accept:
			confirmReviewFlow();
			break;
		case R.id.btn_sendback:	
			confirmSendbackFlow();
			break;
		default:
			break;
		}
	}
	
	private void initView(){
		tv_startor = (TextView)findViewById(R.id.tv_startor);
		tv_flow_name = (TextView)findViewById(R.id.tv_flow_name);
		tv_reason = (TextView)findViewById(R.id.tv_reason);
		btn_accept = (Button)findViewById(R.id.btn_accept);
		btn_sendback = (Button)findViewById(R.id.btn_sendback);
		et_advice = (EditText)findViewById(R.id.et_advice);
		et_start_date = (EditText) findViewById(R.id.et_start_date);
		et_end_date = (EditText) findViewById(R.id.et_end_date);
		et_destination = (EditText) findViewById(R.id.et_destination);
		
		rl_submit_to = (RelativeLayout)findViewById(R.id.rl_submit_to);
		rl_advice = (RelativeLayout)findViewById(R.id.rl_advice);
		iv_startor = (CircleImageView)findViewById(R.id.iv_avatar);
		layout_track = (FlowTrackLayout)findViewById(R.id.layout_track);
				
		btn_accept.setOnClickListener(this);
		btn_sendback.setOnClickListener(this);
	}
	
	private void init(){
		setTitleWithoutDoneButton("出差申请");
		initSelectReviwerControl();
		// The intent must carry a serializable NodeRunRec under "NodeRunRec"; without it every
		// following line that reads mNodeRunRec throws NullPointerException.
		mNodeRunRec = (NodeRunRec)getIntent().getSerializableExtra("NodeRunRec");
		tv_startor.setText(mNodeRunRec.startor.getUsername());
		tv_flow_name.setText(mNodeRunRec.flow.name);
		tv_reason.setText("申请理由:" + mNodeRunRec.flowRunRec.remark);
		
		// The advice row is made visible only when the signed-in user is this step's reviewer and
		// its status is 0.
		if(mNodeRunRec.reviewer.getObjectId().equals(BmobUser.getCurrentUser(this).getObjectId())
				&& mNodeRunRec.status == 0){
			rl_advice.setVisibility(View.VISIBLE);
			// The submit-to row is shown only for node type 0, which matches the check in
			// confirmReviewFlow that requires a next reviewer for that type.
			if(mNodeRunRec.node.type == 0) rl_submit_to.setVisibility(View.VISIBLE);
		}
		ImageLoader.getInstance().displayImage(mNodeRunRec.startor.getAvatar(), iv_startor, ImageLoadOptions.getOptions());
		layout_track.loadTracks(mNodeRunRec.flowRunRec.getObjectId());
		queryBusinessTripForm(mNodeRunRec.getObjectId());
	}
	
	/**
	 * Sends the node record id to the cloud function and parses the reply's text with Gson into a
	 * BusinessTripForm, whose dates and destination fill the three fields.
	 */
	private void queryBusinessTripForm(String nodeRecId){
		JSONObject params = new JSONObject();
		try {
			params.put("nodeRunRecId", nodeRecId);
		} catch (JSONException e) {
			// A JSONException here is only logged, and the endpoint is still called with the
			// params built so far.
			e.printStackTrace();
		}
		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
		ace.callEndpoint(this, BuildCloudFunc.FUNC_QUERY_BUSINESS_TRIP_FORM, params, new CloudCodeListener() {
			@Override
			public void onSuccess(Object object) {
				BusinessTripForm form = GlobalVar.GSON.fromJson(object.toString(), BusinessTripForm.class);
				et_start_date.setText(form.startDate);
				et_end_date.setText(form.endDate);
				et_destination.setText(form.destination);
			}
			
			@Override
			public void onFailure(int code, String msg) {
				// On failure the form fields stay empty and only an error message is shown.
				showErrorMessage(getResources().getString(R.string.apply_form_read_fail));
			}
		});
	}

	private void confirmReviewFlow(){
		// For node type 0 a next reviewer must already be picked through the submit-to row; for
		// other types approval goes ahead without one.
		if(mNodeRunRec.node.type == 0 && mReviewer == null){
			showMessage(getResources().getString(R.string.toast_error_reviewer_null));
		}
		else{
			StringBuilder sb = new StringBuilder();
			// With empty advice the dialog previews the default agreeing wording, but accpetFlow
			// still receives the empty text read when the user confirms.
			if(TextUtils.isEmpty(et_advice.getText().toString())){
				sb.append("您的审核意见为:").append("同意");
			}
			else{
				sb.append("您的审核意见为:").append(et_advice.getText());
			}
			
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
			.setTitleText("您确定要通过审核吗")
			.setContentText(sb.toString())
			.setCancelText("再想想")
			.setConfirmText("是的,我确定")
			.showCancelButton(true)
			.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					sDialog.dismiss();
				}
			})
			.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					sDialog.dismiss();
					// accpetFlow is reached only through this confirm button, after the dialog is
					// dismissed.
					accpetFlow(et_advice.getText().toString());
				}
			})
			.show();	
		}
	}
			
	private void confirmSendbackFlow(){
		// A rejection needs a reason, so empty advice stops here with a message and no dialog is
		// opened.
		if(TextUtils.isEmpty(et_advice.getText().toString())){
			showMessage(getResources().getString(R.string.toast_error_sendback_reason_null));
		}
		else{		
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
			.setTitleText("您确定要驳回该申请吗")
			.setContentText("驳回原因:" + et_advice.getText())
			.setCancelText("再想想")
			.setConfirmText("是的,我确定")
			.showCancelButton(true)
			.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					sDialog.dismiss();
				}
			})
			.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					sDialog.dismiss();
					// The reason is read again from the field at confirm time and passed to the
					// inherited sendbackFlow.
					sendbackFlow(et_advice.getText().toString());
				}
			})
			.show();	
		}
	}

}
