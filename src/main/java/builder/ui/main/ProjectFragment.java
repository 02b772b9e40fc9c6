/*
 * Lists projects in which the logged-in user is manager, documenter or engineer, newest first, in
 * pages of NORMAL_PAGE_SIZE, using XListView pull-to-refresh and load-more. The root view is built
 * once, and its first refresh runs then; on later onCreateView calls it is detached from its old
 * parent and returned again, so rows and page state survive tab switches. queryProjectList moves
 * the page index before sending its request. On failure, handleLoadFail moves it back. Until the
 * first success, a DynamicBox covers the list with a loading layout or an error layout whose click
 * retries a refresh.
 */
package builder.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import buider.bean.project.Project;

import builder.control.xlist.XListView;
import builder.ui.daily.audit.ProjectAuditActivity;
import builder.ui.project.ProjectDetailActivity;
import builder.utils.ImageLoadOptions;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.listener.FindListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mehdi.sakout.dynamicbox.DynamicBox;

public class ProjectFragment extends Fragment implements XListView.IXListViewListener {
	private DynamicBox box;
	protected XListView listview;
	private ProjectAdapter mAdapter;
	private View view;

	/**
	 * 1-based page number; each request skips (page - 1) * NORMAL_PAGE_SIZE rows, so page 3 with
	 * size 10 skips 20.
	 */
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	private ArrayList<Project> mProjectList = new ArrayList<Project>();
	/**
	 * True until the first successful query. While it is true, each query shows the loading layout
	 * and each failure shows the exception layout.
	 */
	private boolean mIsFirstLaunch = true;

	/**
	 * Caches a row's child views on the row's tag so that recycled rows skip findViewById.
	 */
	static class ViewHolder {
		CircleImageView iv_manager_avatar;
		TextView tv_name;
		TextView tv_manager_name;
		TextView tv_city_province;
		ImageView iv_desc;
	}

	public class ProjectAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * The same list object as mProjectList, so the fragment's clear and addAll show up here
		 * after notifyDataSetChanged.
		 */
		private ArrayList<Project> mProjects;

		public ProjectAdapter(Context context, ArrayList<Project> projects) {
			mInflater = LayoutInflater.from(context);
			mProjects = projects;
		}

		@Override
		public int getCount() {
			return mProjects.size();
		}

