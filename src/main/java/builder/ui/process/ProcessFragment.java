/*
 * Lists the process entries of the project given by the host ProjectDetailActivity, newest first,
 * one page of SMALLER_PAGE_SIZE at a time through XListView pull-to-refresh and load-more. A date
 * picker limits the list to entries created on one chosen day. Each row fetches up to three
 * attachment URLs, keeps only image files, caches them per entry id, and shows them in a grid
 * whose taps open ImagePagerActivity. Tapping a row opens ProcessAddActivity in view mode. A
 * receiver registered when the view is first built refreshes the list whenever an entry is saved.
 */
package builder.ui.process;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import buider.bean.project.Files;

import builder.bean.process.Process;
import builder.control.xlist.XListView;
import builder.ui.base.ImagePagerActivity;
import builder.ui.project.ProjectDetailActivity;
import builder.utils.DateUtils;
import builder.utils.ImageLoadOptions;
import builder.utils.TimeUtil;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.devspark.appmsg.AppMsg;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 工程历程Fragment
 */
public class ProcessFragment extends Fragment implements XListView.IXListViewListener, View.OnClickListener,
		DatePickerDialog.OnDateSetListener {

	private String mProjectId;
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	/**
	 * This list backs ProcessAdapter and is only changed in the query success callback, so the
	 * adapter always reads it on the UI thread.
	 */
	private ArrayList<Process> mProcessList = new ArrayList<Process>();
	private ProcessAdapter mAdapter;

	private View view;
	private XListView lv_process;
	private ProcessUpdateReceiver mReceiver;

	private TextView tv_date;
	private RelativeLayout rl_date;

	/**
	 * Null means no day filter; onDateSet stores the chosen day as formatted by YMD_FORMAT.
	 */
	private String mSelDate = null;

	// 缓存附件URL 
	private HashMap<String, ArrayList<String>> cacheUrls = new HashMap<String, ArrayList<String>>();

	public ProcessFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view is kept across onCreateView calls, so setup, receiver registration and the
		// first query happen once per fragment instance.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_process, null);
			initView();

			// The cast requires the host activity to be ProjectDetailActivity.
			mProjectId = ((ProjectDetailActivity) getActivity()).getProjectId();

			mAdapter = new ProcessAdapter(getActivity());
			lv_process.setAdapter(mAdapter);

			mReceiver = new ProcessUpdateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BuildConstants.ACTION_PROCESS_LIST_UPDATE);
			getActivity().registerReceiver(mReceiver, intentFilter);

			queryProcessList(false);
		}

		// A reused view may still be attached to its old parent, and returning it without
		// detaching it would fail when the new container adds it.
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
		// registered; it is caught and logged.
		try {
			getActivity().unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {
		queryProcessList(false);
	}

	@Override
	public void onLoadMore() {
		queryProcessList(true);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_date:
			selectDate();
			break;

		default:
			break;
		}
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
		Date dt = null;
		try {
			// The picker's month is zero-based, so 1 is added. Parsing and then formatting
			// normalizes the string to YMD_FORMAT's form for the comparison and the query.
			dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-" + day);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}

		String selectDate = GlobalVar.YMD_FORMAT.format(dt);

		// A positive compareDate result against today rejects the day with an alert; any other
		// result applies the filter.
		if (DateUtils.compareDate(selectDate, DateUtils.getDateOfToday()) > 0) {
			showAlertMessage("该日期不可选择");
		} else {
			mSelDate = selectDate;
			tv_date.setText(selectDate);
			// onRefresh restarts at page 1 with the new filter and replaces the rows.
			onRefresh();
		}
	}

	private void selectDate() {
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), false);
		datePickerDialog.setVibrate(true);
		datePickerDialog.setYearRange(1985, 2028);
		datePickerDialog.setCloseOnSingleTapDay(false);
		datePickerDialog.show(getActivity().getSupportFragmentManager(), "");
	}

	private void stopLoad() {
		lv_process.stopRefresh();
		lv_process.stopLoadMore();
		lv_process.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}

	/**
	 * A failed load-more undoes its increment so the next pull asks for the same page again.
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
		tv_date = (TextView) view.findViewById(R.id.tv_date);
		rl_date = (RelativeLayout) view.findViewById(R.id.rl_date);

		lv_process = (XListView) view.findViewById(R.id.lv_process);
		lv_process.setPullLoadEnable(true);
		lv_process.setXListViewListener(this);
		lv_process.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));

		tv_date.setText("点击查看某一天的动态");
		rl_date.setOnClickListener(this);
	}

	public static ProcessFragment newInstance() {
		return new ProcessFragment();
	}

	/**
	 * The page index changes before the query is sent. The callbacks use loadMore to decide
	 * whether to replace or append the rows.
	 */
	private void queryProcessList(final boolean loadMore) {

		if (loadMore) {
			mCurPageIndex++;
		} else {
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}

		BmobQuery<Process> query = new BmobQuery<Process>();
		// include("user") fetches the whole user object, which getView needs for the name and
		// avatar.
		query.include("user");
		query.order("-createdAt");
		query.addWhereEqualTo("project", mProjectId);

		if (mSelDate != null) {
			// The day runs from 00:00:00 to 23:59:59, and both bounds are inclusive.
			Date startDt = DateUtils.YmdHmStrToDate(mSelDate + " 00:00:00");
			Date endDt = DateUtils.YmdHmStrToDate(mSelDate + " 23:59:59");
			query.addWhereLessThanOrEqualTo("createdAt", new BmobDate(endDt));
			query.addWhereGreaterThanOrEqualTo("createdAt", new BmobDate(startDt));
		}

		query.setLimit(BuildConstants.SMALLER_PAGE_SIZE);
		// Pages are 1-based. With a page size of 10, page 3 skips 20 rows.
		query.setSkip((mCurPageIndex - 1) * BuildConstants.SMALLER_PAGE_SIZE);
		query.findObjects(getActivity(), new FindListener<Process>() {

			@Override
			public void onSuccess(List<Process> objects) {

				// Rows are cleared only when the refresh succeeds, so a failed refresh keeps the
				// old rows on screen.
				if (!loadMore) {
					mProcessList.clear();
				}

				mProcessList.addAll(objects);
				mAdapter.notifyDataSetChanged();
				stopLoad();
			}

			@Override
			public void onError(int code, String msg) {
				loadFailed(loadMore);
			}
		});
	}

	/**
	 * 查询历程相关的附件
	 * 
	 * @param process
	 * @param viewHolder
	 */
	private void getProcessPicture(final Process process, final ViewHolder viewHolder) {
		final String processId = process.getObjectId();
		// A recycled row may show another entry by the time this query answers.
		viewHolder.gv_picture.setTag(processId);
		// On a cache hit the grid is filled right away and no query is sent.
		if (cacheUrls.containsKey(processId)) {
			viewHolder.gv_picture.setAdapter(new MyGridAdapter(cacheUrls.get(processId), getActivity()));
		} else {
			BmobQuery<Files> query = new BmobQuery<Files>();
			query.addWhereRelatedTo("attachment", new BmobPointer(process));
			query.addQueryKeys("url");
			// The limit of three applies before the isPicture filter, so a row shows at most three
			// images and fewer if any file is not an image.
			query.setLimit(3);
			query.findObjects(getActivity(), new FindListener<Files>() {

				@Override
				public void onError(int code, String error) {

				}

				@Override
				public void onSuccess(List<Files> files) {
					ArrayList<String> urls = new ArrayList<String>();
					for (Files f : files) {
						if (isPicture(f.url)) {
							urls.add(f.url);
						}
					}
					// The result is cached even if the row now shows another entry; only the grid
					// update depends on the tag check.
					cacheUrls.put(process.getObjectId(), urls);
					if (processId.equals(viewHolder.gv_picture.getTag())) {
						viewHolder.gv_picture.setAdapter(new MyGridAdapter(urls, getActivity()));
					}
				}
			});
		}
	}

	static class ViewHolder {
		CircleImageView iv_avatar;
		TextView tv_content;
		TextView tv_name;
		TextView tv_created_time;
		GridView gv_picture;
	}

	class ProcessAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context context;

		public ProcessAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		@Override
		public int getCount() {
			return mProcessList.size();
		}

		@Override
		public Object getItem(int position) {
			return mProcessList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_project_process, parent, false);
				holder = new ViewHolder();
				holder.iv_avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_created_time = (TextView) convertView.findViewById(R.id.tv_created_time);
				holder.gv_picture = (GridView) convertView.findViewById(R.id.gridview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Process process = mProcessList.get(position);

			// process.user has its username and avatar here only because of include("user") in the
			// list query.
			holder.tv_name.setText(process.user.getUsername());
			holder.tv_content.setText(process.content);

			// createdAt is converted from milliseconds to seconds for TimeUtil.getChatTime; for
			// example, 5000 ms becomes 5.
			long t = DateUtils.YmdHmsStrToDate(process.getCreatedAt()).getTime() / 1000;
			holder.tv_created_time.setText(TimeUtil.getChatTime(t));

			ImageLoader.getInstance().displayImage(process.user.getAvatar(), holder.iv_avatar, ImageLoadOptions.getOptions());
			getProcessPicture(process, holder);

			// Only "ID" is passed, so ProcessAddActivity opens in view mode.
			convertView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent intent = new Intent(context, ProcessAddActivity.class);
					intent.putExtra("ID", process.getObjectId());
					context.startActivity(intent);
				}
			});

			return convertView;
		}
	}

	static class MyGridViewHolder {
		ImageView imageView;
	}

	class MyGridAdapter extends BaseAdapter {

		private ArrayList<String> files;
		private LayoutInflater mLayoutInflater;

		public MyGridAdapter(ArrayList<String> files, Context context) {
			this.files = files;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list gives an empty grid.
			return files == null ? 0 : files.size();
		}

		@Override
		public String getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			MyGridViewHolder viewHolder;

			if (convertView == null) {
				viewHolder = new MyGridViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.gridview_item, parent, false);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.album_image);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (MyGridViewHolder) convertView.getTag();
			}

			String url = getItem(position);
			ImageLoader.getInstance().displayImage(url, viewHolder.imageView, ImageLoadOptions.getOptions());

			viewHolder.imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The list is copied to an array for the intent extra, and the tapped position
					// selects the first image shown.
					final String[] urlArray = new String[files.size()];

					for (int i = 0; i < files.size(); i++) {
						urlArray[i] = files.get(i);
					}

					imageBrower(position, urlArray);
				}
			});

			return convertView;
		}
	}

	/**
	 * 打开图片查看器
	 * 
	 * @param position
	 * @param urls
	 */
	private void imageBrower(int position, String[] urls) {
		Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("image_index", position);
		getActivity().startActivity(intent);
	}

	/**
	 * 警告消息-AppMsg
	 * 
	 * @param info
	 */
	private void showAlertMessage(String info) {
		AppMsg.makeText(getActivity(), info, AppMsg.STYLE_ALERT).setAnimation(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
				.setLayoutGravity(Gravity.BOTTOM).show();
	}

	/**
	 * 是否是图片
	 * 
	 * @param url
	 * @return
	 */
	private boolean isPicture(String url) {
		boolean result = false;

		// The extension is the text after the last dot, compared case-insensitively. "a.JPG" is a
		// picture, a name with no dot is not, and "a.jpg?x=1" is not, because its extension is
		// "jpg?x=1".
		int index = url.lastIndexOf(".");

		if (index != -1) {
			String extName = url.substring(index + 1);

			if (extName.toLowerCase().equals("jpg") || extName.toLowerCase().equals("png") || extName.toLowerCase().equals("jpeg")
					|| extName.toLowerCase().equals("bmp")) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Registered in onCreateView for ACTION_PROCESS_LIST_UPDATE, which ProcessAddActivity sends
	 * after a successful save.
	 */
	class ProcessUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onRefresh();
		}
	}
}
