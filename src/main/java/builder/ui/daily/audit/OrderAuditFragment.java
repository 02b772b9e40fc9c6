/*
 * Lists a project's work orders with status 0 in a pull-to-refresh list, lets the user tick some
 * and sends the ticked ids to a cloud function that audits them. queryOrderAudit pages through the
 * orders newest first. A refresh restarts at page 1, load-more appends the next page, and
 * handleLoadFail rolls the page counters back when a query fails. The adapter reads mAuditList and
 * writes mSelectedIds as boxes are ticked. confirmAuditOrder asks for confirmation and auditOrder
 * calls the endpoint; on success the ticked rows are dropped, the selection is cleared and the
 * list is refreshed, while a DynamicBox overlay shows loading, error or empty states.
 */
package builder.ui.daily.audit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import builder.bean.order.WorkOrder;
import builder.control.xlist.XListView;
import builder.control.xlist.XListView.IXListViewListener;
import builder.ui.order.ContactLetterActivity;
import builder.ui.order.QuanlityNoticeActivity;
import builder.ui.order.SafetyNoticeActivity;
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
 * Must be hosted by ProjectAuditActivity, because queryOrderAudit casts getActivity() to it to
 * read the project id.
 */
public class OrderAuditFragment extends Fragment implements IXListViewListener, OnClickListener {
	/**
	 * 1-based page last requested; the query skips (mCurPageIndex - 1) pages of NORMAL_PAGE_SIZE
	 * rows.
	 */
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	/**
	 * Rows shown by OrderAdapter, in server order; a refresh replaces them and load-more appends
	 * to them.
	 */
	private ArrayList<WorkOrder> mAuditList = new ArrayList<WorkOrder>();
	/**
	 * Object ids of ticked orders, kept across refreshes so getView re-ticks rows whose ids are
	 * still listed; cleared only after a successful audit.
	 */
	private ArrayList<String> mSelectedIds = new ArrayList<String>();
	private OrderAdapter mAdapter;
	/**
	 * Root view kept across onCreateView calls so the list, adapter and loaded rows survive when
	 * the pager destroys and recreates the fragment's view.
	 */
	private View view; 
	private XListView lv_audit;
	/**
	 * True until the first query succeeds; while true each query shows the full-screen loading
	 * layout and a failure shows the exception layout.
	 */
	private boolean mIsFirstLaunch = true;
	private DynamicBox box;
	private final String RECORD_NOT_FOUND_TAG = "RecordNotFound";
	
