/*
 * The header height follows the finger in onTouchEvent, and on release the code decides whether
 * startRefresh runs. The footer's text button and the idle-at-bottom scroll check both go through
 * startLoadMore. mPullRefreshing and mPullLoading hold the busy states until the caller's
 * stopRefresh or stopLoadMore clears them, and a running refresh blocks load-more. The header
 * content and the footer text each sit inside an extra LinearLayout, and that wrapper is what gets
 * added as the header or footer view.
 */
package builder.control.xlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 支持下拉刷新、上拉加载更多的 ListView。
 * 
 * 顶部下拉超过一定高度后松开即刷新（onRefresh）；点击底部的“查看更多”或滚动到底部即加载更多（onLoadMore）。
 * 数据取回后调用者用 stopRefresh / stopLoadMore 结束状态。
 */
public class XListView extends ListView implements OnScrollListener {
	/** 手指移动距离与头部伸出高度之比 */
	private static final float OFFSET_RADIO = 1.8f;

	/**
	 * -1 means there is no previous touch point. onTouchEvent seeds this from the first event it
	 * sees and resets it when a gesture ends.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;

	// 头部：下拉刷新
	private LinearLayout mHeaderContent;
	private TextView tv_header_hint;
	private TextView tv_header_time;
	/** 松开即刷新的头部高度 */
	private int mHeaderTrigger;
	/**
	 * True from startRefresh until stopRefresh. While it is set, touch moves leave the header
	 * alone and setHeaderHeight keeps the current hint text.
	 */
	private boolean mPullRefreshing = false;

	// 底部：加载更多
	private TextView tv_footer;
	/**
	 * Gate for startLoadMore. It is changed only through setPullLoadEnable, which also shows or
	 * hides the footer.
	 */
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		float density = getResources().getDisplayMetrics().density;
		// At density 2, for example, the trigger is 120 px and the footer padding is 24 px.
		mHeaderTrigger = (int) (60 * density);
		int padding = (int) (12 * density);
		// Registers this list for scroll-state changes, which drive the load-more when the list
		// comes to rest at the bottom.
		super.setOnScrollListener(this);

		// 头部内容的高度随下拉变化，平时为 0
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.VERTICAL);
		mHeaderContent.setGravity(Gravity.CENTER);
		tv_header_hint = new TextView(context);
		tv_header_hint.setText("下拉刷新");
		tv_header_time = new TextView(context);
		tv_header_time.setTextSize(12);
		mHeaderContent.addView(tv_header_hint);
		mHeaderContent.addView(tv_header_time);
		LinearLayout header = new LinearLayout(context);
		// Starting at height 0 hides the header until a pull. setHeaderHeight later casts these
		// params to LinearLayout.LayoutParams, so the content has to stay inside a LinearLayout.
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header);

		// 底部包一层，隐藏“查看更多”时不占位置
		tv_footer = new TextView(context);
		tv_footer.setGravity(Gravity.CENTER);
		tv_footer.setPadding(0, padding, 0, padding);
		tv_footer.setText("查看更多");
		tv_footer.setVisibility(View.GONE);
		tv_footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		LinearLayout footer = new LinearLayout(context);
		footer.addView(tv_footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		addFooterView(footer);
	}

	/**
	 * 是否启用加载更多（显示底部的“查看更多”）
	 */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		tv_footer.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * 头部显示的上次刷新时间
	 */
	public void setRefreshTime(String time) {
		tv_header_time.setText("上次更新：" + time);
	}

	/**
	 * Does nothing unless a refresh is running, so calling it after a load-more query changes
	 * nothing.
	 */
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderHeight(0);
		}
	}

	/**
	 * Only the footer text is reset; the footer's visibility stays as setPullLoadEnable left it.
	 */
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			tv_footer.setText("查看更多");
		}
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	/**
	 * Negative heights are clamped to 0, because upward moves subtract from the height. The hint
	 * switches to the release text once the height reaches mHeaderTrigger, but not during a
	 * refresh, where the refreshing text must remain.
	 */
	private void setHeaderHeight(int height) {
		if (height < 0)
			height = 0;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = height;
		mHeaderContent.setLayoutParams(lp);
		if (!mPullRefreshing)
			tv_header_hint.setText(height >= mHeaderTrigger ? "松开刷新数据" : "下拉刷新");
	}

	/**
	 * The flag is set first, so setHeaderHeight leaves the hint alone and the refreshing text
	 * below sticks. The header then stays at the trigger height until stopRefresh.
	 */
	private void startRefresh() {
		mPullRefreshing = true;
		setHeaderHeight(mHeaderTrigger);
		tv_header_hint.setText("正在刷新...");
		if (mListViewListener != null)
			mListViewListener.onRefresh();
	}

	/**
	 * Refuses while a load or a refresh is running, so repeated taps or scroll stops cause a
	 * single onLoadMore until stopLoadMore is called.
	 */
	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading || mPullRefreshing)
			return;
		mPullLoading = true;
		tv_footer.setText("正在加载...");
		if (mListViewListener != null)
			mListViewListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A gesture can arrive without a down event after the reset below, so the start position
		// is seeded from whatever event comes first.
		if (mLastY == -1)
			mLastY = ev.getRawY();

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// 列表在最顶端时，下拉拉出头部，上推收回头部
			if (!mPullRefreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				// The move is divided by OFFSET_RADIO, so a 90 px drag adds 50 px of header.
				// setSelection(0) keeps the list pinned at the top while the header grows.
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
				setSelection(0);
			}
			break;
		// Up, cancel and any other action end the gesture. At or past the trigger the refresh
		// starts; below it the header collapses.
		default:
			mLastY = -1;
			if (!mPullRefreshing && getHeaderHeight() > 0) {
				if (getHeaderHeight() >= mHeaderTrigger)
					startRefresh();
				else
					setHeaderHeight(0);
			}
			break;
		}
		// The event is still passed to ListView so normal scrolling and clicks keep working.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 用户滚动停在底部时加载更多；列表不满一屏（第一行仍是头部）时只能点击“查看更多”
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && getFirstVisiblePosition() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	/**
	 * Required by OnScrollListener; only the scroll-state callback above is used.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	/**
	 * 刷新与加载更多的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
