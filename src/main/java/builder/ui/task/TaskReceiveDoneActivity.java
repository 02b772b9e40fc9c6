/*
 * Lists the current user's tasks with status 1, newest first, in a paged pull-to-refresh
 * XListView, and opens TaskDetailActivity for a tapped row. onCreate builds the view and a
 * DynamicBox over the list area, then runs the first query. onRefresh, onLoadMore and the box's
 * retry click all go through queryTaskList. Paging state sits in mCurPageIndex and mLastPageIndex,
 * rows sit in mTasks, which the adapter reads directly, and mIsFirstLaunch decides whether the
 * box's loading and error layouts are used.
 */
package builder.ui.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import builder.bean.task.Task;
import builder.control.xlist.XListView;
import builder.ui.base.BaseActivity;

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

public class TaskReceiveDoneActivity extends BaseActivity implements XListView.IXListViewListener {
	private XListView lv_task;
	private DynamicBox box;
	
	/**
	 * One-based page of the latest query; the skip offset is derived from it.
	 */
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	private ArrayList<Task> mTasks = new ArrayList<Task>();
	private TaskItemAdapter mAdapter;
	/**
	 * Stays true until the first query succeeds, so the full-screen loading and error layouts
	 * appear only before any rows have been shown.
	 */
	private boolean mIsFirstLaunch = true;

	/**
	 * Holds a row's two TextViews in the row's tag, so a recycled row does not look them up again.
	 */
	static class ViewHolder {
		TextView tv_demands;
		TextView tv_status;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_receive_done);
		
		initView();
		
		box = new DynamicBox(TaskReceiveDoneActivity.this,findViewById(R.id.rl_task));
		box.setLoadingMessage(getResources().getString(R.string.dynaimic_box_loading_message));
		box.setOtherExceptionTitle(getResources().getString(R.string.dynaimic_box_exception_title));
		box.setOtherExceptionMessage(getResources().getString(R.string.dynaimic_box_exception_message));
		// Retrying from the error layout starts a fresh first-page query.
		box.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				queryTaskList(false);
			}
		});
		
		mAdapter = new TaskItemAdapter(this);
		lv_task.setAdapter(mAdapter);
		
		queryTaskList(false);
	}

	@Override
	public void onRefresh() {
		queryTaskList(false);
	}

	@Override
	public void onLoadMore() {
		queryTaskList(true);
	}

	/**
	 * Ends both list animations, whichever one is running, and stamps the current time as the last
	 * refresh.
	 */
	private void stopLoad() {
		lv_task.stopRefresh();
		lv_task.stopLoadMore();
		lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}

	/**
	 * Undoes the page change queryTaskList made. Example: on page 2, load-more raises the index to
	 * 3, and failure drops it back to 2, so the next load-more asks for page 3 again.
	 */
	private void handleLoadFail(boolean loadMore) {
		if (loadMore) {
			mCurPageIndex--;
		} else {
			mCurPageIndex = mLastPageIndex;
		}
		stopLoad();
	}

	private void initView() {
		setTitleWithoutDoneButton("我收到的任务");
		lv_task = (XListView) this.findViewById(R.id.lv_task);
		lv_task.setPullLoadEnable(true);
		lv_task.setXListViewListener(this);
		lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}
	
	private void queryTaskList(final boolean loadMore) {
		if (mIsFirstLaunch) {
			box.showLoadingLayout();
		}
		// Load-more advances one page and appends; a refresh restarts at page 1 and replaces the
		// rows on success.
		if (loadMore) {
			mCurPageIndex += 1;
		} else {
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}

		BmobQuery<Task> query = new BmobQuery<Task>();
		query.addWhereEqualTo("executor", BmobUser.getCurrentUser(this));
		query.addWhereEqualTo("status", 1);
		// Fetches the executor's username and avatar along with each task.
		query.include("executor.username,executor.avatar");
		query.order("-createdAt");
		query.setLimit(BuildConstants.NORMAL_PAGE_SIZE);
		// Skips the rows of all earlier pages: page 3 skips 2 × NORMAL_PAGE_SIZE rows.
		query.setSkip((mCurPageIndex - 1) * BuildConstants.NORMAL_PAGE_SIZE);
		query.findObjects(TaskReceiveDoneActivity.this, new FindListener<Task>() {
			@Override
			public void onError(int arg0, String arg1) {
				handleLoadFail(loadMore);
				if (mIsFirstLaunch) {
					box.showExceptionLayout();
				}
			}

			@Override
			public void onSuccess(List<Task> tasks) {
				// The list is cleared only here, after success, so a failed refresh leaves the old
				// rows on screen.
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
			holder.tv_status.setText("状态:处理完毕");
			holder.tv_status.setTextColor(getResources().getColor(R.color.grey));

			// Bound on every call because a recycled row may still carry the listener for the task
			// it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TaskReceiveDoneActivity.this, TaskDetailActivity.class);
					intent.putExtra("ID", task.getObjectId());
					intent.putExtra("Demands", task.demands);
					startActivity(intent);
				}
			});

			return convertView;
		}
	}
}
