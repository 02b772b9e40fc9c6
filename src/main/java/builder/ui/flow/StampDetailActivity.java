/*
 * Displays one stamp-use request at a review node and lets the assigned reviewer approve it or
 * send it back. init loads the category and use arrays, reads the NodeRunRec from the intent,
 * fills the header, shows the advice row only to the current reviewer while status is 0, and
 * starts asynchronous loads of the track and the newest StampForm. The buttons open confirmation
 * dialogs that call the inherited accpetFlow or sendbackFlow with the advice text. The inherited
 * mNodeRunRec and mReviewer fields hold the shared state.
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
import builder.bean.flow.StampForm;
import builder.utils.ImageLoadOptions;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;
import cn.pedant.SweetAlert.widget.SweetAlertDialog;

import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/** 印章使用申请单审核*/
public class StampDetailActivity extends FlowReviewActivity implements
		View.OnClickListener {

	private Button btn_accept;
	private Button btn_sendback;
	private TextView tv_startor;
	private TextView tv_flow_name;
	private TextView tv_reason;
	private EditText et_advice;
	private EditText et_category;
	private EditText et_use;
	private EditText et_stamp_number;
	private EditText et_stamp_content;
	private EditText et_submit_to;
	private FlowTrackLayout layout_track;
	private RelativeLayout rl_submit_to;
	private RelativeLayout rl_advice;
	private CircleImageView iv_startor;

	/**
	 * Loaded in init before the query starts, so onSuccess can index them with the 1-based codes
	 * stored on the form.
	 */
	private String[] categoryArray;
	private String[] useArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stamp_detail);

		// initView has to come first because init writes into the bound views.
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
		}
	}

	private void initView() {
		tv_startor = (TextView) findViewById(R.id.tv_startor);
		tv_flow_name = (TextView) findViewById(R.id.tv_flow_name);
		tv_reason = (TextView) findViewById(R.id.tv_reason);
		btn_accept = (Button) findViewById(R.id.btn_accept);
		btn_sendback = (Button) findViewById(R.id.btn_sendback);
		et_advice = (EditText) findViewById(R.id.et_advice);
		et_category = (EditText) findViewById(R.id.et_category);
		et_use = (EditText) findViewById(R.id.et_use);
		et_stamp_number = (EditText) findViewById(R.id.et_stamp_number);
		et_stamp_content = (EditText) findViewById(R.id.et_stamp_content);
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
		setTitleWithoutDoneButton("印章使用申请");
		initSelectReviwerControl();
		categoryArray = getResources().getStringArray(R.array.stamp_category);
		useArray = getResources().getStringArray(R.array.stamp_use);
		// The "NodeRunRec" extra must be present, with startor, flow, flowRunRec, reviewer and
		// node set, since each is read directly.
		mNodeRunRec = (NodeRunRec) getIntent().getSerializableExtra(
				"NodeRunRec");
		tv_startor.setText(mNodeRunRec.startor.getUsername());
		tv_flow_name.setText(mNodeRunRec.flow.name);
		tv_reason.setText("申请理由:" + mNodeRunRec.flowRunRec.remark);
		// Only the current reviewer of a node with status 0 sees the advice row.
		if (mNodeRunRec.reviewer.getObjectId().equals(
				BmobUser.getCurrentUser(this).getObjectId())
				&& mNodeRunRec.status == 0) {
			rl_advice.setVisibility(View.VISIBLE);
			// Here the submit-to row depends on node type 0, the same condition under which
			// confirmReviewFlow demands a chosen reviewer.
			if (mNodeRunRec.node.type == 0) {
				rl_submit_to.setVisibility(View.VISIBLE);
			}
		}
		ImageLoader.getInstance().displayImage(mNodeRunRec.startor.getAvatar(),
				iv_startor, ImageLoadOptions.getOptions());

		// Both loads run asynchronously; the form fields stay as laid out until the query returns.
		layout_track.loadTracks(mNodeRunRec.flowRunRec.getObjectId());
		queryStampForm();
	}

	private void queryStampForm() {
		BmobQuery<StampForm> query = new BmobQuery<StampForm>();
		// Forms are matched by the flow run's object id and ordered newest first by createdAt.
		query.addWhereEqualTo("flowRec", mNodeRunRec.flowRunRec.getObjectId());
		query.order("-createdAt");
		query.findObjects(this, new FindListener<StampForm>() {

			@Override
			public void onError(int arg0, String arg1) {

				showErrorMessage(getResources().getString(
						R.string.apply_form_read_fail));
			}

			@Override
			public void onSuccess(List<StampForm> objects) {
				// With no forms the fields stay unchanged. Otherwise codes map to index code - 1:
				// use 1 shows useArray[0], and category 3 shows categoryArray[2].
				if (objects.size() > 0) {
					StampForm form = objects.get(0);
					et_category.setText(categoryArray[form.category - 1]);
					et_use.setText(useArray[form.use - 1]);
					// number is an int, so it is turned into text before display.
					et_stamp_number.setText(Integer.toString(form.number));
					et_stamp_content.setText(form.content);
				}

			}
		});
	}

	private void confirmReviewFlow() {
		// For node type 0, approval is blocked until a reviewer is chosen; other node types go
		// straight to the dialog.
		if (mNodeRunRec.node.type == 0 && mReviewer == null) {
			showMessage(getResources().getString(
					R.string.toast_error_reviewer_null));
		} else {
			StringBuilder sb = new StringBuilder();
			// An empty advice shows "同意" in the dialog, while accpetFlow still receives the raw,
			// possibly empty, text.
			if (TextUtils.isEmpty(et_advice.getText().toString())) {
				sb.append("您的审核意见为:").append("同意");
			} else {

				sb.append("您的审核意见为:").append(et_advice.getText());
			}

			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
					.setTitleText("确定要通过审核吗").setContentText(sb.toString())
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
									// The dialog closes first, and the advice is read again at
									// confirm time, so edits made while the dialog was open are
									// included.
									sDialog.dismiss();
									accpetFlow(et_advice.getText().toString());
								}
							}).show();
		}
	}

	private void confirmSendbackFlow() {
		// Sending back needs a non-empty reason; without one only a toast appears.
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
									// The reason passed here is read when the user confirms, not
									// when the dialog was opened.
									sendbackFlow(et_advice.getText()
											.toString());
								}
							}).show();
		}
	}

}
