/*
 * Shows a project's reports with status 0 in a pull-to-refresh list, lets the user tick some of
 * them and sends the ticked ids to a cloud function that approves them. Loading is paged:
 * queryReportAudit moves mCurPageIndex before asking the Bmob server, and its callbacks either
 * fill mAuditList or roll the index back through handleLoadFail. The inner ReportAdapter reads
 * mAuditList and mSelectedIds directly, so the loaders, the checkboxes and the approval flow all
 * share both lists. A successful approval removes the approved rows locally, clears the selection
 * and reloads from page one.
 */
package builder.ui.daily.audit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import builder.bean.report.ImportantReport;
import builder.control.xlist.XListView;
import builder.ui.report.ImportantReportActivity;
import builder.utils.DateUtils;
import builder.utils.ImageLoadOptions;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.FindListener;
import cn.pedant.SweetAlert.widget.SweetAlertDialog;

import com.lorrabex.BuildCloudFunc;
import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.devspark.appmsg.AppMsg;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import mehdi.sakout.dynamicbox.DynamicBox;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a ProjectAuditActivity, because every query casts getActivity() to it
 * to read the project id.
 */
public class ReportAuditFragment extends Fragment implements XListView.IXListViewListener,
		View.OnClickListener {

	private View view;
	private XListView lv_audit;
	private ReportAdapter mAdapter;
	/**
	 * One-based number of the last page requested; the skip sent to the server is derived from it.
	 */
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	private ArrayList<ImportantReport> mAuditList = new ArrayList<ImportantReport>();
	/**
	 * Object ids of ticked reports; a refresh does not clear this list, only a successful approval
	 * does.
	 */
	private ArrayList<String> mSelectedIds = new ArrayList<String>();
	/**
	 * True until the first successful load; the DynamicBox loading and error layouts are used only
	 * while it is true.
	 */
	private boolean mIsFirstLaunch = true;
	private final String RECORD_NOT_FOUND_TAG = "RecordNotFound";
	private DynamicBox box;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The inflated view is kept in a field and reused when the fragment's view is recreated,
		// so the list, adapter and loaded rows survive and the first query runs only once.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_report_audit, null);
			lv_audit = (XListView) view.findViewById(R.id.lv_audit);
			lv_audit.setPullLoadEnable(true);
			lv_audit.setXListViewListener(this);
			lv_audit.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date((new Date()
					.getTime()))));
			mAdapter = new ReportAdapter(getActivity());
			lv_audit.setAdapter(mAdapter);
			
			// Setup dynamicBox
			box = new DynamicBox(getActivity(), view.findViewById(R.id.main));
			box.setLoadingMessage(getResources().getString(
					R.string.dynaimic_box_loading_message));
			box.setOtherExceptionTitle(getResources().getString(
					R.string.dynaimic_box_exception_title));
			box.setOtherExceptionMessage(getResources().getString(
					R.string.dynaimic_box_exception_message));
			
			// Add custom view
			View emptyCollectionView = inflater.inflate(
					R.layout.view_record_not_found, null);
			box.addCustomView(emptyCollectionView, RECORD_NOT_FOUND_TAG);
			
			// Tapping the error or empty layout retries with a full reload from page one.
			box.setClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					queryReportAudit(false);
				}
			});
			
			onRefresh();
		}
		// A reused view may still be attached to its previous container, and Android refuses to
		// add a view that already has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_audit:
			confirmAuditReport();
			break;
		}
	}

	@Override
	public void onRefresh() {
		queryReportAudit(false);
	}

	@Override
	public void onLoadMore() {
		queryReportAudit(true);
	}

	private void stopLoad() {
		lv_audit.stopRefresh();
		lv_audit.stopLoadMore();
		lv_audit.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date((new Date()
				.getTime()))));
	}

	/**
	 * Undoes the page change made by queryReportAudit: a failed load-more steps back one page, for
	 * example from 3 to 2, and a failed refresh restores the page saved before the index was reset
	 * to 1.
	 */
	private void handleLoadFail(boolean loadMore) {
		if (loadMore) {
			mCurPageIndex--;
		} else {
			mCurPageIndex = mLastPageIndex;
		}
		stopLoad();
	}

	private void queryReportAudit(final boolean loadMore) {
		if (mIsFirstLaunch) {
			// Shows loading layout.
			box.showLoadingLayout();
		}
		
		// The index changes before the request so the skip below can use it; handleLoadFail
		// reverses the change if the request fails.
		if (loadMore) {
			mCurPageIndex++;
		} else {
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}
		BmobQuery<ImportantReport> query = new BmobQuery<ImportantReport>();
		query.addWhereEqualTo("status", 0);
		query.addWhereEqualTo("project",
				((ProjectAuditActivity) getActivity()).getProjectId());
		query.include("user.avatar");
		// Only these columns are fetched; the include above makes user and its avatar come back as
		// objects, which getView needs for report.user.getAvatar().
		query.addQueryKeys("date,user,content");
		query.order("-date");
		
		query.setLimit(BuildConstants.NORMAL_PAGE_SIZE);
		// Skip is the number of rows on earlier pages: with a page size of 10, page 3 skips 20
		// rows and fetches rows 21 to 30.
		query.setSkip((mCurPageIndex - 1) * BuildConstants.NORMAL_PAGE_SIZE);

		query.findObjects(getActivity(), new FindListener<ImportantReport>() {

			@Override
			public void onSuccess(List<ImportantReport> object) {
				// A refresh replaces the rows, while a load-more appends to them.
				if (!loadMore) {
					mAuditList.clear();
				}
				mAuditList.addAll(object);
				mAdapter.notifyDataSetChanged();
				stopLoad();
				if (mIsFirstLaunch) {
					mIsFirstLaunch = false; 
					
					// Hides loading text.
					box.hideAll();
				}
				// This is checked after every successful load, so a refresh that empties the list
				// also shows the not-found view, and rows coming back hide it again.
				if (mAuditList.size() == 0){
					// There is no record to display.
					box.showCustomView(RECORD_NOT_FOUND_TAG);
				} else {
					box.hideAll();
				}
			}

			@Override
			public void onError(int arg0, String arg1) {
				handleLoadFail(loadMore);
				// After the first success, errors only stop the list spinners and keep the rows
				// already shown.
				if (mIsFirstLaunch) {
					box.showExceptionLayout();
				}
			}
		});

	}

	/**
	 * 确认审核通过
	 */
	public void confirmAuditReport() {
		// Nothing is sent when no row is ticked; the user sees a bottom alert instead.
		if (mSelectedIds.size() == 0) {
			showErrorMessage("没有需要审核的报告");
			return;
		}

		new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
				.setTitleText("您确定要通过审核吗?")
				.setContentText("本次总共选中了" + mSelectedIds.size() + "条报告")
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
								// Approval starts only from the confirm button; the cancel button
								// just closes the dialog.
								auditReport();
							}
						}).show();
	}

	/**
	 * 审核通过
	 */
	private void auditReport() {
		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
		JSONObject params = new JSONObject();
		try {
			params.put("userId",
					BmobUser.getCurrentUser(getActivity()).getObjectId());
			// The ids are sent as a single JSON array string inside the params object, built by
			// Gson from the selection list.
			params.put("ids", GlobalVar.GSON.toJson(mSelectedIds));
		} catch (JSONException e) {
			e.printStackTrace();
			// If the params cannot be built, no request is made.
			return;
		}

		ace.callEndpoint(getActivity(), BuildCloudFunc.FUNC_AUDIT_REPORT,
				params, new CloudCodeListener() {

					@Override
					public void onSuccess(Object arg0) {
						// Order matters here: the count and updateAuditList both read
						// mSelectedIds, so the list may be cleared only after them, and the
						// refresh then reloads page one from the server.
						showSuccessDialog("恭喜! 审核成功", "总共" + mSelectedIds.size()
								+ "条报告通过审核");
						updateAuditList();
						mSelectedIds.clear();
						onRefresh();
					}

					@Override
					public void onFailure(int code, String msg) {
						// On failure the selection and the rows are left untouched, so the user
						// can try again.
						showErrorDialog("审核发生错误");
					}
				});

	}

	/**
	 * Removes the approved rows locally so they disappear at once, before the refresh returns; the
	 * iterator's remove is used because removing from the list inside a for-each loop would throw
	 * ConcurrentModificationException.
	 */
	private void updateAuditList() {
		Iterator<ImportantReport> iter = mAuditList.iterator();
		while (iter.hasNext()) {
			if (mSelectedIds.contains(iter.next().getObjectId())) {
				iter.remove();
			}
		}

		mAdapter.notifyDataSetChanged();
	}

	private void showErrorDialog(String text) {
		SweetAlertDialog dlg = new SweetAlertDialog(getActivity(),
				SweetAlertDialog.ERROR_TYPE);
		dlg.setTitleText(text);
		dlg.setConfirmText("好的，我知道了");
		dlg.show();
	}

	private void showSuccessDialog(String title, String text) {
		SweetAlertDialog dlg = new SweetAlertDialog(getActivity(),
				SweetAlertDialog.SUCCESS_TYPE);
		dlg.setTitleText(title);
		dlg.setContentText(text);
		dlg.setConfirmText("好的，我知道了");
		dlg.show();
	}

	/**
	 * Shows a short alert that slides in at the bottom of the screen, instead of a dialog.
	 */
	public void showErrorMessage(String text) {
		AppMsg.makeText(getActivity(), text, AppMsg.STYLE_ALERT)
				.setAnimation(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right)
				.setLayoutGravity(Gravity.BOTTOM).show();
	}

	/**
	 * Adapts the fragment's own mAuditList, so each change to that list must be followed by
	 * notifyDataSetChanged, as the loaders and updateAuditList do.
	 */
	public class ReportAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ReportAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mAuditList.size();
		}

		@Override
		public Object getItem(int position) {
			return mAuditList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids do not stay the same across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Child views are looked up once per inflated row and cached in a ViewHolder in the
			// row's tag, so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_report_audit,
						parent, false);

				holder = new ViewHolder();
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.iv_avatar = (CircleImageView) convertView
						.findViewById(R.id.iv_avatar);
				holder.cb_select = (CheckBox) convertView
						.findViewById(R.id.cb_select);
				holder.rl_content = (RelativeLayout) convertView
						.findViewById(R.id.rl_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ImportantReport report = mAuditList.get(position);
			holder.tv_title.setText("重要信息上报");
			holder.tv_date.setText(DateUtils.toChineseFormat(report.date));
			holder.tv_content.setText(report.content);
			ImageLoader.getInstance().displayImage(report.user.getAvatar(),
					holder.iv_avatar, ImageLoadOptions.getOptions());

			CheckBox cb = holder.cb_select;
			// A recycled row keeps the previous row's checked state, so the box is reset and then
			// set from mSelectedIds, which holds the real selection.
			cb.setChecked(false);
			if (mSelectedIds.contains(report.getObjectId())) {
				cb.setChecked(true);
			}

			// A new listener is set on each bind so that it captures the report now shown in this
			// row; the checkbox has already toggled when onClick runs, so isChecked gives the new
			// state.
			cb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if (cb.isChecked()) {
						mSelectedIds.add(report.getObjectId());
					} else {
						mSelectedIds.remove(report.getObjectId());
					}
				}
			});

			holder.rl_content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							ImportantReportActivity.class);
					// The detail screen receives only the report's object id, under the key id.
					intent.putExtra("id", report.getObjectId());
					startActivity(intent);
				}
			});

			return convertView;
		}
	}

	/**
	 * Holds one row's child views; only getView reads and writes these fields.
	 */
	static class ViewHolder {
		TextView tv_date;
		TextView tv_title;
		TextView tv_content;
		CircleImageView iv_avatar;
		CheckBox cb_select;
		RelativeLayout rl_content;
	}
}
