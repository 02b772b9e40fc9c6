/*
 * Shows the current user's tasks with status 0 as a paged pull-to-refresh list with an in-progress
 * label, and links to TaskReceiveDoneActivity for the status 1 list. The inflated view and
 * everything built with it live for the fragment's lifetime. onCreateView creates them once,
 * registers a receiver for ACTION_TASK_LIST_UPDATE and runs the first query; later calls only
 * return the cached view. Refresh, load-more, the box's retry click and each update broadcast all
 * go through queryTaskList, which shares paging state and mTasks with the adapter.
 */
package builder.ui.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import builder.bean.task.Task;
import builder.control.xlist.XListView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mehdi.sakout.dynamicbox.DynamicBox;

public class TaskReceiveFragment extends Fragment implements XListView.IXListViewListener, View.OnClickListener {
	private DynamicBox box;
	/**
	 * Kept across onCreateView calls; it is null only before the first call, which is the one time
	 * the setup below runs.
	 */
	private View view;
	private RelativeLayout rl_complete;
	private XListView lv_task;
	
	/**
	 * Registered on the host activity in onCreateView and unregistered in onDestroy.
	 */
	private TaskUpdateReceiver mReceiver;
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	private ArrayList<Task> mTasks = new ArrayList<Task>();
	private TaskItemAdapter mAdapter;
	private boolean mIsFirstLaunch = true;

	static class ViewHolder {
		TextView tv_demands;
		TextView tv_status;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_task_receive, null);
			rl_complete=(RelativeLayout)view.findViewById(R.id.rl_complete);
			lv_task = (XListView) view.findViewById(R.id.lv_task);
			lv_task.setPullLoadEnable(true);
			lv_task.setXListViewListener(TaskReceiveFragment.this);
			lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
			
			box = new DynamicBox(getActivity(), view.findViewById(R.id.rl_task));
			box.setLoadingMessage(getResources().getString(R.string.dynaimic_box_loading_message));
			box.setOtherExceptionTitle(getResources().getString(R.string.dynaimic_box_exception_title));
			box.setOtherExceptionMessage(getResources().getString(R.string.dynaimic_box_exception_message));
			box.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					queryTaskList(false);
				}
			});
			
			rl_complete.setOnClickListener(this);
			
			mAdapter = new TaskItemAdapter(getActivity());
			lv_task.setAdapter(mAdapter);
			
			mReceiver = new TaskUpdateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BuildConstants.ACTION_TASK_LIST_UPDATE);
			// Registered with the activity rather than the fragment, so the matching unregister in
			// onDestroy also goes through getActivity().
			getActivity().registerReceiver(mReceiver, intentFilter);
			
			queryTaskList(false);
		}
		// A cached view may still be attached to the container it was given before. It is detached
		// first because a View cannot be added to a second parent.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; here that exception is caught and only logged.
        try {
        	getActivity().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_complete:
				Intent intent = new Intent(getActivity(),TaskReceiveDoneActivity.class);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onRefresh() {
		queryTaskList(false);
	}

	@Override
	public void onLoadMore() {
		queryTaskList(true);
	}

	private void stopLoad() {
		lv_task.stopRefresh();
		lv_task.stopLoadMore();
		lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}

	/**
	 * Example: after load-more moves from page 1 to 2 and fails, the index returns to 1. After a
	 * refresh from page 4 fails, it returns to 4, matching the rows still shown.
	 */
	private void handleLoadFail(boolean loadMore) {
		if (loadMore) {
			mCurPageIndex--;
		} else {
			mCurPageIndex = mLastPageIndex;
		}
		stopLoad();
	}

	private void queryTaskList(final boolean loadMore) {
		if (mIsFirstLaunch) {
			box.showLoadingLayout();
		}
		if (loadMore) {
			mCurPageIndex += 1;
		} else {
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}

		BmobQuery<Task> query = new BmobQuery<Task>();
		query.addWhereEqualTo("executor", BmobUser.getCurrentUser(getActivity()));
		query.addWhereEqualTo("status", 0);
		// The filter above fixes status at 0, so the status key ties on every row and the order is
		// in effect newest first.
		query.order("status,-createdAt");
		query.setLimit(BuildConstants.SMALLER_PAGE_SIZE);
		// The skip uses SMALLER_PAGE_SIZE, the same constant as the limit, so consecutive pages
		// neither overlap nor leave gaps.
		query.setSkip((mCurPageIndex - 1) * BuildConstants.SMALLER_PAGE_SIZE);
		query.findObjects(getActivity(), new FindListener<Task>() {
			@Override
			public void onError(int arg0, String arg1) {
				handleLoadFail(loadMore);
				if (mIsFirstLaunch) {
					box.showExceptionLayout();
				}
			}

			@Override
			public void onSuccess(List<Task> tasks) {
				// Rows are replaced only on a successful refresh; load-more appends after what is
				// already shown.
				if (!loadMore) {
					mTasks.clear();
				}
				mTasks.addAll(tasks);
				mAdapter.notifyDataSetChanged();
				stopLoad();
				if (mIsFirstLaunch) {
					mIsFirstLaunch = false;
					box.hideAll();
				}
			}
		});
	}

	public class TaskItemAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public TaskItemAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mTasks.size();
		}

		@Override
		public Object getItem(int position) {
			return mTasks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_task_receive, parent, false);
				holder = new ViewHolder();
				holder.tv_demands = (TextView) convertView.findViewById(R.id.tv_demands);
				holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Task task = mTasks.get(position);
			holder.tv_demands.setText(task.demands);
			holder.tv_status.setText("状态:正在处理...");
			holder.tv_status.setTextColor(getResources().getColor(R.color.orange));

			// Rebound on each call so that a recycled row opens the task it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
					intent.putExtra("ID", task.getObjectId());
					intent.putExtra("Demands", task.demands);
					startActivity(intent);
				}
			});

			return convertView;
		}
	}
	
	/**
	 * Any broadcast with the update action reloads from the first page, including the one
	 * TaskSubmitActivity sends after a successful submit.
	 */
	class TaskUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onRefresh();
		}
	}
}
