/*
 * Shows three header labels above a ViewPager of flow pages supplied by FlowPagerAdapter. Tapping
 * a header moves the pager, with animation, to that header's page (0, 1 or 2). Every page
 * selection, whether from a tap or a swipe, restyles the headers so that only the selected one has
 * the current background and blue text. onCreateView must run initView before init, because init
 * uses the pager found there.
 */
package builder.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import builder.ui.flow.FlowPagerAdapter;

import com.solsalio.kl.R;

public class MyFlowFragment extends Fragment implements View.OnClickListener {
	private ViewPager vp_content;
	private TextView tv_apply, tv_review, tv_cc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layoutView = inflater.inflate(R.layout.fragment_my_flow, null);
		initView(layoutView);
		// Runs after initView, because it sets an adapter and listener on vp_content, which
		// initView assigns.
		init();
		return layoutView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_apply:
			// The headers map in order apply, review, cc to pages 0, 1, 2. The check skips the
			// call when that page is already showing.
			if (vp_content.getCurrentItem() != 0) {
				vp_content.setCurrentItem(0, true);
			}
			break;
		case R.id.tv_review:
			if (vp_content.getCurrentItem() != 1) {
				vp_content.setCurrentItem(1, true);
			}
			break;
		case R.id.tv_cc:
			if (vp_content.getCurrentItem() != 2) {
				vp_content.setCurrentItem(2, true);
			}
			break;

		default:
			break;
		}
	}

	private void initView(View view) {
		vp_content = (ViewPager) view.findViewById(R.id.vp_content);
		tv_apply = (TextView) view.findViewById(R.id.tv_apply);
		tv_review = (TextView) view.findViewById(R.id.tv_review);
		tv_cc = (TextView) view.findViewById(R.id.tv_cc);

		tv_apply.setOnClickListener(this);
		tv_review.setOnClickListener(this);
		tv_cc.setOnClickListener(this);
	}

	private void init() {
		// Uses the child fragment manager because the flow pages are nested inside this fragment.
		vp_content.setAdapter(new FlowPagerAdapter(getChildFragmentManager()));
		// Headers restyle only in onPageSelected, so they keep their starting style until the
		// selection first changes.
		vp_content.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				setCurrentPage(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Example: current 1 gives tv_review title_menu_current and blue, and gives the other two
	 * title_menu_bg and grey. Values outside 0 to 2 change nothing.
	 */
	private void setCurrentPage(int current) {
		if (current == 0) {
			tv_apply.setBackgroundResource(R.drawable.title_menu_current);
			tv_apply.setTextColor(getResources().getColor(R.color.blue));
			tv_review.setBackgroundResource(R.drawable.title_menu_bg);
			tv_review.setTextColor(getResources().getColor(R.color.grey));
			tv_cc.setBackgroundResource(R.drawable.title_menu_bg);
			tv_cc.setTextColor(getResources().getColor(R.color.grey));
		} else if (current == 1) {
			tv_apply.setBackgroundResource(R.drawable.title_menu_bg);
			tv_apply.setTextColor(getResources().getColor(R.color.grey));
			tv_review.setBackgroundResource(R.drawable.title_menu_current);
			tv_review.setTextColor(getResources().getColor(R.color.blue));
			tv_cc.setBackgroundResource(R.drawable.title_menu_bg);
			tv_cc.setTextColor(getResources().getColor(R.color.grey));
		} else if (current == 2) {
			tv_apply.setBackgroundResource(R.drawable.title_menu_bg);
			tv_apply.setTextColor(getResources().getColor(R.color.grey));
			tv_review.setBackgroundResource(R.drawable.title_menu_bg);
			tv_review.setTextColor(getResources().getColor(R.color.grey));
			tv_cc.setBackgroundResource(R.drawable.title_menu_current);
			tv_cc.setTextColor(getResources().getColor(R.color.blue));
		}
	}
}