		@Override
		public Object getItem(int position) {
			return mProjects.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_project, parent, false);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_city_province = (TextView) convertView.findViewById(R.id.tv_city_province);
				holder.iv_desc = (ImageView) convertView.findViewById(R.id.iv_desc);
				holder.tv_manager_name = (TextView) convertView.findViewById(R.id.tv_manager_name);
				holder.iv_manager_avatar = (CircleImageView) convertView.findViewById(R.id.iv_manager_avatar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Project project = mProjects.get(position);

			holder.tv_name.setText(project.name);
			// The manager's username, avatar and object id are readable because the query includes
			// the manager field.
			holder.tv_manager_name.setText(project.manager.getUsername());
			// The location text is set only when both parts are present.
			if (project.province != null && project.city != null) {
				holder.tv_city_province.setText(project.province + " " + project.city);
			}

			ImageLoader.getInstance().displayImage(project.manager.getAvatar(), holder.iv_manager_avatar, ImageLoadOptions.getOptions());

			// Reset to GONE first, because a recycled row may have shown it. It is then shown only
			// when the project's manager is the current user, and tapping it opens the audit
			// screen.
			holder.iv_desc.setVisibility(View.GONE);
			if (project.manager.getObjectId().equals(BmobUser.getCurrentUser(getActivity()).getObjectId())) {
				holder.iv_desc.setVisibility(View.VISIBLE);
			}

			// Set again on every bind so the listener captures this position's project, not one
			// from an earlier use of the row.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ProjectDetailActivity.class);
					intent.putExtra("ProjectId", project.getObjectId());
					intent.putExtra("ProjectName", project.name);
					startActivity(intent);
				}
			});

			holder.iv_desc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ProjectAuditActivity.class);
					intent.putExtra("ProjectId", project.getObjectId());
					intent.putExtra("ProjectName", project.name);
					startActivity(intent);
				}
			});

			return convertView;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view is built once and reused; the initial refresh runs only on this first build.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_project, null);
			listview = (XListView) view.findViewById(R.id.listview);
			listview.setPullLoadEnable(true);
			listview.setXListViewListener(this);
			listview.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));

			mAdapter = new ProjectAdapter(getActivity(), mProjectList);
			listview.setAdapter(mAdapter);
			box = new DynamicBox(getActivity(), view.findViewById(R.id.main));
			box.setLoadingMessage(getResources().getString(R.string.dynaimic_box_loading_message));
			box.setOtherExceptionTitle(getResources().getString(R.string.dynaimic_box_exception_title));
			box.setOtherExceptionMessage(getResources().getString(R.string.dynaimic_box_exception_message));
			box.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					queryProjectList(false);
				}
			});
			onRefresh();
		}
		// A view can have only one parent; adding the cached view to a new container while it
		// still sits in the old one throws IllegalStateException.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void onRefresh() {
		queryProjectList(false);
	}

	@Override
	public void onLoadMore() {
		queryProjectList(true);
	}

	private void queryProjectList(final boolean inPull) {
		if (mIsFirstLaunch) {
			box.showLoadingLayout();
		}
		// Example: load-more from page 2 asks for page 3. A refresh from page 3 stores 3 in
		// mLastPageIndex and asks for page 1.
		if (inPull) {
			mCurPageIndex += 1;
		} else {
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}
		BmobQuery<Project> query1 = new BmobQuery<Project>();
		// The three single-field queries are combined with or, so a project matches if the user
		// holds any of the three roles.
		query1.addWhereEqualTo("manager", BmobUser.getCurrentUser(getActivity()));

		BmobQuery<Project> query2 = new BmobQuery<Project>();
		query2.addWhereEqualTo("documenter", BmobUser.getCurrentUser(getActivity()));

		BmobQuery<Project> query3 = new BmobQuery<Project>();
		query3.addWhereEqualTo("engineer", BmobUser.getCurrentUser(getActivity()));

		List<BmobQuery<Project>> queries = new ArrayList<BmobQuery<Project>>();
		queries.add(query1);
		queries.add(query2);
		queries.add(query3);

		BmobQuery<Project> mainQuery = new BmobQuery<Project>();
		mainQuery.or(queries);
		// Only these fields come back, and include expands the manager pointer into a full user
		// object for the adapter.
		mainQuery.addQueryKeys("name,manager,province,city");
		mainQuery.include("manager");
		mainQuery.order("-createdAt");
		mainQuery.setLimit(BuildConstants.NORMAL_PAGE_SIZE);
		mainQuery.setSkip((mCurPageIndex - 1) * BuildConstants.NORMAL_PAGE_SIZE);
		mainQuery.findObjects(getActivity(), new FindListener<Project>() {

			@Override
			public void onSuccess(List<Project> projects) {
				// A refresh replaces the list; a load-more appends the new page to the rows
				// already shown.
				if (!inPull) {
					mProjectList.clear();
				}
				mProjectList.addAll(projects);
				mAdapter.notifyDataSetChanged();
				stopLoad();

				if (mIsFirstLaunch) {
					mIsFirstLaunch = false;
					box.hideAll();
				}
			}

			@Override
			public void onError(int arg0, String arg1) {
				// Restores the page index before the exception layout can appear.
				handleLoadFail(inPull);

				if (mIsFirstLaunch) {
					box.showExceptionLayout();
				}
			}
		});
	}

	/**
	 * Ends both the refresh and load-more indicators, whichever was running, and stamps the
	 * current time as the refresh time.
	 */
	private void stopLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}

	/**
	 * Example: a load-more to page 4 that fails goes back to 3, so the next load-more asks for 4
	 * again. A refresh from page 3 that fails goes back to 3, which matches the rows still shown.
	 */
	private void handleLoadFail(boolean inPull) {
		if (inPull) {
			mCurPageIndex -= 1;
		} else {
			mCurPageIndex = mLastPageIndex;
		}
		stopLoad();
	}
}
