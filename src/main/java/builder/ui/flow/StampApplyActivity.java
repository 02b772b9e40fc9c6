/*
 * Collects a stamp-use application and submits it as a parameter map through the inherited
 * applyFlow. The flow id comes from the "FlowId" intent extra. Category and use are picked from
 * resource string arrays in list dialogs and held as 1-based codes, where 0 means not chosen yet.
 * startFlow checks the fields in a fixed order and stops at the first missing one, then requires a
 * chosen reviewer, adds the CC users' object ids as JSON, and submits.
 */
package builder.ui.flow;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import builder.utils.DialogUtils;
import builder.view.UserLayout;

import cn.bmob.v3.BmobUser;

import com.lorrabex.GlobalVar;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 申请公章使用
 * 
 */
public class StampApplyActivity extends FlowApplyActivity implements
		View.OnClickListener {

	private EditText et_reason;
	private EditText et_category;
	private EditText et_use;
	private EditText et_stamp_number;
	private EditText et_stamp_content;
	private ImageButton ibtn_confirm;
	private UserLayout layout_cc;

	private String[] categoryArray;
	private String[] useArray;

	/**
	 * Stays 0 until a dialog choice is made; picking the third item stores 3. mStampUse follows
	 * the same rule.
	 */
	private int mStampCategory;
	private int mStampUse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stamp_apply);
		initView();
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The CC layout is released here, after the superclass teardown.
		layout_cc.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_category:
			selectStampCategory();
			break;
		case R.id.et_use:
			selectStampUse();
			break;
		case R.id.ibtn_confirm:
			startFlow();
			break;
		}
	}

	private void initView() {
		setTitle("印章使用申请");
		et_reason = (EditText) findViewById(R.id.et_reason);
		et_category = (EditText) findViewById(R.id.et_category);
		et_use = (EditText) findViewById(R.id.et_use);
		et_stamp_number = (EditText) findViewById(R.id.et_stamp_number);
		et_stamp_content = (EditText) findViewById(R.id.et_stamp_content);
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		layout_cc = (UserLayout) findViewById(R.id.layout_cc);

		ibtn_confirm.setOnClickListener(this);
		et_category.setOnClickListener(this);
		et_use.setOnClickListener(this);
		// Called after all views are bound.
		initSelectReviwerControl();
	}

	private void init() {
		mFlowId = getIntent().getStringExtra("FlowId");
		// The review screen reads stored codes back from these same arrays with code - 1, so the
		// order of items must match on both screens.
		categoryArray = getResources().getStringArray(R.array.stamp_category);
		useArray = getResources().getStringArray(R.array.stamp_use);
	}

	private void selectStampCategory() {
		DialogUtils.getAlertDialog(this, true).setItems(categoryArray,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Storing which + 1 keeps 0 free to mean "not selected", which startFlow
						// checks.
						mStampCategory = which + 1;
						et_category.setText(categoryArray[which]);
					}
				}).show();
	}

	private void selectStampUse() {
		DialogUtils.getAlertDialog(this, true).setItems(useArray,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mStampUse = which + 1;
						et_use.setText(useArray[which]);
					}
				}).show();
	}

	private void startFlow() {
		// Each check returns early, so the user only sees the first problem; the reviewer check
		// comes after all the field checks.
		if (TextUtils.isEmpty(et_reason.getText().toString())) {
			showMessage("请填写申请理由");
			return;
		}
		if (mStampCategory == 0) {
			showMessage("请选择用章类别");
			return;
		}
		if (mStampUse == 0) {
			showMessage("请选择印章用途");
			return;
		}
		if (TextUtils.isEmpty(et_stamp_number.getText().toString())) {
			showMessage("请填写盖章份数");
			return;
		}
		if (TextUtils.isEmpty(et_stamp_content.getText().toString())) {
			showMessage("请填写盖章内容");
			return;
		}

		if (mReviewer != null) {
			ArrayList<User> users = layout_cc.getUsers();
			ArrayList<String> cc = new ArrayList<String>();
			// CC ids follow the layout's order; with no CC users Gson writes "[]".
			for (User u : users) {
				cc.add(u.getObjectId());
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userId", BmobUser.getCurrentUser(this).getObjectId());
			map.put("flowId", mFlowId);
			map.put("nextUserId", mReviewer.getObjectId());
			map.put("reason", et_reason.getText().toString());
			map.put("type", 2);
			map.put("cc", GlobalVar.GSON.toJson(cc));
			map.put("category", mStampCategory);
			map.put("use", mStampUse);
			// The count is parsed last, before applyFlow; text such as "3份" shows a message and
			// nothing is submitted.
			try {
				map.put("number",
						Integer.parseInt(et_stamp_number.getText().toString()));
			} catch (NumberFormatException e) {
				showMessage("请填写正确的盖章份数");
				return;
			}
			map.put("content", et_stamp_content.getText().toString());
			applyFlow(map);
		} else {
			showMessage("请选择流程审批人");
		}
	}
}
