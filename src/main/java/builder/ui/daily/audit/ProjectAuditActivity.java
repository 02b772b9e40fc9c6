/*
 * Hosts three audit pages in a ViewPager (daily entries, work orders and important reports),
 * reached by swiping or by three tab labels, for the project whose id and name arrive as intent
 * extras. setCurrentPage keeps mIndex, the tab highlight and the audit button in step with the
 * page, hiding the button on page 0. A tap on the audit button forwards to the confirm method of
 * the fragment at mIndex, and child fragments read the project id through getProjectId.
 */
package builder.ui.daily.audit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import builder.ui.base.BaseActivity;

import com.solsalio.kl.R;

public class ProjectAuditActivity extends BaseActivity implements OnClickListener{
	private String mProjectId;
	private String mProjectName;
	private ViewPager vp_content;
	private TextView tv_daily, tv_work_order, tv_important_report;
	private AuditPagerAdapter mAdapter;
	private Fragment[] mFragments;
	private Button btn_audit;
	/**
	 * Index of the page on screen, 0 to 2; selects which fragment the audit button calls.
	 */
	private int mIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_audit);
		initView();
		// A missing extra leaves these null, and OrderAuditFragment passes the id straight into
		// its query.
		mProjectId = getIntent().getStringExtra("ProjectId");
		mProjectName = getIntent().getStringExtra("ProjectName");
		setTitleWithoutDoneButton("项目审核");
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.btn_audit:
			// Page 0 has no branch here; setCurrentPage hides the button on that page.
			if(mIndex == 2){
				((ReportAuditFragment)mFragments[2]).confirmAuditReport();
			} else if(mIndex == 1){
				((OrderAuditFragment)mFragments[1]).confirmAuditOrder();
			}
			break;
			
		case R.id.tv_daily:
			// Styles the tab before the scroll starts; onPageSelected then calls setCurrentPage
			// again with the same index.
			setCurrentPage(0);
			vp_content.setCurrentItem(0, true);
			break;
		case R.id.tv_work_order:
			setCurrentPage(1);
			vp_content.setCurrentItem(1, true);
			break;
		case R.id.tv_important_report:
			setCurrentPage(2);
			vp_content.setCurrentItem(2, true);
			break;
		}
	}
	
	/**
	 * Read by OrderAuditFragment when it builds its query filter.
	 */
	public String getProjectId(){
		return mProjectId;
	}
	
	public String getProjectName(){
		return mProjectName;
	}
	
	private void initView() {
		btn_audit = (Button) findViewById(R.id.btn_audit);
		vp_content = (ViewPager) findViewById(R.id.vp_content);
		tv_daily = (TextView) findViewById(R.id.tv_daily);
		tv_work_order = (TextView) findViewById(R.id.tv_work_order);
		tv_important_report = (TextView) findViewById(R.id.tv_important_report);
		
		mAdapter = new AuditPagerAdapter(getSupportFragmentManager());
		vp_content.setAdapter(mAdapter);
		// Keeps the tabs, the button and mIndex in step when the user swipes instead of tapping a
		// tab.
		vp_content.setOnPageChangeListener(new OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				setCurrentPage(position);
			}
		});
		
		btn_audit.setOnClickListener(this);
		tv_daily.setOnClickListener(this);
		tv_work_order.setOnClickListener(this);
		tv_important_report.setOnClickListener(this);
	}
	
	/**
	 * Marks the chosen tab as current and the other two as plain; an index outside 0 to 2 changes
	 * only mIndex.
	 */
	private void setCurrentPage(int current){
		mIndex = current;
		if(current == 0){
			tv_daily.setBackgroundResource(R.drawable.title_menu_current);
			tv_daily.setTextColor(getResources().getColor(R.color.blue));
			tv_work_order.setBackgroundResource(R.drawable.title_menu_bg);
			tv_work_order.setTextColor(getResources().getColor(R.color.grey));
			tv_important_report.setBackgroundResource(R.drawable.title_menu_bg);
			tv_important_report.setTextColor(getResources().getColor(R.color.grey));
			btn_audit.setVisibility(View.GONE);
			
		} else if(current == 1) {
			tv_daily.setBackgroundResource(R.drawable.title_menu_bg);
			tv_daily.setTextColor(getResources().getColor(R.color.grey));
			tv_work_order.setBackgroundResource(R.drawable.title_menu_current);
			tv_work_order.setTextColor(getResources().getColor(R.color.blue));
			tv_important_report.setBackgroundResource(R.drawable.title_menu_bg);
			tv_important_report.setTextColor(getResources().getColor(R.color.grey));
			btn_audit.setVisibility(View.VISIBLE);
			
		} else if(current == 2){
			tv_daily.setBackgroundResource(R.drawable.title_menu_bg);
			tv_daily.setTextColor(getResources().getColor(R.color.grey));
			tv_work_order.setBackgroundResource(R.drawable.title_menu_bg);
			tv_work_order.setTextColor(getResources().getColor(R.color.grey));
			tv_important_report.setBackgroundResource(R.drawable.title_menu_current);
			tv_important_report.setTextColor(getResources().getColor(R.color.blue));
			btn_audit.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Builds the three page fragments once in its constructor and fills mFragments. getItem
	 * returns these same instances, and their order must match the tab indexes and the casts in
	 * onClick. A page that the fragment manager restored after a recreation takes its place in
	 * mFragments, so the audit button reaches the page on screen.
	 */
	class AuditPagerAdapter extends FragmentPagerAdapter {

		public AuditPagerAdapter(FragmentManager fm) {
			super(fm);
			mFragments = new Fragment[3];
			mFragments[0] = new DailyAuditFragment();
			mFragments[1] = new OrderAuditFragment();
			mFragments[2] = new ReportAuditFragment();
		}

		@Override
		public Fragment getItem(int index) {
			return mFragments[index];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int index) {
			mFragments[index] = (Fragment) super.instantiateItem(container, index);
			return mFragments[index];
		}

		@Override
		public int getCount() {
			// Always 3, the size of mFragments set in the constructor.
			return mFragments.length;
		}
	}
}
