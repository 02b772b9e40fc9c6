/*
 * The view is built once and kept in a field; later onCreateView calls only detach it from its old
 * parent and return it. The inherited XListViewFragment query is set to FUNC_QUERY_DAILY with the
 * project id, and dataQueryComplete turns the JSON reply into mDays, which DayAdapter shows.
 * Tapping a day swaps the list for ll_day, where DailyDynamicLayout loads that date's log, and
 * tv_back swaps them back. The host must be ProjectAuditActivity, as the casts require.
 */
package builder.ui.daily.audit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import buider.bean.project.DailyListItem;
import builder.ui.base.XListViewFragment;
import builder.ui.daily.DailyDynamicLayout;
import builder.utils.ImageLoadOptions;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorrabex.BuildCloudFunc;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The project's days whose log waits for audit (cloud queryDaily). A tapped day shows that day's
 * log, which the auditor may modify but whose date is fixed.
 */
public class DailyAuditFragment extends XListViewFragment {
	private View view;
	private View ll_day;
	private TextView tv_back;
	private DailyDynamicLayout layout_dynamic;
	private List<DailyListItem> mDays = new ArrayList<DailyListItem>();
	private DayAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Building the view only once keeps the list, its data and any shown day when onCreateView
		// runs again.
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_daily_audit, null);
			initXListView(view);
			mAdapter = new DayAdapter(getActivity());
			listview.setAdapter(mAdapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The list's header and footer carry no day.
					DailyListItem day = (DailyListItem) parent.getItemAtPosition(position);
					if (day != null) {
						showDay(day);
					}
				}
			});

			ll_day = view.findViewById(R.id.ll_day);
			tv_back = (TextView) view.findViewById(R.id.tv_back);
			tv_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ll_day.setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
				}
			});
			layout_dynamic = (DailyDynamicLayout) view.findViewById(R.id.layout_dynamic);
			// The project id and name come from the host activity, which the casts require to be
			// ProjectAuditActivity.
			layout_dynamic.setProjectId(((ProjectAuditActivity) getActivity()).getProjectId());
			layout_dynamic.setProjectName(((ProjectAuditActivity) getActivity()).getProjectName());
			layout_dynamic.setCanModify(true);
			layout_dynamic.enableDateChange(false);

			// The query function and the projectId parameter are set before the onRefresh call
			// below, so the first query carries them.
			setQueryFunc(BuildCloudFunc.FUNC_QUERY_DAILY);
			addQueryParam("projectId", ((ProjectAuditActivity) getActivity()).getProjectId());
			onRefresh();
		}
		// A kept view can still be attached to the previous container. It has to be removed before
		// it is returned, because a view can have only one parent.
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		return view;
	}

	@Override
	public void dataQueryComplete(Object object, boolean isAppend, String strFunc) {
		// The reply's string form is parsed as a JSON array of DailyListItem.
		List<DailyListItem> days = new Gson().fromJson(object.toString(), new TypeToken<List<DailyListItem>>() {
		}.getType());
		// A refresh replaces the list; an append (load-more) adds the new days after the ones
		// already shown.
		if (!isAppend) {
			mDays.clear();
		}
		mDays.addAll(days);
		mAdapter.notifyDataSetChanged();
	}

	private void showDay(DailyListItem day) {
		listview.setVisibility(View.GONE);
		ll_day.setVisibility(View.VISIBLE);
		// The back label is "< " followed by the day's date, so it shows which day is open.
		tv_back.setText("< " + day.date);
		// The date is set before queryDynamic so the query fetches this day's log.
		layout_dynamic.setDate(day.date);
		layout_dynamic.queryDynamic();
	}

	/**
	 * Reads mDays directly, so notifyDataSetChanged is needed after every change to that list.
	 */
	class DayAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DayAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mDays.size();
		}

		@Override
		public Object getItem(int position) {
			return mDays.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are reused; every field is set below, so nothing from a previous day stays
				// behind.
				convertView = mInflater.inflate(R.layout.item_report, parent, false);
			}
			DailyListItem day = mDays.get(position);
			((TextView) convertView.findViewById(R.id.tv_title)).setText("工作日志");
			((TextView) convertView.findViewById(R.id.tv_date)).setText(day.date);
			((TextView) convertView.findViewById(R.id.tv_content)).setText(day.recorder);
			// The avatar is loaded asynchronously into the recycled row's image view.
			ImageLoader.getInstance().displayImage(day.avatar,
					(CircleImageView) convertView.findViewById(R.id.iv_avatar), ImageLoadOptions.getOptions());
			return convertView;
		}
	}
}
