/*
 * Shows, in a paged pull-to-refresh list, the tasks with status 0 that the signed-in user
 * sponsored, with each executor's name and avatar. A pull-down, the retry click on the error
 * overlay and a task-list-update broadcast all call queryTaskList(false), which restarts at page 1
 * and replaces the rows. A pull-up calls queryTaskList(true), which fetches the next page and
 * appends it. mTasks is shared by the query callbacks and the adapter. The header row opens the
 * finished-task screen and each row opens a task's detail screen.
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
import builder.utils.ImageLoadOptions;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.lorrabex.MyImageLoadingListener;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mehdi.sakout.dynamicbox.DynamicBox;

public class TaskAssignFragment extends Fragment implements XListView.IXListViewListener, View.OnClickListener {

	private View view;
	private TaskAdapter mAdapter;
	private RelativeLayout rl_complete;
	private XListView lv_task;
	/**
	 * 1-based page last requested; queryTaskList turns it into a row offset.
	 */
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	private ArrayList<Task> mTasks = new ArrayList<Task>();
	private TaskUpdateReceiver mReceiver;
	/**
	 * Stays true until the first successful query; while it is true, loading and failure cover the
	 * list through the box instead of only the list's own indicators.
	 */
	private boolean mIsFirstLaunch = true;
	private DynamicBox box;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The inflated view is kept across onCreateView calls, so setup, receiver registration and
		// the first query happen once per fragment instance.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_task_assign, null);
			rl_complete = (RelativeLayout) view.findViewById(R.id.rl_complete);
			lv_task = (XListView) view.findViewById(R.id.lv_task);
			lv_task.setPullLoadEnable(true);
			lv_task.setXListViewListener(this);
			lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT
					.format(new Date(new Date().getTime())));
			box = new DynamicBox(getActivity(), view.findViewById(R.id.rl_task));
			box.setLoadingMessage(getResources().getString(
					R.string.dynaimic_box_loading_message));
			box.setOtherExceptionTitle(getResources().getString(
					R.string.dynaimic_box_exception_title));
			box.setOtherExceptionMessage(getResources().getString(
					R.string.dynaimic_box_exception_message));
			box.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					queryTaskList(false);
				}
			});
			rl_complete.setOnClickListener(this);

			mAdapter = new TaskAdapter(getActivity());
			lv_task.setAdapter(mAdapter);

			mReceiver = new TaskUpdateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BuildConstants.ACTION_TASK_LIST_UPDATE);
			getActivity().registerReceiver(mReceiver, intentFilter);
			queryTaskList(false);
		}

		// A reused view may still be attached to the container from an earlier creation, and
		// Android refuses to add a view that already has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, for example when onCreateView never ran; that case is only logged.
			getActivity().unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_complete:
			Intent intent = new Intent(getActivity(),
					TaskAssignDoneActivity.class);
			startActivity(intent);
			break;
		default:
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
		lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT
				.format(new Date(new Date().getTime())));
	}

	/**
	 * Undoes queryTaskList's page change. Example: after pages 1 to 3 are shown, a refresh sets
	 * the current page to 1 and the saved page to 3. If the refresh fails, the current page
	 * returns to 3, so the next pull-up asks for page 4, not 2; a failed pull-up steps back one
	 * page so that page is retried.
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
		// The counter changes before the request is sent; handleLoadFail reverts it on error.
		if (loadMore) {
			mCurPageIndex++;
		} else {
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}
		BmobQuery<Task> query = new BmobQuery<Task>();
		// Only tasks with status 0 are fetched, so every row here takes the status-0 branch of
		// getView.
		query.addWhereEqualTo("sponsor", BmobUser.getCurrentUser(getActivity()));
		query.addWhereEqualTo("status", 0);
		query.include("executor.username,executor.avatar");
		query.order("-createdAt");
		query.setLimit(BuildConstants.SMALLER_PAGE_SIZE);
		// Offset of the page's first row: with a page size of 10, page 3 skips 20 rows.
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
			public void onSuccess(List<Task> objects) {
				// A refresh replaces the list; a pull-up appends the new page after the rows
				// already shown.
				if (!loadMore) {
					mTasks.clear();
				}
				mTasks.addAll(objects);
				mAdapter.notifyDataSetChanged();
				stopLoad();
				if (mIsFirstLaunch) {
					mIsFirstLaunch = false;
					box.hideAll();
				}
			}
		});
	}

	/**
	 * Reads mTasks live, so each notifyDataSetChanged after that list changes is what redraws the
	 * rows.
	 */
	public class TaskAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private MyImageLoadingListener mImageLoadingListener = new MyImageLoadingListener();

		public TaskAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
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
			ViewHolder holder;
			// A recycled row reuses the child views cached in its ViewHolder tag instead of
			// looking them up again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_task_assign,
						parent, false);
				holder = new ViewHolder();
				holder.tv_demands = (TextView) convertView
						.findViewById(R.id.tv_demands);
				holder.tv_executor = (TextView) convertView
						.findViewById(R.id.tv_executor);
				holder.tv_status = (TextView) convertView
						.findViewById(R.id.tv_status);
				holder.iv_avatar = (CircleImageView) convertView
						.findViewById(R.id.iv_avatar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Task task = mTasks.get(position);
			holder.tv_demands.setText(task.demands);
			// Each task needs its executor, with username and avatar filled in by the include in
			// the query; a missing executor would fail here.
			holder.tv_executor.setText(task.executor.getUsername());
			if (task.status == 0) {
				holder.tv_status.setText("进行中");
				holder.tv_status.setTextColor(getResources().getColor(
						R.color.task_doing));
			} else {
				holder.tv_status.setText("已完成");
				holder.tv_status.setTextColor(getResources().getColor(
						R.color.task_done));
			}
			// The avatar is requested only when the image view's tag is null or differs from the
			// executor's avatar URL.
			if (holder.iv_avatar.getTag() == null
					|| !holder.iv_avatar.getTag().toString()
							.equals(task.executor.getAvatar())) {
				ImageLoader.getInstance().displayImage(
						task.executor.getAvatar(), holder.iv_avatar,
						ImageLoadOptions.getOptions(), mImageLoadingListener);
			}

			// Set again on every bind, so a recycled row always opens the task it currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							TaskDetailActivity.class);
					intent.putExtra("ID", task.getObjectId());
					intent.putExtra("Demands", task.demands);
					startActivityForResult(intent, 0);
				}
			});
			return convertView;
		}
	}

	static class ViewHolder {
		TextView tv_demands;
		TextView tv_executor;
		TextView tv_status;
		CircleImageView iv_avatar;
	}

	/**
	 * Each ACTION_TASK_LIST_UPDATE broadcast reloads the list from page 1.
	 */
	class TaskUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onRefresh();
		}
	}
}
