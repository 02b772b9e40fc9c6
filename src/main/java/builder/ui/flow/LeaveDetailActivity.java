/*
 * Displays one leave request at a review node and lets the assigned reviewer approve it or send it
 * back. onCreate binds the views first, then init reads the NodeRunRec passed in the intent, fills
 * the header, decides which input rows to show, and starts two asynchronous loads: the run's track
 * and the newest LeaveForm for that run. Each button leads to a confirmation dialog, and only
 * confirming calls the inherited accpetFlow or sendbackFlow with the advice text. The inherited
 * mNodeRunRec and mReviewer fields are the state these methods share.
 */
package builder.ui.flow;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import builder.bean.flow.LeaveForm;
import builder.bean.flow.NodeRunRec;
import builder.utils.ImageLoadOptions;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;
import cn.pedant.SweetAlert.widget.SweetAlertDialog;

import com.lorrabex.GlobalVar;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/** 请假审核*/
public class LeaveDetailActivity extends FlowReviewActivity implements
		View.OnClickListener {

	private Button btn_accept;
	private Button btn_sendback;
	private TextView tv_startor;
	private TextView tv_flow_name;
	private TextView tv_reason;
	private EditText et_advice;
	private EditText et_date;
	private EditText et_category;
	private EditText et_days;
	private EditText et_handover;
	private FlowTrackLayout layout_track;
	private RelativeLayout rl_submit_to;
	private RelativeLayout rl_advice;
	private CircleImageView iv_startor;

	/**
	 * Filled only when the form query succeeds and indexed with category - 1, so stored categories
	 * are 1-based: category 2 shows element 1.
	 */
	private String[] categoryArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leave_detail);
		initView();
		// init must run after initView because it writes into the views that initView looks up.
		init();
	}

	@Override
	public void onClick(View v) {
		// Only the two buttons register this listener, so any other id falls through without
		// action.
		switch (v.getId()) {
		case R.id.btn_accept:
			confirmReviewFlow();
			break;
		case R.id.btn_sendback:
			confirmSendbackFlow();
			break;
		}
	}

	private void initView() {
		tv_startor = (TextView) findViewById(R.id.tv_startor);
		tv_flow_name = (TextView) findViewById(R.id.tv_flow_name);
		tv_reason = (TextView) findViewById(R.id.tv_reason);
		btn_accept = (Button) findViewById(R.id.btn_accept);
		btn_sendback = (Button) findViewById(R.id.btn_sendback);
		et_advice = (EditText) findViewById(R.id.et_advice);
		et_date = (EditText) findViewById(R.id.et_date);
		et_category = (EditText) findViewById(R.id.et_category);
		et_days = (EditText) findViewById(R.id.et_days);
		et_handover = (EditText) findViewById(R.id.et_handover);
		rl_submit_to = (RelativeLayout) findViewById(R.id.rl_submit_to);
		rl_advice = (RelativeLayout) findViewById(R.id.rl_advice);
		iv_startor = (CircleImageView) findViewById(R.id.iv_avatar);
		layout_track = (FlowTrackLayout) findViewById(R.id.layout_track);

		btn_accept.setOnClickListener(this);
		btn_sendback.setOnClickListener(this);
	}

	private void init() {
		setTitleWithoutDoneButton("请假申请");
		initSelectReviwerControl();
		// The "NodeRunRec" extra must be present, with startor, flow, flowRunRec, reviewer and
		// node set, since each is read directly below.
		mNodeRunRec = (NodeRunRec) getIntent().getSerializableExtra(
				"NodeRunRec");
		tv_startor.setText(mNodeRunRec.startor.getUsername());
		tv_flow_name.setText(mNodeRunRec.flow.name);
		tv_reason.setText("申请理由:" + mNodeRunRec.flowRunRec.remark);
		// The advice row is shown only when the signed-in user is this node's reviewer and status
		// is 0; otherwise it keeps its layout visibility.
		if (mNodeRunRec.reviewer.getObjectId().equals(
				BmobUser.getCurrentUser(this).getObjectId())
				&& mNodeRunRec.status == 0) {
			rl_advice.setVisibility(View.VISIBLE);
			GlobalVar.LOGGER.debug(mNodeRunRec.node.nextIds);
			// The submit-to row additionally needs nextIds to be both non-null and non-empty.
			if (mNodeRunRec.node.nextIds != null
					&& !mNodeRunRec.node.nextIds.equals("")) {
				rl_submit_to.setVisibility(View.VISIBLE);
			}
		}
		ImageLoader.getInstance().displayImage(mNodeRunRec.startor.getAvatar(),
				iv_startor, ImageLoadOptions.getOptions());

		// Both loads are asynchronous, so the form fields keep their layout values until the query
		// below returns.
		layout_track.loadTracks(mNodeRunRec.flowRunRec.getObjectId());
		queryLeaveForm(mNodeRunRec.getObjectId());
	}

	private void queryLeaveForm(String nodeRecId) {
		BmobQuery<LeaveForm> query = new BmobQuery<LeaveForm>();
		// Forms are matched by the flow run's object id, not by the node record id passed in, and
		// sorted newest first.
		query.addWhereEqualTo("flowRec", mNodeRunRec.flowRunRec.getObjectId());
		query.order("-createdAt");
		query.findObjects(this, new FindListener<LeaveForm>() {

			@Override
			public void onError(int arg0, String arg1) {
				showErrorMessage(getResources().getString(
						R.string.apply_form_read_fail));

			}

			@Override
			public void onSuccess(List<LeaveForm> objects) {
				// An empty result leaves the fields untouched; otherwise only the newest form is
				// shown.
				if (objects.size() > 0) {
					categoryArray = getResources().getStringArray(
							R.array.leave_category);
					LeaveForm form = objects.get(0);
					et_category.setText(categoryArray[form.category - 1]);
					et_date.setText(form.date.getDate());
					et_days.setText(Integer.toString(form.days));
					et_handover.setText(form.handover);
				}

			}
		});

	}

	private void confirmReviewFlow() {
		// For node type 0, approval is blocked with a toast until a reviewer is chosen; other node
		// types skip this check.
		if (mNodeRunRec.node.type == 0 && mReviewer == null) {
			showMessage(getResources().getString(
					R.string.toast_error_reviewer_null));
		} else {
			StringBuilder sb = new StringBuilder();
			// An empty advice shows "同意" in the dialog, but accpetFlow still receives the raw,
			// possibly empty, text.
			if (TextUtils.isEmpty(et_advice.getText().toString())) {
				sb.append("您的审核意见为:").append("同意");
			} else {

				sb.append("您的审核意见为:").append(et_advice.getText());
			}

			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("您确定要通过审核吗").setContentText(sb.toString())
					.setCancelText("再想想").setConfirmText("是的,我确定")
					.showCancelButton(true)
					.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismiss();
						}
					})
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									// The dialog is dismissed before the flow call, and the advice
									// is read again at that moment rather than when the dialog was
									// built.
									sDialog.dismiss();
									accpetFlow(et_advice.getText().toString());
								}
							}).show();
		}
	}

	private void confirmSendbackFlow() {
		// Unlike approval, sending back requires a non-empty reason; no dialog is shown without
		// one.
		if (TextUtils.isEmpty(et_advice.getText().toString())) {
			showMessage(getResources().getString(
					R.string.toast_error_sendback_reason_null));
		} else {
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
					.setConfirmClickListener(
							new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									sendbackFlow(et_advice.getText().toString());
								}
							}).show();
		}
	}

}
