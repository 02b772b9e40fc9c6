/*
 * Shows a paged list of the current user's task rows that have status 0 and whose "assistant"
 * field matches that user, fetched from Bmob newest first. onCreateView builds the view once,
 * registers a broadcast receiver and runs the first query. Later reloads come from
 * pull-to-refresh, the loading box's retry click or the ACTION_TASK_LIST_UPDATE broadcast, and
 * load-more appends the next page. queryTaskList and handleLoadFail share the page counters: the
 * index moves before each request and is rolled back if it fails. Tapping a row opens
 * TaskDetailActivity, and rl_complete opens TaskAssistDoneActivity.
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

/**
 * Lists the in-progress tasks where the current user is an assistant, one page of
 * BuildConstants.SMALLER_PAGE_SIZE at a time, with pull-to-refresh and load-more.
 */
public class TaskAssistFragment extends Fragment implements XListView.IXListViewListener, View.OnClickListener {

	/**
	 * Cached across onCreateView calls, so inflation, receiver registration and the first query
	 * happen once per fragment instance.
	 */
	private View view;
	private DynamicBox box;

	private XListView lv_task;
	private RelativeLayout rl_complete;

	private TaskItemAdapter mAdapter;
	private TaskUpdateReceiver mReceiver;

	/**
	 * One-based page number; the query skips (mCurPageIndex - 1) pages' worth of rows.
	 */
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	private ArrayList<Task> mTasks = new ArrayList<Task>();

