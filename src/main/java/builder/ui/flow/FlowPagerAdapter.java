package builder.ui.flow;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The three pages of MyFlowFragment, in the order of its headers: apply, review and cc.
 */
public class FlowPagerAdapter extends FragmentPagerAdapter {
	private Fragment[] mFragments;

	public FlowPagerAdapter(FragmentManager fm) {
		super(fm);
		mFragments = new Fragment[3];
		mFragments[0] = new FlowApplyFragment();
		mFragments[1] = new FlowReviewFragment();
		mFragments[2] = new FlowCopyFragment();
	}

	@Override
	public Fragment getItem(int index) {
		return mFragments[index];
	}

	@Override
	public int getCount() {
		return mFragments.length;
	}
}
