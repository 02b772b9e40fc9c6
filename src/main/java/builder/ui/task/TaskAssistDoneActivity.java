/*
 * Lists, page by page with pull-to-refresh and pull-up loading, the tasks with status 1 on which
 * the signed-in user is the assistant, with each executor's name and avatar. onCreate builds the
 * list and the overlay, then loads page 1. A pull-down or the retry click on the error overlay
 * reloads from page 1 and replaces mTasks, while a pull-up fetches and appends the next page. The
 * adapter reads mTasks directly, and the page counters are restored on failure so later requests
 * stay in step with the rows shown. Tapping a row opens that task's detail screen.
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

public class TaskAssistDoneActivity extends BaseActivity implements
		XListView.IXListViewListener {

	private TaskItemAdapter mAdapter;
	private XListView lv_task;
	/**
	 * 1-based page last requested; its rows start at (page - 1) times the page size.
	 */
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	private ArrayList<Task> mTasks = new ArrayList<Task>();
	/**
	 * Until a query succeeds, loading and errors cover the list through the box; afterwards only
	 * the list's own indicators show progress.
	 */
	private boolean mIsFirstLaunch = true;
	private DynamicBox box;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_assist_done);
		// initView must run before queryTaskList, since the query callbacks call stopLoad on
		// lv_task.
		initView();
		box = new DynamicBox(this, findViewById(R.id.rl_task));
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

	private void stopLoad() {
		lv_task.stopRefresh();
		lv_task.stopLoadMore();
		lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT
				.format(new Date(new Date().getTime())));
	}

	/**
	 * Reverts queryTaskList's page change. A failed pull-up steps back so the same page is
	 * retried, and a failed refresh restores the page reached before it, since its rows are still
	 * listed.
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
		setTitleWithoutDoneButton("我协办的任务");
		lv_task = (XListView) findViewById(R.id.lv_task);
		lv_task.setPullLoadEnable(true);
		lv_task.setXListViewListener(this);
		lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT
				.format(new Date(new Date().getTime())));
	}

	private void queryTaskList(final boolean loadMore) {
		if (mIsFirstLaunch) {
			box.showLoadingLayout();
		}
		if (loadMore) {
			mCurPageIndex++;
		} else {
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}
		BmobQuery<Task> query = new BmobQuery<Task>();
		// Status 1 is the only value fetched, so every row takes the non-zero branch in getView
		// and shows the task_done color.
		query.addWhereEqualTo("assistant", BmobUser.getCurrentUser(this));
		query.addWhereEqualTo("status", 1);
		query.include("executor.username,executor.avatar");
		query.order("-createdAt");
		query.setLimit(BuildConstants.SMALLER_PAGE_SIZE);
		// Example: with a page size of 10, page 2 skips the first 10 rows.
		query.setSkip((mCurPageIndex - 1) * BuildConstants.SMALLER_PAGE_SIZE);
		query.findObjects(this, new FindListener<Task>() {
			@Override
			public void onError(int arg0, String arg1) {
				handleLoadFail(loadMore);
				if (mIsFirstLaunch) {
					box.showExceptionLayout();
				}
			}

			@Override
			public void onSuccess(List<Task> objects) {
				// A refresh replaces the list; a pull-up appends the page after the rows already
				// shown.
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
			// Each task needs its executor, filled in by the include in the query; a missing
			// executor would fail here.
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
			// The avatar is requested only when the image view's tag is null or names a different
			// URL.
			if (holder.iv_avatar.getTag() == null
					|| !holder.iv_avatar.getTag().toString()
							.equals(task.executor.getAvatar())) {
				ImageLoader.getInstance().displayImage(
						task.executor.getAvatar(), holder.iv_avatar,
						ImageLoadOptions.getOptions(), mImageLoadingListener);
			}

			// Set on every bind so a recycled row opens the task it now shows; the detail screen
			// gets the task's object id and demands, with request code 0.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TaskAssistDoneActivity.this,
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
}
