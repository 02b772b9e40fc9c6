/*
 * Shows one step of an event-forecast request so the assigned reviewer can approve or reject it.
 * onCreate sets the layout and wires the views, then init reads the NodeRunRec from the intent,
 * fills the header, loads the track list and queries the stored forecast record. Approve and
 * reject each open a confirmation dialog before calling the inherited accpetFlow or sendbackFlow
 * with the advice text. The inherited mNodeRunRec and mReviewer are the state these steps share.
 */
package builder.ui.flow;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import builder.bean.flow.EventPredict;
import builder.bean.flow.NodeRunRec;
import builder.utils.ImageLoadOptions;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;
import cn.pedant.SweetAlert.widget.SweetAlertDialog;

import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class EventPredictDetailActivity extends FlowReviewActivity implements View.OnClickListener{

    private TextView tv_startor, tv_flow_name, tv_reason;
    private EditText et_attention, et_matters, et_excepted_date;
    private CircleImageView iv_startor;
    private Button btn_accept, btn_sendback;
    private EditText et_advice;
    private RelativeLayout rl_submit_to, rl_advice;
    private FlowTrackLayout layout_track;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_predict_detail);
		initView();
		// init writes into the views found by initView, so this order is required.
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
		et_attention = (EditText)findViewById(R.id.et_attention);
		et_matters = (EditText)findViewById(R.id.et_matters);
		et_excepted_date = (EditText)findViewById(R.id.et_expected_date);
		
		rl_submit_to = (RelativeLayout)findViewById(R.id.rl_submit_to);
		rl_advice = (RelativeLayout)findViewById(R.id.rl_advice);
		iv_startor = (CircleImageView)findViewById(R.id.iv_avatar);
		layout_track = (FlowTrackLayout)findViewById(R.id.layout_track);
		
		btn_accept.setOnClickListener(this);
		btn_sendback.setOnClickListener(this);
	}
	
	private void init(){
		setTitleWithoutDoneButton("事件预报");
		initSelectReviwerControl();
		// The intent must carry a serializable NodeRunRec under "NodeRunRec"; every later step
		// dereferences it.
		mNodeRunRec = (NodeRunRec)getIntent().getSerializableExtra("NodeRunRec");
		tv_startor.setText(mNodeRunRec.startor.getUsername());
		tv_flow_name.setText(mNodeRunRec.flow.name);
		tv_reason.setText("申请理由:" + mNodeRunRec.flowRunRec.remark);
		
		// The advice row appears only for the step's own reviewer while its status is 0. The
		// submit-to row is added for node type 0, which is the case where confirmReviewFlow
		// requires a next reviewer.
		if(mNodeRunRec.reviewer.getObjectId().equals(BmobUser.getCurrentUser(this).getObjectId())
				&& mNodeRunRec.status == 0){
			rl_advice.setVisibility(View.VISIBLE);
			if(mNodeRunRec.node.type == 0) rl_submit_to.setVisibility(View.VISIBLE);
		}
		ImageLoader.getInstance().displayImage(mNodeRunRec.startor.getAvatar(), iv_startor, ImageLoadOptions.getOptions());
		layout_track.loadTracks(mNodeRunRec.flowRunRec.getObjectId());
		queryEventPredict();
	}
	
	private void queryEventPredict(){
		BmobQuery<EventPredict> query = new BmobQuery<EventPredict>();
		// The form is looked up by the flow run record rather than the node record, sorted newest
		// first, and only the first match is used.
		query.addWhereEqualTo("flowRec", mNodeRunRec.flowRunRec.getObjectId());
		query.order("-createdAt");
		query.findObjects(this, new FindListener<EventPredict>() {
			
			@Override
			public void onSuccess(List<EventPredict> objects) {
				// An empty result is not an error: the three fields simply stay blank.
				if(objects.size() > 0){
					EventPredict form = objects.get(0);
					et_attention.setText(form.attention);
					et_matters.setText(form.matters);
					et_excepted_date.setText(form.expectedDate.getDate());
				}
			}
			
			@Override
			public void onError(int code, String msg) {
				// A query error leaves the fields blank and shows a read-failure message.
				showErrorMessage(getResources().getString(R.string.apply_form_read_fail));
			}
		});
	}
	
	private void confirmReviewFlow(){
		// Node type 0 cannot be approved until a next reviewer has been picked.
		if(mNodeRunRec.node.type == 0 && mReviewer == null){
			showMessage(getResources().getString(R.string.toast_error_reviewer_null));
		}
		else{
			StringBuilder sb = new StringBuilder();
			// Empty advice only changes the preview text to the default agreeing wording; the
			// empty field text itself is what accpetFlow receives.
			if(TextUtils.isEmpty(et_advice.getText().toString())){
				sb.append("您的审核意见为:").append("同意");
			}
			else{
				sb.append("您的审核意见为:").append(et_advice.getText());
			}
			
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
			.setTitleText("确定要通过审核吗")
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
					// Approval happens only after the user confirms, using the advice text as it
					// is at that moment.
					accpetFlow(et_advice.getText().toString());
				}
			})
			.show();	
		}
	}
			
	private void confirmSendbackFlow(){
		// A rejection requires a reason; with empty advice no dialog is opened.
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
					// The reason shown in the dialog is read again here and handed to the
					// inherited sendbackFlow.
					sendbackFlow(et_advice.getText().toString());
				}
			})
			.show();	
		}
	}

}