	/**
	 * Stays true until the first successful query; while true, requests show the DynamicBox
	 * loading layout and failures show its exception layout.
	 */
	private boolean mIsFirstLaunch = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if (view == null) {
			view = inflater.inflate(R.layout.fragment_task_assist, null);

			// 任务列表
			rl_complete = (RelativeLayout) view.findViewById(R.id.rl_complete);
			lv_task = (XListView) view.findViewById(R.id.lv_task);
			lv_task.setPullLoadEnable(true);
			lv_task.setXListViewListener(this);
			lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(System.currentTimeMillis())));

			// 加载状态提示
			box = new DynamicBox(getActivity(), view.findViewById(R.id.rl_task));
			box.setLoadingMessage(getResources().getString(R.string.dynaimic_box_loading_message));
			box.setOtherExceptionTitle(getResources().getString(R.string.dynaimic_box_exception_title));
			box.setOtherExceptionMessage(getResources().getString(R.string.dynaimic_box_exception_message));
			box.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					queryTaskList(false);
				}
			});

			rl_complete.setOnClickListener(this);

			mAdapter = new TaskItemAdapter(getActivity());
			lv_task.setAdapter(mAdapter);

			mReceiver = new TaskUpdateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BuildConstants.ACTION_TASK_LIST_UPDATE);
			// Registered on the host activity here and unregistered in onDestroy, tying its
			// lifetime to this fragment.
			getActivity().registerReceiver(mReceiver, intentFilter);

			queryTaskList(false);
		}

		// A cached view can still be attached to an earlier container, and adding a view that
		// already has a parent throws IllegalStateException.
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
		// registered, so that case is only logged.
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
			Intent intent = new Intent(getActivity(), TaskAssistDoneActivity.class);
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

	/*
	 * 停止刷新
	 */
	private void stopLoad() {
		lv_task.stopRefresh();
		lv_task.stopLoadMore();

		lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(System.currentTimeMillis())));
	}

	/**
	 * 处理查询失败情况
	 * 
	 * @param isLoadMore
	 */
	private void handleLoadFail(boolean isLoadMore) {
		// Example: load-more from page 2 has already moved to 3, so a failure returns it to 2. A
		// refresh from page 3 set the index to 1 and saved 3, so a failure restores 3 and the next
		// load-more asks for page 4, which follows the rows still shown.
		if (isLoadMore) {
			mCurPageIndex--;
		} else {
			mCurPageIndex = mLastPageIndex;
		}

		stopLoad();
	}

	/**
	 * 查询协助的进行中任务
	 * 
	 * @param isLoadMore
	 *            true：加载更多 false：刷新
	 */
	private void queryTaskList(final boolean isLoadMore) {
		if (mIsFirstLaunch) {
			box.showLoadingLayout();
		}

		// Load-more asks for the next page. A refresh restarts at page 1 but remembers the page it
		// left in case it fails.
		if (isLoadMore) {
			mCurPageIndex++;
		} else {
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}

		BmobQuery<Task> query = new BmobQuery<Task>();
		// Only tasks that list the logged-in user as assistant and have status 0. The executor's
		// username and avatar are included for the row.
		query.addWhereEqualTo("assistant", BmobUser.getCurrentUser(getActivity()));
		query.addWhereEqualTo("status", 0);
		query.include("executor.username,executor.avatar");
		query.order("-createdAt");
		query.setLimit(BuildConstants.SMALLER_PAGE_SIZE);
		// With a page size of N, page 3 skips 2N rows and returns at most N.
		query.setSkip((mCurPageIndex - 1) * BuildConstants.SMALLER_PAGE_SIZE);
		query.findObjects(getActivity(), new FindListener<Task>() {
			@Override
			public void onError(int arg0, String arg1) {
				handleLoadFail(isLoadMore);

				// The exception layout is shown only before any success; its click listener
				// retries as a refresh.
				if (mIsFirstLaunch) {
					box.showExceptionLayout();
				}
			}

			@Override
			public void onSuccess(List<Task> objects) {
				// A refresh replaces the list, while load-more appends the new page below the rows
				// already loaded.
				if (!isLoadMore) {
					mTasks.clear();
				}

				mTasks.addAll(objects);
				mAdapter.notifyDataSetChanged();
				stopLoad();

				// After the first success the box is hidden for good, and later requests only stop
				// the list's own animations.
				if (mIsFirstLaunch) {
					mIsFirstLaunch = false;
					box.hideAll();
				}
			}
		});
	}

	static class ViewHolder {
		TextView tv_demands;
		TextView tv_executor;
		TextView tv_status;

		CircleImageView iv_avatar;
	}

	/**
	 * Inner class because it reads the fragment's mTasks and uses getResources and getActivity.
	 */
	public class TaskItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private MyImageLoadingListener mImageLoadingListener = new MyImageLoadingListener();

		public TaskItemAdapter(Context context) {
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
			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_task_assign, parent, false);

				holder = new ViewHolder();
				holder.tv_demands = (TextView) convertView.findViewById(R.id.tv_demands);
				holder.tv_executor = (TextView) convertView.findViewById(R.id.tv_executor);
				holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
				holder.iv_avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Task task = mTasks.get(position);
			holder.tv_demands.setText(task.demands);
			holder.tv_executor.setText(task.executor.getUsername());
			// Status 0 shows the in-progress label in task_doing color, and any other value shows
			// the done label in task_done color.
			if (task.status == 0) {
				holder.tv_status.setText("进行中");
				holder.tv_status.setTextColor(getResources().getColor(R.color.task_doing));
			} else {
				holder.tv_status.setText("已完成");
				holder.tv_status.setTextColor(getResources().getColor(R.color.task_done));
			}

			// Reloading is skipped when the image view's tag already equals this executor's avatar
			// URL.
			if (holder.iv_avatar.getTag() == null || !holder.iv_avatar.getTag().toString().equals(task.executor.getAvatar())) {
				ImageLoader.getInstance().displayImage(task.executor.getAvatar(), holder.iv_avatar, ImageLoadOptions.getOptions(),
						mImageLoadingListener);
			}

			// A fresh listener per bind captures this position's task, so recycled rows open the
			// right task.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
					// TaskDetailActivity reads "ID" and "Demands" in its init, showing the demands
					// text before its own query returns.
					intent.putExtra("ID", task.getObjectId());
					intent.putExtra("Demands", task.demands);

					startActivityForResult(intent, 0);
				}
			});

			return convertView;
		}

	}

	/**
	 * Any broadcast matching the filter triggers onRefresh, reloading from page 1.
	 */
	class TaskUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			onRefresh();
		}

	}
}