	public OrderAuditFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The UI is built and the first load started only once per fragment instance; later calls
		// reuse the same view.
		if(view == null) {
			view = inflater.inflate(R.layout.fragment_work_order_audit, null);
			// 控件设置
			lv_audit = (XListView) view.findViewById(R.id.lv_audit);
			lv_audit.setPullLoadEnable(true);
	        lv_audit.setXListViewListener(this);
	        lv_audit.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
			mAdapter = new OrderAdapter(getActivity());
			lv_audit.setAdapter(mAdapter);
			
			// 动态界面
			box = new DynamicBox(getActivity(), view.findViewById(R.id.main));
			box.setLoadingMessage(getResources().getString(R.string.dynaimic_box_loading_message));
			box.setOtherExceptionTitle(getResources().getString(R.string.dynaimic_box_exception_title));
			box.setOtherExceptionMessage(getResources().getString(R.string.dynaimic_box_exception_message));
			View emptyCollectionView = inflater.inflate(R.layout.view_record_not_found, null);
			box.addCustomView(emptyCollectionView, RECORD_NOT_FOUND_TAG);
			// Tapping the error or empty overlay retries as a refresh from page 1.
			box.setClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					queryOrderAudit(false);
				}
			});
			onRefresh();
		}
		
        // A reused view may still be attached to its old container, and adding a view that already
        // has a parent throws, so it is detached first.
        ViewGroup parent = (ViewGroup) view.getParent();
        if(parent != null) {
            parent.removeView(view);
        }
		return view;
	}

	/**
	 * Only btn_audit is handled; any other id is ignored.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch(id){
		case R.id.btn_audit:
			confirmAuditOrder();
			break;
		}
	}
	
	@Override
	public void onRefresh() {
		queryOrderAudit(false);
	}

	@Override
	public void onLoadMore() {
		queryOrderAudit(true);
	}
	
	private void stopLoad(){
		lv_audit.stopRefresh();
        lv_audit.stopLoadMore();
        lv_audit.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}
	
	/**
	 * Undoes the page step taken by queryOrderAudit. Example: on page 3 a failed load-more moves 4
	 * back to 3, and a failed refresh moves 1 back to mLastPageIndex, 3, because the rows loaded
	 * so far stay on screen.
	 */
	private void handleLoadFail(boolean loadMore){
		if(loadMore){
			mCurPageIndex--;
		} else {
			mCurPageIndex = mLastPageIndex;
		}
		stopLoad();
	}
	
	/**
	 * Type 1 opens SafetyNoticeActivity and 2 QuanlityNoticeActivity, both given recId and the
	 * work-order object id; type 3 opens ContactLetterActivity with recId only; any other type
	 * does nothing.
	 */
	private void showWorkOrderDetail(WorkOrder workOrder){
		switch(workOrder.type){
		case 1:{
			Intent intent = new Intent(getActivity(), SafetyNoticeActivity.class);
			intent.putExtra("id", workOrder.recId);
			intent.putExtra("WorkOrderId", workOrder.getObjectId());
			startActivity(intent);
		} break;
				
		case 2:{
			Intent intent = new Intent(getActivity(), QuanlityNoticeActivity.class);
			intent.putExtra("id", workOrder.recId);
			intent.putExtra("WorkOrderId", workOrder.getObjectId());
			startActivity(intent);
		} break;
		
		case 3:{
			Intent intent = new Intent(getActivity(), ContactLetterActivity.class);
			intent.putExtra("id", workOrder.recId);
			startActivity(intent);
		} break;
		}
	}
	
	/**
	 * Fetches one page of status-0 orders for the host project, newest date first, with only the
	 * listed fields plus the user and the user's avatar.
	 */
	private void queryOrderAudit(final boolean loadMore){
		if(mIsFirstLaunch)
			box.showLoadingLayout();
		
		// The page index moves before the request because the skip is computed from it.
		if(loadMore)
			mCurPageIndex += 1;
		else {
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}
		
		BmobQuery<WorkOrder> query = new BmobQuery<WorkOrder>();
		query.addWhereEqualTo("status", 0);
		query.addWhereEqualTo("project", ((ProjectAuditActivity)getActivity()).getProjectId());
		query.include("user.avatar");
		query.addQueryKeys("date,user,type,content,recId");
		query.order("-date");
		query.setLimit(BuildConstants.NORMAL_PAGE_SIZE);
		// Example: if the page size were 10, page 3 would skip 20 rows and return rows 21 to 30.
		query.setSkip((mCurPageIndex - 1) * BuildConstants.NORMAL_PAGE_SIZE); 
		query.findObjects(getActivity(), new FindListener<WorkOrder>() {
			@Override
			public void onSuccess(List<WorkOrder> objects) {
				// A refresh clears the list only when the new page arrives, so the old rows stay
				// visible while loading.
				if(!loadMore)
					mAuditList.clear();
				
				mAuditList.addAll(objects);
				mAdapter.notifyDataSetChanged();
				
				stopLoad();
				
				if(mIsFirstLaunch){
					mIsFirstLaunch = false;
					box.hideAll();
				}
				
				// An empty result shows the not-found view; any rows hide every overlay, including
				// a not-found view left by an earlier load.
				if(mAuditList.size() == 0){
					box.showCustomView(RECORD_NOT_FOUND_TAG);
				} else {
					box.hideAll();
				}
			}

			@Override
			public void onError(int fail_code, String fail_message) {
				handleLoadFail(loadMore);
				
				// After the first success no overlay is shown on error; the list keeps its rows
				// and only the pull indicators stop.
				if(mIsFirstLaunch){
					box.showExceptionLayout();
				}
			}
		});
	}
	
	/**
	 * Called by the host activity's audit button. With nothing ticked it shows a bottom alert;
	 * otherwise the dialog shows the ticked count and only its confirm button calls auditOrder.
	 */
	public void confirmAuditOrder(){
		if(mSelectedIds.size() == 0){
			showErrorMessage("没有需要审核的指令");
		} else {
			new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
					.setTitleText("您确定要通过审核吗?")
					.setContentText("本次总共选中了" + mSelectedIds.size() + "条指令")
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
							auditOrder();
						}
					})
					.show();
		}
	}
	
	/**
	 * Sends the current user's id and the ticked ids, serialized by Gson to a JSON array string,
	 * to the audit cloud function.
	 */
	private void auditOrder() {
		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
		JSONObject params = new JSONObject();
		try {
			params.put("userId", BmobUser.getCurrentUser(getActivity()).getObjectId());
			params.put("ids", GlobalVar.GSON.toJson(mSelectedIds));
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		ace.callEndpoint(getActivity(), BuildCloudFunc.FUNC_AUDIT_ORDER, params, new CloudCodeListener() {

			@Override
			public void onSuccess(Object object) {
				// 显示成功消息
				showSuccessDialog("恭喜! 审核成功", "总共" + mSelectedIds.size() + "条指令通过审核");
				
				// 审核成功后，从列表中删除被选中的指令
				updateAuditList();
				// Cleared only after the dialog text and updateAuditList have used the ids; the
				// refresh that follows then reloads page 1 from the server.
				mSelectedIds.clear();
				
				// 刷新列表
				onRefresh();
			}

			// On failure the selection and the list are left as they were, so the user can confirm
			// again.
			@Override
			public void onFailure(int code, String msg) {
				showErrorDialog("审核发生错误");
			}
		
		});
	}
	
	/**
	 * Removal goes through the iterator, since removing from mAuditList inside a for-each loop
	 * would throw ConcurrentModificationException.
	 */
	private void updateAuditList(){
		// 从列表中删除被选中的指令
		Iterator<WorkOrder> iter = mAuditList.iterator();
		while(iter.hasNext()){
			WorkOrder order = iter.next();
			if(mSelectedIds.contains(order.getObjectId())) {
				iter.remove();
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	
	private void showErrorDialog(String text) {
		SweetAlertDialog dlg = new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE);
	    dlg.setTitleText(text);
	    dlg.setConfirmText("好的，我知道了");
	    dlg.show();
	}
	
	private void showSuccessDialog(String title, String text) {
		SweetAlertDialog dlg = new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE);
	    dlg.setTitleText(title);
	    dlg.setContentText(text);
	    dlg.setConfirmText("好的，我知道了");
	    dlg.show();
	}
	
	public void showErrorMessage(String text) {
		AppMsg.makeText(getActivity(), text, AppMsg.STYLE_ALERT)
			.setAnimation(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
			.setLayoutGravity(Gravity.BOTTOM)
			.show();
	}
	
	/**
	 * Child views of one list row, stored as the row view's tag so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		TextView tv_date;				// 数据的时间
		TextView tv_title;				// 指令类型
		TextView tv_content;			// 内容
		TextView tv_status;
		CircleImageView iv_avatar;
		CheckBox cb_select;
		RelativeLayout rl_content;
	}
	
	/**
	 * Non-static so it reads the fragment's mAuditList and writes its mSelectedIds directly.
	 */
	public class OrderAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		public OrderAdapter(Context context) {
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
			// The position serves as the id, so ids change whenever rows are added or removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// A null convertView means no recycled row is available, so a new one is inflated and
			// its holder attached.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_work_order_audit, parent, false);
				
				holder = new ViewHolder();
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
				holder.iv_avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
				holder.cb_select = (CheckBox) convertView.findViewById(R.id.cb_select);
				holder.rl_content = (RelativeLayout) convertView.findViewById(R.id.rl_content);
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final WorkOrder order = mAuditList.get(position);
			
			// An unknown type leaves the title empty.
			String title = "";
			switch(order.type){
			case 1:
				title = "安全监理通知书";
				break;
			
			case 2:
				title = "质量监理通知书";
				break;
				
			case 3:
				title = "工作联系函";
				break;
				
			}
			holder.tv_title.setText(title);
			
			if(TextUtils.isEmpty(order.content)){
				holder.tv_content.setText("无内容记录，可能是旧数据");
			} else {
				holder.tv_content.setText(order.content);
			}
			
			holder.tv_date.setText(DateUtils.toChineseMdFormat(order.date));
			
			// Every row shows the unaudited status, matching the status-0 filter of the query.
			holder.tv_status.setText("未审核");
			holder.tv_status.setTextColor(getResources().getColor(R.color.order_status_0));
			
			// The avatar URL comes from the user object that the query's include brings along with
			// each order.
			ImageLoader.getInstance().displayImage(order.user.getAvatar(), holder.iv_avatar, ImageLoadOptions.getOptions());
			
			CheckBox cb = holder.cb_select;
			// The tick is reset first because a recycled row may still carry the previous row's
			// state.
			cb.setChecked(false);
			if(mSelectedIds.contains(order.getObjectId())){
				cb.setChecked(true);
			}
			
			// A click listener, not a checked-change listener, so the setChecked calls above never
			// alter mSelectedIds; each bind captures this row's order, so a recycled box updates
			// the right id.
			cb.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View view) {
					CheckBox cb = (CheckBox) view;
					if(cb.isChecked()){
						mSelectedIds.add(order.getObjectId());
					} else {
						mSelectedIds.remove(order.getObjectId());
					}
				}
			});
			
			holder.rl_content.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					showWorkOrderDetail(order);
				}
			});
			
			return convertView;
		}
		
	}
}
