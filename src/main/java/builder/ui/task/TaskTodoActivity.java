/*
 * Shows the signed-in user's unfinished tasks in a pull-to-refresh list that loads one page per
 * request from the Bmob backend. onCreate builds the views and the adapter, then calls onRefresh.
 * Refresh and load-more both go through queryTodoTask, which moves the page index before the
 * query. On failure, loadFailed puts the index back. A DynamicBox overlay covers the list until
 * the first successful load. TaskAdapter reads the shared mTasks list, and tapping a row opens the
 * task's detail screen for a result that triggers another refresh.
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
import builder.utils.DateUtils;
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

public class TaskTodoActivity extends BaseActivity implements XListView.IXListViewListener {
	private XListView lv_task;
	private TaskAdapter mAdapter;
	/**
	 * One-based index of the last page requested. queryTodoTask changes it before each query, and
	 * it turns the page into a skip offset.
	 */
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	/**
	 * Rows shown by TaskAdapter. A refresh replaces them on success, and a load-more appends to
	 * them.
	 */
	private ArrayList<Task> mTasks = new ArrayList<Task>();
	/**
	 * Stays true until the first successful query, so the loading and error overlays only show
	 * while nothing has loaded yet.
	 */
	private boolean mIsFirstLaunch = true;// 第一次运行
	private DynamicBox box;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_todo);
		initView();
		init();
		onRefresh();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rows open TaskDetailActivity with request code 0, so any OK result from there reloads
		// the first page. Other results leave the list as it is.
		if (resultCode == RESULT_OK) {
			onRefresh();
		}
	}

	@Override
	public void onRefresh() {
		queryTodoTask(false);
	}

	@Override
	public void onLoadMore() {
		queryTodoTask(true);
	}

	/**
	 * Ends both the pull-down and load-more animations, whichever one is running, and stamps the
	 * current time as the last refresh time.
	 */
	private void stopLoad() {
		lv_task.stopRefresh();
		lv_task.stopLoadMore();
		lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}

	/**
	 * Undoes the index change made by queryTodoTask. A failed load-more steps back one page so the
	 * next attempt asks for the same page again.
	 */
	private void loadFailed(boolean loadMore) {
		if (loadMore) {
			mCurPageIndex--;
		} else {
			mCurPageIndex = mLastPageIndex;
		}
		stopLoad();
	}

	private void initView() {
		lv_task = (XListView) findViewById(R.id.lv_task);
		lv_task.setPullLoadEnable(true);
		lv_task.setXListViewListener(this);
		lv_task.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));

		// 初始化DynamicBox对象
		box = new DynamicBox(this, findViewById(R.id.lv_task));
		box.setLoadingMessage(getResources().getString(R.string.dynaimic_box_loading_message));
		box.setOtherExceptionTitle(getResources().getString(R.string.dynaimic_box_exception_title));
		box.setOtherExceptionMessage(getResources().getString(R.string.dynaimic_box_exception_message));
		// Tapping the overlay, for example after the exception layout, retries the first page.
		box.setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryTodoTask(false);
			}
		});
	}

	private void init() {
		setTitleWithoutDoneButton("待办任务");
		mAdapter = new TaskAdapter(this);
		lv_task.setAdapter(mAdapter);
	}

	/**
	 * @param loadMore 如果为true，不刷新列表
	 */
	private void queryTodoTask(final boolean loadMore) {
		// Only the first load shows the full loading overlay. Later loads rely on the list's own
		// refresh and load-more indicators.
		if (mIsFirstLaunch) {
			box.showLoadingLayout();
		}

		if (loadMore) {
			mCurPageIndex++;
		} else {
			// Remembers the current page before resetting to 1, so loadFailed can restore it if
			// this refresh fails while the old rows are still shown.
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}
		BmobQuery<Task> query = new BmobQuery<Task>();

		// 查询所有未完成的任务
		query.addWhereEqualTo("status", 0);

		// 查询自己接受的任务
		query.addWhereEqualTo("executor", BmobUser.getCurrentUser(this));

		// 头像字段
		query.include("sponsor.avatar");
		// Newest first. The descending order keeps skip-based pages stable when no tasks are added
		// between requests.
		query.order("-createdAt");
		query.setLimit(BuildConstants.NORMAL_PAGE_SIZE);
		// Skips the pages before the current one. For page 3 the offset is 2 × NORMAL_PAGE_SIZE
		// rows.
		query.setSkip((mCurPageIndex - 1) * BuildConstants.NORMAL_PAGE_SIZE); // 从第几条数据开始

		query.findObjects(this, new FindListener<Task>() {
			@Override
			public void onError(int arg0, String arg1) {
				// The index is restored before the overlay is updated. On a first launch the
				// exception layout stays up until a retry succeeds.
				loadFailed(loadMore);
				if (mIsFirstLaunch) {
					box.showExceptionLayout();
				}
			}

			@Override
			public void onSuccess(List<Task> arg0) {
				// A refresh replaces the rows, and a load-more keeps them and adds the new page
				// after them.
				if (!loadMore) {
					mTasks.clear();
				}
				mTasks.addAll(arg0);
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
	 * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		TextView tv_demands;
		TextView tv_end_date;
		TextView tv_status;
		CircleImageView iv_avatar;
	}

	/**
	 * Adapter over the activity's mTasks list. It holds no copy, so every change to mTasks must be
	 * followed by notifyDataSetChanged.
	 */
	public class TaskAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		// 构造图片加载监听器
		private MyImageLoadingListener mImageLoadingListener = new MyImageLoadingListener();

		public TaskAdapter(Context context) {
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
			// A new row is inflated only when the list has no recycled view to hand over.
			// Otherwise the holder stored in its tag is reused.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_task_todo, parent, false);
				holder = new ViewHolder();
				holder.tv_demands = (TextView) convertView.findViewById(R.id.tv_demands);
				holder.tv_end_date = (TextView) convertView.findViewById(R.id.tv_end_date);
				holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
				holder.iv_avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Task task = mTasks.get(position);
			holder.tv_demands.setText(task.demands);
			// Shows the end date with its time part removed, followed by the deadline suffix.
			holder.tv_end_date.setText(DateUtils.removeHms(task.endDate.getDate()) + "截止");

			// Status 0 is shown as in progress in one colour, and any other value as done in
			// another.
			if (task.status == 0) {
				holder.tv_status.setText("进行中");
				holder.tv_status.setTextColor(getResources().getColor(R.color.task_doing));
			} else {
				holder.tv_status.setText("已完成");
				holder.tv_status.setTextColor(getResources().getColor(R.color.task_done));
			}

			// 设置加载图片
			if (holder.iv_avatar.getTag() == null || !holder.iv_avatar.getTag().toString().equals(task.sponsor.getAvatar())) {
				ImageLoader.getInstance().displayImage(task.sponsor.getAvatar(), holder.iv_avatar, ImageLoadOptions.getOptions(), mImageLoadingListener);
			}

			// The click listener is set again on each bind because recycled rows must open the
			// task now shown, not the one they held before.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TaskTodoActivity.this, TaskDetailActivity.class);
					intent.putExtra("ID", task.getObjectId());
					intent.putExtra("Demands", task.demands);
					// Request code 0 brings the result back to onActivityResult, which refreshes
					// on RESULT_OK.
					startActivityForResult(intent, 0);
				}
			});

			return convertView;
		}
	}
}
