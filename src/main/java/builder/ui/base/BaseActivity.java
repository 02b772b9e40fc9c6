/*
 * Base activity that the app's screens extend for shared UI helpers: a title bar whose back button
 * finishes the activity, a single reused toast, bottom banner messages, success and error dialogs,
 * plain broadcasts, logout and a cloud call that resets a daily log's audit state. The Bmob user
 * and chat managers are fetched in onCreate, so subclasses can use them only after calling
 * super.onCreate. The title helpers look up views by id, so the layout must be set before they are
 * called.
 */
package builder.ui.base;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.im.BmobChatManager;
import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.pedant.SweetAlert.widget.SweetAlertDialog;

import com.lorrabex.GlobalVar;
import com.devspark.appmsg.AppMsg;
import com.solsalio.kl.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {

	protected BmobUserManager userManager;
	protected BmobChatManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userManager = BmobUserManager.getInstance(this);
		manager = BmobChatManager.getInstance(this);
	}

	/**
	 * The layout must contain tv_title, since the lookup result is used without a null check; the
	 * back button is optional and, when present, closes the activity.
	 */
	protected void setTitle(String strTitle) {
		TextView tv = (TextView) this.findViewById(R.id.tv_title);
		tv.setText(strTitle);

		ImageButton ib = (ImageButton) findViewById(R.id.ibtn_back);
		if (null != ib) {

			ib.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}
	}

	/**
	 * Same as setTitle, but also hides the confirm button when the layout has one.
	 */
	protected void setTitleWithoutDoneButton(String strTitle) {
		TextView tv = (TextView) this.findViewById(R.id.tv_title);
		tv.setText(strTitle);

		ImageButton ib = (ImageButton) this.findViewById(R.id.ibtn_confirm);
		if (null != ib) {
			ib.setVisibility(View.GONE);
		}

		ib = (ImageButton) findViewById(R.id.ibtn_back);
		if (null != ib) {

			ib.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
		}
	}

	/**
	 * One toast is kept and reused, so a new message replaces the text of the one on screen
	 * instead of queuing another.
	 */
	private Toast mToast;

	public void ShowToast(final String text) {
		if (!TextUtils.isEmpty(text)) {
			// Posting to the UI thread lets network callbacks on other threads call this; null or
			// empty text is dropped before anything is posted.
			runOnUiThread(new Runnable() {
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(getApplicationContext(), text,
								Toast.LENGTH_LONG);
					} else {
						mToast.setText(text);
					}
					mToast.show();
				}
			});
		}
	}

	/**
	 * Resource-id variant; unlike the string one it has no emptiness check, so every id is shown.
	 */
	public void ShowToast(final int resId) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mToast == null) {
					mToast = Toast.makeText(getApplicationContext(), resId,
							Toast.LENGTH_LONG);
				} else {
					mToast.setText(resId);
				}
				mToast.show();
			}
		});
	}

	public void showMessage(String strMessage) {
		AppMsg.makeText(this, strMessage, AppMsg.STYLE_CONFIRM)
				.setAnimation(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right)
				.setLayoutGravity(Gravity.BOTTOM).show();
	}

	public void showErrorMessage(String strMessage) {
		AppMsg.makeText(this, strMessage, AppMsg.STYLE_ALERT)
				.setAnimation(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right)
				.setLayoutGravity(Gravity.BOTTOM).show();
	}

	protected void sendSimpleBroadcast(String strEventName) {
		Intent intent = new Intent();
		intent.setAction(strEventName);
		sendBroadcast(intent);
	}

	/**
	 * Dismissing the dialog, by its button or otherwise, also finishes the activity.
	 */
	protected void showSuccessDialog(String strTitle, String strText) {
		SweetAlertDialog dlg = new SweetAlertDialog(this,
				SweetAlertDialog.SUCCESS_TYPE);
		dlg.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dlg.setTitleText(strTitle);
		dlg.setContentText(strText);
		dlg.setConfirmText("好的，我知道了");
		dlg.show();
	}

	/**
	 * Leaves the dismiss behaviour to the caller's listener instead of finishing the activity.
	 */
	protected void showSuccessDialog(String strTitle, String strText,
			OnDismissListener listener) {
		SweetAlertDialog dlg = new SweetAlertDialog(this,
				SweetAlertDialog.SUCCESS_TYPE);
		dlg.setOnDismissListener(listener);
		dlg.setTitleText(strTitle);
		dlg.setContentText(strText);
		dlg.setConfirmText("好的，我知道了");
		dlg.show();
	}

	protected void showErrorDialog(String strText) {
		SweetAlertDialog dlg = new SweetAlertDialog(this,
				SweetAlertDialog.ERROR_TYPE);
		dlg.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		// The error text goes into the title slot, as no separate content text is set.
		dlg.setTitleText(strText);
		dlg.setConfirmText("好的，我知道了");
		dlg.show();
	}

	/***
	 * 退出登录
	 */
	public void logout() {
		BmobUserManager.getInstance(getApplicationContext()).logout();
	}


	/**
	 * 更新日志审核状态
	 */
    public void updateDailyAudit(String id, String startTime){
        // Calls the cloud function updateDailyAudit with projectId and date; if building the
        // parameters fails, nothing is sent. Success and failure are only logged, so callers learn
        // nothing of the outcome.
        AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
        JSONObject params = new JSONObject();
        GlobalVar.LOGGER.debug ("日志审核上传参数:"+id+" "+startTime);
        try {
            params.put("projectId", id);
            params.put("date", startTime);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        ace.callEndpoint(this, "updateDailyAudit", params, new CloudCodeListener() {
            @Override
            public void onSuccess(Object object) {
                GlobalVar.LOGGER.debug ("更新日志审核状态为:未审核");
            }
            @Override
            public void onFailure(int code, String msg) {
                GlobalVar.LOGGER.debug ("更新日志审核状态失败!");
            }
        });
    }
}
