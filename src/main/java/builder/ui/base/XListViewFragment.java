/*
 * Base fragment that pages a pull-to-refresh XListView through a Bmob cloud function. Subclasses
 * set the function name and extra parameters, call initXListView with their inflated view, and
 * receive each result in dataQueryComplete. Refresh and load-more gestures both go through
 * queryData, which tracks the page index and rolls it back when a call fails.
 */
package builder.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import builder.control.xlist.XListView;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.listener.CloudCodeListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.solsalio.kl.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 * @Description: 通过Bmob平台查询列表数据
 * 
 */
public abstract class XListViewFragment extends Fragment implements XListView.IXListViewListener {
	protected int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	protected XListView listview;

	private String mFunc;
	private HashMap<String, Object> mParamMap = new HashMap<String, Object>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Returns no view; subclasses must override this to inflate their layout.
		return null;
	}

	protected void setQueryFunc(String strFunc) {
		mFunc = strFunc;
	}

	/**
	 * Parameters persist across every later query; a key named pageIndex or pageSize overrides the
	 * paging values, since these are added afterwards.
	 */
	protected void addQueryParam(String strName, Object value) {
		mParamMap.put(strName, value);
	}

	protected void initXListView(View view) {
		listview = (XListView) view.findViewById(R.id.listview);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		listview.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}

	/**
	 * Example: on page 3 a refresh sets the index to 1 and remembers 3; if it fails the index
	 * returns to 3, so the next load-more asks for page 4.
	 */
	protected void loadFailed(boolean isAppend) {
		if (isAppend)
			mCurPageIndex--;
		else
			mCurPageIndex = mLastPageIndex;

		stopLoad();
	}

	protected void stopLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}

	@Override
	public void onRefresh() {
		queryData(false);
	}

	@Override
	public void onLoadMore() {
		queryData(true);
	}

	private void queryData(final boolean isAppend) {
		if (isAppend)
			mCurPageIndex++;
		else {
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}

		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();

		JSONObject params = new JSONObject();

		try {
			params.put("pageIndex", mCurPageIndex);
			params.put("pageSize", BuildConstants.SMALLER_PAGE_SIZE);

			Iterator<Map.Entry<String, Object>> iter = mParamMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, Object> entry = iter.next();
				params.put(entry.getKey(), entry.getValue());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			loadFailed(isAppend);
			return;
		}
		// The name is captured now so dataQueryComplete gets the function this request used even
		// if setQueryFunc changes it meanwhile.
		final String func = mFunc;
		ace.callEndpoint(getActivity(), mFunc, params, new CloudCodeListener() {
			@Override
			public void onSuccess(Object object) {
				// The subclass sees the data before stopLoad ends the refresh animation.
				GlobalVar.LOGGER.debug(object.toString());
				dataQueryComplete(object, isAppend, func);
				stopLoad();
			}

			@Override
			public void onFailure(int code, String msg) {
				loadFailed(isAppend);
			}
		});
	}

	public abstract void dataQueryComplete(Object object, boolean isAppend, String strFunc);

}
