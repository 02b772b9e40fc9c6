/*
 * Shows a paged list of tasks that the current user sponsored with status 1, newest first.
 * queryTaskList serves the first load, pull-to-refresh and load-more. It moves mCurPageIndex
 * before the request, and on error handleLoadFail moves it back. TaskAdapter draws mTasks and
 * opens a task's detail screen on tap. DynamicBox covers the list only until the first successful
 * load.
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

public class TaskAssignDoneActivity extends BaseActivity implements XListView.IXListViewListener {
	private XListView lv_task;
	
	/**
	 * One-based index of the last page requested; skip offsets are computed from it.
	 */
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	private ArrayList<Task> mTasks = new ArrayList<Task>();
	private TaskAdapter mAdapter;
	
	private DynamicBox box;
	/**
	 * Stays true until the first success; while it is true, the loading and exception layouts are
	 * used.
	 */
	private boolean mIsFirstLaunch = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_assign_done);
		
		initView();

		box = new DynamicBox(this, findViewById(R.id.rl_task));
		box.setLoadingMessage(getResources().getString(R.string.dynaimic_box_loading_message));
		box.setOtherExceptionTitle(getResources().getString(R.string.dynaimic_box_exception_title));
		box.setOtherExceptionMessage(getResources().getString(R.string.dynaimic_box_exception_message));
		
		// Tapping the exception layout retries as a refresh.
		box.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				queryTaskList(false);
			}
		});
		
		mAdapter = new TaskAdapter(this);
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
	 * Ends whichever indicator is running, refresh or load-more, and stamps the current time as
	 * the refresh time.
	 */
	private void stopLoad() {
		lv_task.stopRefresh();
		lv_task.stopLoadMore();
		lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}
	
	/**
	 * Undoes the page change made in queryTaskList. Load-more had added one, so one is taken off.
	 * A refresh had saved the old index and reset it to 1; for example, a failed refresh from page
	 * 3 goes back to 3.
	 */
	private void handleLoadFail(boolean loadMore) {
		if (loadMore) {
			mCurPageIndex -= 1;
		} else {
			mCurPageIndex = mLastPageIndex;
		}

		stopLoad();
	}
	
	private void initView() {
		setTitleWithoutDoneButton("我发出的任务");
		
		lv_task = (XListView) findViewById(R.id.lv_task);
		lv_task.setPullLoadEnable(true);
		lv_task.setXListViewListener(this);
		lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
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
		query.addWhereEqualTo("sponsor", BmobUser.getCurrentUser(this));
		query.addWhereEqualTo("status", 1);
		// Fetches the executor's username and avatar with each task, because the adapter reads
		// both.
		query.include("executor.username,executor.avatar");
		query.order("-createdAt");
		query.setLimit(BuildConstants.SMALLER_PAGE_SIZE);
		// Pages are one-based, so skip is (page - 1) times the page size; with a page size of 10,
		// page 3 skips the first 20 rows.
		query.setSkip((mCurPageIndex-1)*BuildConstants.SMALLER_PAGE_SIZE);
		query.findObjects(this, new FindListener<Task>() {
			@Override
			public void onError(int code, String msg) {
				handleLoadFail(loadMore);
				
				if (mIsFirstLaunch) {
					box.showExceptionLayout();
				}
			}
			@Override
			public void onSuccess(List<Task> objects) {
				// A refresh replaces the rows and load-more appends to them. An empty page appends
				// nothing but leaves the index advanced.
				if (!loadMore) {
					mTasks.clear();
				}
				
				mTasks.addAll(objects);
				mAdapter.notifyDataSetChanged();
				
				stopLoad();
				
				// The first success hides the box for good; later errors only roll back the page
				// index.
				if (mIsFirstLaunch) {
					mIsFirstLaunch = false;
					
					box.hideAll();
				}
			}
		});
	}
	
	public class TaskAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private MyImageLoadingListener mImageLoadingListener;
		
		public TaskAdapter(Context context) {
			mImageLoadingListener = new MyImageLoadingListener();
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
			
			// A recycled row reuses the ViewHolder stored in its tag instead of repeating
			// findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_task_assign, parent, false);
			
				holder = new ViewHolder();
				holder.tv_demands = (TextView)convertView.findViewById(R.id.tv_demands);
				holder.tv_executor = (TextView)convertView.findViewById(R.id.tv_executor);
				holder.tv_status = (TextView)convertView.findViewById(R.id.tv_status);
				holder.iv_avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final Task task = mTasks.get(position);
			holder.tv_demands.setText(task.demands);
			holder.tv_executor.setText(task.executor.getUsername());
			// Status 0 shows the in-progress label and colour; any other value shows the done
			// label.
			if (task.status == 0) {
				holder.tv_status.setText("进行中");
				holder.tv_status.setTextColor(getResources().getColor(R.color.task_doing));
			} else {	
				holder.tv_status.setText("已完成");
				holder.tv_status.setTextColor(getResources().getColor(R.color.task_done));
			}
			// The avatar is loaded only when the view's tag is null or differs from the executor's
			// avatar string; the tag is not set in this file.
			if ((holder.iv_avatar.getTag() == null) || !(holder.iv_avatar.getTag().toString().equals(task.executor.getAvatar()))) {
				ImageLoader.getInstance().displayImage(task.executor.getAvatar(), holder.iv_avatar, ImageLoadOptions.getOptions(), mImageLoadingListener);
			}

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 跳向任务详情
					Intent intent = new Intent(TaskAssignDoneActivity.this, TaskDetailActivity.class);
					// Passes the task id and demands to TaskDetailActivity, using request code 0.
					intent.putExtra("ID", task.getObjectId());
					intent.putExtra("Demands", task.demands);
					startActivityForResult(intent, 0);
				}
			});
			
			return convertView;
		}
	}
	
	static class ViewHolder {
		TextView  tv_demands;
		TextView  tv_executor;
		TextView  tv_status;
		CircleImageView iv_avatar;
	}
}
