/*
 * Shows three task lists in a ViewPager, one each for received, assigned and assisted work. They
 * are supplied by an inner FragmentPagerAdapter that builds its three fragments once. The
 * tv_receive, tv_assign and tv_assist headers jump the pager to pages 0, 1 and 2. Each page
 * selection restyles the headers so only the selected one is highlighted. initView must run before
 * init, because init uses the pager found there.
 */
package builder.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import builder.ui.task.TaskAssignFragment;
import builder.ui.task.TaskAssistFragment;
import builder.ui.task.TaskReceiveFragment;

import com.solsalio.kl.R;

public class TaskFragment extends Fragment implements View.OnClickListener {
	private TextView tv_receive, tv_assign, tv_assist;
	private ViewPager vp_content;

	class TaskPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Fixed at three fragments, created in the constructor. Their order fixes which header
		 * matches which page, and getCount reports 3.
		 */
		private Fragment[] mFragments = new Fragment[3];

		public TaskPagerAdapter(FragmentManager fm) {
			super(fm);
			mFragments[0] = new TaskReceiveFragment();
			mFragments[1] = new TaskAssignFragment();
			mFragments[2] = new TaskAssistFragment();
		}

		@Override
		public Fragment getItem(int position) {
			// Valid positions are 0 to 2. FragmentPagerAdapter calls this only when the page's
			// fragment is not already in the fragment manager, and otherwise reuses that fragment.
			return mFragments[position];
		}

		@Override
		public int getCount() {
			return mFragments.length;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View layoutView = inflater.inflate(R.layout.fragment_my_task, null);
		initView(layoutView);
		// Runs after initView, because it uses vp_content, which initView assigns.
		init();
		return layoutView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 接受的工作
		case R.id.tv_receive:
			// Skips the call when the target page is already current; the same holds for the other
			// two headers.
			if (vp_content.getCurrentItem() != 0) {
				vp_content.setCurrentItem(0, true);
			}
			break;
		// 分配的工作
		case R.id.tv_assign:
			if (vp_content.getCurrentItem() != 1) {
				vp_content.setCurrentItem(1, true);
			}
			break;
		// 协助的工作
		case R.id.tv_assist:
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
		tv_receive = (TextView) view.findViewById(R.id.tv_receive);
		tv_assign = (TextView) view.findViewById(R.id.tv_assign);
		tv_assist = (TextView) view.findViewById(R.id.tv_assist);

		tv_receive.setOnClickListener(this);
		tv_assign.setOnClickListener(this);
		tv_assist.setOnClickListener(this);
	}

	private void init() {
		// Uses the child fragment manager because the task pages live inside this fragment.
		vp_content.setAdapter(new TaskPagerAdapter(getChildFragmentManager()));
		vp_content.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				// Called only when the selection changes, so the headers keep their starting style
				// until the first change.
				setCurrentPage(index);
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
	 * Example: current 2 gives tv_assist title_menu_current and blue, and gives tv_receive and
	 * tv_assign title_menu_bg and grey. Other values leave all styles as they are.
	 */
	private void setCurrentPage(int current) {
		if (current == 0) {
			tv_receive.setBackgroundResource(R.drawable.title_menu_current);
			tv_receive.setTextColor(getResources().getColor(R.color.blue));
			tv_assign.setBackgroundResource(R.drawable.title_menu_bg);
			tv_assign.setTextColor(getResources().getColor(R.color.grey));
			tv_assist.setBackgroundResource(R.drawable.title_menu_bg);
			tv_assist.setTextColor(getResources().getColor(R.color.grey));
		} else if (current == 1) {
			tv_receive.setBackgroundResource(R.drawable.title_menu_bg);
			tv_receive.setTextColor(getResources().getColor(R.color.grey));
			tv_assign.setBackgroundResource(R.drawable.title_menu_current);
			tv_assign.setTextColor(getResources().getColor(R.color.blue));
			tv_assist.setBackgroundResource(R.drawable.title_menu_bg);
			tv_assist.setTextColor(getResources().getColor(R.color.grey));
		} else if (current == 2) {
			tv_receive.setBackgroundResource(R.drawable.title_menu_bg);
			tv_receive.setTextColor(getResources().getColor(R.color.grey));
			tv_assign.setBackgroundResource(R.drawable.title_menu_bg);
			tv_assign.setTextColor(getResources().getColor(R.color.grey));
			tv_assist.setBackgroundResource(R.drawable.title_menu_current);
			tv_assist.setTextColor(getResources().getColor(R.color.blue));
		}
	}
}
