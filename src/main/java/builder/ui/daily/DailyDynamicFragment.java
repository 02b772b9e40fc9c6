/*
 * Hosts the day's dynamic list for the project shown by ProjectDetailActivity and reloads the list
 * whenever a save is broadcast. The root view is inflated once and reused on later onCreateView
 * calls. The receiver is registered on that first inflation only, so each fragment instance
 * registers it once, and onDestroy unregisters it.
 */
package builder.ui.daily;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import builder.ui.project.ProjectDetailActivity;
import builder.utils.DateUtils;

import com.lorrabex.BuildConstants;
import com.solsalio.kl.R;

public class DailyDynamicFragment extends Fragment {
	private View view;
	private DailyDynamicLayout layout_daily;
	private String mProjectId, mDate;
	private DynamicUpdateReceiver mReceiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_daily_dynamic, null);
			initView(view);
			
			mReceiver = new DynamicUpdateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BuildConstants.ACTION_DAILY_DYNAMIC_UPDATE);
			// The receiver is registered on the host activity, so it must be unregistered on that
			// same activity.
			getActivity().registerReceiver(mReceiver, intentFilter);
		}
		
		// 缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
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
		    // unregisterReceiver throws IllegalArgumentException for a receiver that is not
		    // registered; here the exception is only logged.
		    getActivity().unregisterReceiver(mReceiver);
		} catch ( IllegalArgumentException e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * The casts mean this fragment works only inside ProjectDetailActivity. The list starts at
	 * today's date and is queried at once.
	 */
	private void initView(View view){
		layout_daily = (DailyDynamicLayout) view.findViewById(R.id.layout_dynamic);
		
		mProjectId = ((ProjectDetailActivity) getActivity()).getProjectId();
		mDate = DateUtils.getDateOfToday();
		
		layout_daily.setProjectId(mProjectId);
		layout_daily.setProjectName(((ProjectDetailActivity) getActivity()).getProjectName());
		layout_daily.setDate(mDate);
		layout_daily.queryDynamic();
	}
	
	public class DynamicUpdateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-runs the query for the stored project and date; the broadcast's extras are not
			// read.
			layout_daily.queryDynamic();
		}
		
	}
}
