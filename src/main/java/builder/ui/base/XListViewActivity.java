/*
 * Base activity for a screen with a pull-to-refresh XListView; the subclass supplies the listener
 * and page loading, and reports back through stopLoad or loadFailed.
 */
package builder.ui.base;

import android.app.Activity;
import android.os.Bundle;

import builder.control.xlist.XListView;

import com.lorrabex.GlobalVar;
import com.solsalio.kl.R;

import java.util.Date;

/**
 * 
 * 
 * @Description: 带下拉刷新列表的 Activity 基类
 * 
 */
public class XListViewActivity extends Activity {
	protected int mCurPageIndex = 1;
	protected XListView listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	protected void initXListView(XListView.IXListViewListener listener) {
		listview = (XListView) findViewById(R.id.listview);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(listener);
		listview.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}

	protected void stopLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(new Date().getTime())));
	}

	/**
	 * A failed load-more steps the page back so the next attempt asks for the same page again; a
	 * failed refresh leaves the page index unchanged.
	 */
	protected void loadFailed(boolean bLoadMore) {
		if (bLoadMore)
			mCurPageIndex--;

		stopLoad();
	}

}
