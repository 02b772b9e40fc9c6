/*
 * Shows a submitted bid staffing application together with its approval track, and lets the
 * assigned reviewer approve it or send it back. onCreate binds the views first. Then init reads
 * the NodeRunRec from the intent, fills the header, loads the track and queries the saved form
 * fields asynchronously. The advice area appears only when the current user is this node's
 * reviewer and its status is 0. For nodes of type 0, the next-reviewer picker appears as well. The
 * approve and send-back buttons each open a confirmation dialog, and only its confirm button
 * passes the advice text to accpetFlow or sendbackFlow.
 */
package builder.ui.flow;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import builder.bean.flow.BidForm;
import builder.bean.flow.NodeRunRec;
import builder.utils.DateUtils;
import builder.utils.ImageLoadOptions;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;
import cn.pedant.SweetAlert.widget.SweetAlertDialog;

import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * 投标拟派申请表审核详情
 */
public class BidDetailActivity extends FlowReviewActivity implements
		View.OnClickListener {
	private TextView tv_startor;
	private TextView tv_flow_name;
	private TextView tv_reason;
	private Button btn_accept;
	private Button btn_sendback;
	private EditText et_advice;
	private RelativeLayout rl_advice;
	private RelativeLayout rl_submit_to;
	private EditText et_submit_to;
	private CircleImageView iv_startor;
	/**
	 * Shows the run record's approval history, loaded through loadTracks.
	 */
	private FlowTrackLayout layout_track;

	private EditText et_project_name;
	private EditText et_owner;
	private EditText et_contact;
	private EditText et_contact_number;
	private EditText et_opening_date;
	private EditText et_funds_source;
	private EditText et_project_summary;
	private EditText et_project_place;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bid_detail);

		initView();
		init();
	}

	private void initView() {
		tv_startor = (TextView) findViewById(R.id.tv_startor);
		tv_flow_name = (TextView) findViewById(R.id.tv_flow_name);
		tv_reason = (TextView) findViewById(R.id.tv_reason);
		btn_accept = (Button) findViewById(R.id.btn_accept);
		btn_sendback = (Button) findViewById(R.id.btn_sendback);
		et_advice = (EditText) findViewById(R.id.et_advice);
		et_opening_date = (EditText) findViewById(R.id.et_opening_date);
		et_owner = (EditText) findViewById(R.id.et_owner);
		et_contact = (EditText) findViewById(R.id.et_contact);
		et_contact_number = (EditText) findViewById(R.id.et_contact_number);
		et_funds_source = (EditText) findViewById(R.id.et_funds_source);
		et_project_name = (EditText) findViewById(R.id.et_project_name);
		et_project_place = (EditText) findViewById(R.id.et_project_place);
		et_project_summary = (EditText) findViewById(R.id.et_project_summary);
		et_submit_to = (EditText) findViewById(R.id.et_submit_to);
		rl_submit_to = (RelativeLayout) findViewById(R.id.rl_submit_to);
		rl_advice = (RelativeLayout) findViewById(R.id.rl_advice);
		iv_startor = (CircleImageView) findViewById(R.id.iv_avatar);
		layout_track = (FlowTrackLayout) findViewById(R.id.layout_track);

		et_submit_to.setOnClickListener(this);
		rl_submit_to.setOnClickListener(this);
		btn_accept.setOnClickListener(this);
		btn_sendback.setOnClickListener(this);
	}

	private void init() {
		setTitleWithoutDoneButton("投标人员拟派申请");
		// Sets up reviewer selection; confirmReviewFlow later requires mReviewer on type-0 nodes.
		initSelectReviwerControl();

		// Precondition: the launching intent must carry a NodeRunRec extra, since every later step
		// reads its startor, flow, flowRunRec, reviewer and node.
		mNodeRunRec = (NodeRunRec) getIntent().getSerializableExtra(
				"NodeRunRec");
		tv_startor.setText(mNodeRunRec.startor.getUsername());
		tv_flow_name.setText(mNodeRunRec.flow.name);
		tv_reason.setText(new StringBuilder().append("申请理由:")
				.append(mNodeRunRec.flowRunRec.remark));
		// Editing controls are revealed only for the assigned reviewer while status is 0. A viewer
		// whose id differs, or a record with any other status, keeps them hidden.
		if (mNodeRunRec.reviewer.getObjectId().equals(
				BmobUser.getCurrentUser(this).getObjectId())
				&& mNodeRunRec.status == 0) {
			rl_advice.setVisibility(View.VISIBLE);
			// Only type-0 nodes let the reviewer choose who the flow goes to next.
			if (mNodeRunRec.node.type == 0) {
				rl_submit_to.setVisibility(View.VISIBLE);
			}
		}
		ImageLoader.getInstance().displayImage(mNodeRunRec.startor.getAvatar(),
				iv_startor, ImageLoadOptions.getOptions());
		// The track and the form query are both keyed by the flow run record's object id.
		layout_track.loadTracks(mNodeRunRec.flowRunRec.getObjectId());

		queryBidForm();
	}

	private void queryBidForm() {
		BmobQuery<BidForm> query = new BmobQuery<BidForm>();
		// Forms are matched by their flowRec field; the minus sign sorts by createdAt descending,
		// so the newest form comes first.
		query.addWhereEqualTo("flowRec", mNodeRunRec.flowRunRec.getObjectId());
		query.order("-createdAt");
		query.findObjects(this, new FindListener<BidForm>() {

			@Override
			public void onError(int arg0, String arg1) {
				// On a failed query the fields stay empty and an error message is shown.
				showErrorMessage(getResources().getString(R.string.apply_form_read_fail));
			}

			@Override
			public void onSuccess(List<BidForm> objects) {
				// Only the newest form is shown; an empty result leaves the fields blank without
				// any message.
				if (objects.size() > 0) {
					BidForm form = objects.get(0);
					// The stored opening date carries a time part, which removeHms strips for
					// display.
					et_opening_date.setText(DateUtils.removeHms(form.openingDate.getDate()));
					et_owner.setText(form.owner);
					et_contact.setText(form.contact);
					et_contact_number.setText(form.contactNumber);
					et_funds_source.setText(form.fundsSource);
					et_project_name.setText(form.projectName);
					et_project_place.setText(form.projectPlace);
					et_project_summary.setText(form.projectSummary);
					((ScrollView)findViewById(R.id.scrollview)).scrollTo(0, 0);
				}
			}
		});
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
		}
	}

	private void confirmReviewFlow() {
		// A type-0 node must have a next reviewer before approval; other node types approve
		// without one.
		if (mNodeRunRec.node.type == 0 && mReviewer == null) {
			showMessage(getResources().getString(
					R.string.toast_error_reviewer_null));
		} else {
			StringBuilder sb = new StringBuilder();
			// Empty advice is shown as the default approval wording in the dialog, but accpetFlow
			// still receives the raw, empty text.
			if (TextUtils.isEmpty(et_advice.getText().toString())) {
				sb.append("您的审核意见为:").append("同意");
			} else {
				sb.append("您的审核意见为:").append(et_advice.getText());
			}
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("确定要通过审核吗")
					.setContentText(sb.toString())
					.setCancelText("再想想")
					.setConfirmText("是的,我确定")
					.showCancelButton(true)
					.setCancelClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
								}
							})
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									// The flow action runs only from the confirm button; cancel
									// just closes the dialog.
									sDialog.dismiss();
									accpetFlow(et_advice.getText().toString());
								}
							}).show();
		}
	}

	private void confirmSendbackFlow() {
		// Send-back requires a reason: with empty advice no dialog opens, and a message asks for
		// one.
		if (!TextUtils.isEmpty(et_advice.getText().toString())) {
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("您确定要驳回该申请吗")
					.setContentText("驳回原因:" + et_advice.getText())
					.setCancelText("再想想").setConfirmText("是的,我确定")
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
							sendbackFlow(et_advice.getText().toString());
						}
					}).show();
		} else {
			showMessage(getResources().getString(
					R.string.toast_error_sendback_reason_null));
		}
	}
}
