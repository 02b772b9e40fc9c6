/*
 * Shows one project as four swipeable tabs (daily, work orders, reports, process) and sends the
 * add button and two bottom pop-up menus to entry screens for that project. onCreate reads the
 * project id and name from the launching intent, builds the pager and both menus, then fetches the
 * project from the Bmob backend. The add button is set visible when the current user is the
 * project's manager, its documenter or one of its related engineers. mCurrentIndex is updated both
 * by tab clicks and by pager swipes through setCurrentPage, and it decides what the add button
 * opens. Entry screens receive the project id as "ProjectId", while the info screen receives it as
 * "id".
 */
package builder.ui.project;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import buider.bean.project.Project;

import builder.ui.base.BaseActivity;
import builder.ui.daily.ConstructionActivity;
import builder.ui.daily.DailyDynamicFragment;
import builder.ui.daily.SecurityActivity;
import builder.ui.order.ContactLetterActivity;
import builder.ui.order.QuanlityNoticeActivity;
import builder.ui.order.SafetyNoticeActivity;
import builder.ui.order.SupervisionReportActivity;
import builder.ui.order.SuspensionActivity;
import builder.ui.order.WorkOrderFragment;
import builder.ui.other.InspectionActivity;
import builder.ui.other.MaterialActivity;
import builder.ui.other.MeetingActivity;
import builder.ui.other.ReceiptActivity;
import builder.ui.other.SampleActivity;
import builder.ui.other.SiteActivity;
import builder.ui.other.SpotCheckActivity;
import builder.ui.other.SuperiorInspectionActivity;
import builder.ui.other.TrainingActivity;
import builder.ui.other.WorkAcceptanceActivity;
import builder.ui.process.ProcessAddActivity;
import builder.ui.process.ProcessFragment;
import builder.ui.report.ImportantReportActivity;
import builder.ui.report.ReportFragment;
import builder.utils.DateUtils;

import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;

import com.baidu.mapapi.SDKInitializer;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;

import java.util.List;

public class ProjectDetailActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Holds the four tab fragments. Its page indexes 0 to 3 are the same indexes that
	 * setCurrentPage and add use.
	 */
	private ProjectDetailPagerAdapter mPagerAdapter;
	
	private ViewPager vp_content;
	private ImageButton ibtn_add, ibtn_basic;
	private TextView tv_daily, tv_work_order, tv_important_report, tv_process;
	/**
	 * Each menu is built once in onCreate and reused. startActivity(Class) dismisses both of them,
	 * so both must exist before any menu item can be clicked.
	 */
	private PopupWindow mDailyPopMenu, mOrderPopMenu;
	
	/**
	 * Read from the intent extras in init. Either one is null if the launcher did not supply it.
	 */
	private String mProjectId, mProjectName;
    /**
     * Index of the selected tab, from 0 to 3. It starts at 0 to match the pager's first page,
     * because onPageSelected does not fire for that first page.
     */
    private int mCurrentIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Initializes the Baidu map SDK with the application context before any layout is
		// inflated. ProjectInfoActivity, which is opened from this screen, uses a MapView but does
		// not initialize the SDK itself.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_project_detail);
		initView();
		init();
		initDailyPopMenu();
        initOrderPopMenu();
		// Runs last because it needs mProjectId, which init sets, and ibtn_add, which initView
		// finds.
		queryInProject();
	}

	/**
	 * Returns null until init has run in onCreate.
	 */
	public String getProjectId() {
		return mProjectId;
	}

    public String getProjectName() {
        return mProjectName;
    }
	
	/**
	 * One handler serves the tab labels, the add and info buttons, and the items of both pop-up
	 * menus, because initView and both menu builders register this activity as their listener. A
	 * tab click updates the highlight first and then animates the pager. When the page actually
	 * changes, onPageSelected applies the same index again.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_add:
			add();
			break;
		case R.id.tv_daily:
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
		case R.id.ibtn_basic:
			showProjectInfo();
			break;
		case R.id.tv_process:
			setCurrentPage(3);
			vp_content.setCurrentItem(3, true);
			break;
		// Construction and security entries need extra date and user data, so they have their own
		// methods. Every other menu item goes through startActivity(Class) with only the project
		// id.
		case R.id.menu_construction:
			addDailyConstruction();
			break;
		case R.id.menu_security:
			addDailySecurity();
			break;
		case R.id.menu_material:
			startActivity(MaterialActivity.class);
			break;
		case R.id.menu_meeting:
			startActivity(MeetingActivity.class);
			break;
		case R.id.menu_training:
			startActivity(TrainingActivity.class);
			break;
		case R.id.menu_leader_examine:
			startActivity(SuperiorInspectionActivity.class);
			break;
		case R.id.menu_acceptance:
			startActivity(WorkAcceptanceActivity.class);
			break;
		case R.id.menu_site:
			startActivity(SiteActivity.class);
			break;
		case R.id.menu_sample:
			startActivity(SampleActivity.class);
			break;
		case R.id.menu_inspection:
			startActivity(InspectionActivity.class);
			break;
		case R.id.menu_receipt:
			startActivity(ReceiptActivity.class);
			break;
		case R.id.menu_spot_check:
			startActivity(SpotCheckActivity.class);
			break;
        case R.id.menu_security_order:
            startActivity(SafetyNoticeActivity.class);
            break;
        case R.id.menu_quanlity_order:
            startActivity(QuanlityNoticeActivity.class);
            break;
        case R.id.menu_contact_letter:
            startActivity(ContactLetterActivity.class);
            break;
        case R.id.menu_supervision_report:
            startActivity(SupervisionReportActivity.class);
            break;
        case R.id.menu_suspension:
            startActivity(SuspensionActivity.class);
            break;
		}
	}

	private void initView() {
		vp_content = (ViewPager) findViewById(R.id.vp_content);
		ibtn_add = (ImageButton) findViewById(R.id.ibtn_add);
		ibtn_basic = (ImageButton) findViewById(R.id.ibtn_basic);
        
		tv_daily = (TextView) findViewById(R.id.tv_daily);
        tv_work_order = (TextView) findViewById(R.id.tv_work_order);
        tv_important_report = (TextView) findViewById(R.id.tv_important_report);
        tv_process = (TextView) findViewById(R.id.tv_process);
        
        // The adapter creates all four fragments up front in its constructor. The support fragment
        // manager then decides when each one is attached.
        mPagerAdapter = new ProjectDetailPagerAdapter(getSupportFragmentManager());
        vp_content.setAdapter(mPagerAdapter);
        // Keeps mCurrentIndex and the tab highlight in step with swipes. Without this, the add
        // button would act on the last clicked tab rather than the visible one.
        vp_content.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                setCurrentPage(arg0);
            }
        });
        
        tv_daily.setOnClickListener(this);
        tv_process.setOnClickListener(this);
        tv_work_order.setOnClickListener(this);
        tv_important_report.setOnClickListener(this);
		ibtn_add.setOnClickListener(this);
		ibtn_basic.setOnClickListener(this);
	}
	
	private void init() {
		// Extra keys "ProjectId" and "ProjectName" must match what the launching screen puts in.
		mProjectId = getIntent().getStringExtra("ProjectId");
		mProjectName = getIntent().getStringExtra("ProjectName");
		setTitle(mProjectName);
	}
	
	/**
	 * The constructor size (screen width by 600 px) is replaced at once by the MATCH_PARENT width
	 * and WRAP_CONTENT height set below. The popup is focusable and touchable so its items receive
	 * clicks.
	 */
	private void initDailyPopMenu() {
	    View view = LayoutInflater.from(this).inflate(R.layout.bottom_menu_daily, null);
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mDailyPopMenu = new PopupWindow(view, metric.widthPixels, 600);
		mDailyPopMenu.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// An outside touch dismisses the menu and is consumed. Every other touch returns
				// false and reaches the menu's own views.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mDailyPopMenu.dismiss();
					return true;
				}
				return false;
			}
		});
		mDailyPopMenu.setWidth(LayoutParams.MATCH_PARENT);
		mDailyPopMenu.setHeight(LayoutParams.WRAP_CONTENT);
		mDailyPopMenu.setTouchable(true);
		mDailyPopMenu.setFocusable(true);
		mDailyPopMenu.setOutsideTouchable(true);
		// An empty BitmapDrawable background is set because PopupWindow on older platform versions
		// reacts to outside touches and the back key only when it has a background.
		mDailyPopMenu.setBackgroundDrawable(new BitmapDrawable());
		mDailyPopMenu.setAnimationStyle(R.style.Animations_GrowFromBottom);
		
		// The menu items route back to this activity's onClick, which dismisses the menu before
		// starting the chosen screen.
		view.findViewById(R.id.menu_construction).setOnClickListener(this);
		view.findViewById(R.id.menu_security).setOnClickListener(this);
		view.findViewById(R.id.menu_material).setOnClickListener(this);
		view.findViewById(R.id.menu_meeting).setOnClickListener(this);
		view.findViewById(R.id.menu_training).setOnClickListener(this);
		view.findViewById(R.id.menu_leader_examine).setOnClickListener(this);
		view.findViewById(R.id.menu_acceptance).setOnClickListener(this);
		view.findViewById(R.id.menu_site).setOnClickListener(this);
		view.findViewById(R.id.menu_sample).setOnClickListener(this);
		view.findViewById(R.id.menu_inspection).setOnClickListener(this);
		view.findViewById(R.id.menu_receipt).setOnClickListener(this);
		view.findViewById(R.id.menu_spot_check).setOnClickListener(this);
	}
    
	/**
	 * Built exactly like the daily menu, but with the five work-order items.
	 */
	private void initOrderPopMenu() {
		View view = LayoutInflater.from(this).inflate(R.layout.bottom_menu_order, null);
		
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		mOrderPopMenu = new PopupWindow(view, metric.widthPixels, 600);
		mOrderPopMenu.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					mOrderPopMenu.dismiss();
					return true;
				}
				return false;
			}
		});
		mOrderPopMenu.setWidth(LayoutParams.MATCH_PARENT);
		mOrderPopMenu.setHeight(LayoutParams.WRAP_CONTENT);
		mOrderPopMenu.setTouchable(true);
		mOrderPopMenu.setFocusable(true);
		mOrderPopMenu.setOutsideTouchable(true);
		mOrderPopMenu.setBackgroundDrawable(new BitmapDrawable());
		mOrderPopMenu.setAnimationStyle(R.style.Animations_GrowFromBottom);
		
		view.findViewById(R.id.menu_security_order).setOnClickListener(this);
		view.findViewById(R.id.menu_quanlity_order).setOnClickListener(this);
		view.findViewById(R.id.menu_contact_letter).setOnClickListener(this);
		view.findViewById(R.id.menu_supervision_report).setOnClickListener(this);
		view.findViewById(R.id.menu_suspension).setOnClickListener(this);
	}

	private void showProjectInfo() {
		Intent intent = new Intent(this, ProjectInfoActivity.class);
		// Uses the key "id", not "ProjectId", because ProjectInfoActivity reads it under that
		// name.
		intent.putExtra("id", mProjectId);
		startActivity(intent);
	}
	
	/**
	 * Chooses the action from the selected tab. For example, after a swipe to the third tab
	 * mCurrentIndex is 2, so ImportantReportActivity opens. The daily and order tabs open menus
	 * instead of starting a screen directly. An index outside 0 to 3 does nothing.
	 */
	private void add() {
        if (mCurrentIndex == 0) {
            addDaily();
        } else if (mCurrentIndex == 1) {
            addWorkOrder();
        } else if (mCurrentIndex == 2) {
            addReport();
        } else if (mCurrentIndex == 3) {
            addProcess();
        }
	}
	
	private void addDaily() {
		// Anchored to the root view R.id.main at the bottom with no offset, so the
		// grow-from-bottom animation rises from the screen edge.
		mDailyPopMenu.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
	}
	
	private void addWorkOrder() {
		mOrderPopMenu.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM, 0, 0);
	}
	
	private void addReport() {
		Intent intent = new Intent(this, ImportantReportActivity.class);
		intent.putExtra("ProjectId", mProjectId);
		startActivity(intent);
	}
	
	private void addProcess() {
		Intent intent = new Intent(this, ProcessAddActivity.class);
		intent.putExtra("ProjectId", mProjectId);
		startActivity(intent);
	}
	
	/**
	 * Dismisses the menu before leaving so it is not still showing on return. It passes today's
	 * date and the current user's id, name and avatar from BmobUserManager along with the project
	 * id and name.
	 */
	private void addDailyConstruction() {
		mDailyPopMenu.dismiss();
		Intent intent = new Intent(this, ConstructionActivity.class);
		intent.putExtra("ProjectId", mProjectId);
		intent.putExtra("ProjectName", mProjectName);
		intent.putExtra("Date", DateUtils.getDateOfToday());
		intent.putExtra("UserId", BmobUserManager.getInstance(this).getCurrentUserObjectId());
		intent.putExtra("User", BmobUserManager.getInstance(this).getCurrentUserName());
		intent.putExtra("Avatar", BmobUserManager.getInstance(this).getCurrentUser().getAvatar());
		startActivity(intent);
	}
	
	private void addDailySecurity() {
		mDailyPopMenu.dismiss();
		Intent intent = new Intent(this, SecurityActivity.class);
		intent.putExtra("ProjectId", mProjectId);
		intent.putExtra("ProjectName", mProjectName);
		intent.putExtra("Date", DateUtils.getDateOfToday());
		intent.putExtra("UserId", BmobUserManager.getInstance(this).getCurrentUserObjectId());
		intent.putExtra("User", BmobUserManager.getInstance(this).getCurrentUserName());
		intent.putExtra("Avatar", BmobUserManager.getInstance(this).getCurrentUser().getAvatar());
		startActivity(intent);
	}

	/**
	 * An overload that takes a Class. Java resolves the Class arguments in onClick to this method,
	 * while the call inside it uses the platform's Intent version. Both menus are dismissed
	 * because the caller may come from either one, and dismissing a popup that is not showing has
	 * no effect.
	 */
	private void startActivity(Class<?> activity) {
		mDailyPopMenu.dismiss();
        mOrderPopMenu.dismiss();
		Intent intent = new Intent(this, activity);
		intent.putExtra("ProjectId", mProjectId);
		startActivity(intent);
	}

	/**
	 * Stores the index, then gives the matching label the current background in blue and the other
	 * three the plain background in grey. For example, an index of 2 highlights only the report
	 * label. An index outside 0 to 3 still updates mCurrentIndex but leaves the styles unchanged.
	 */
	private void setCurrentPage(int current) {
		mCurrentIndex = current;
		if (current == 0) {
			tv_daily.setBackgroundResource(R.drawable.title_menu_current);
            tv_daily.setTextColor(getResources().getColor(R.color.blue));
            tv_work_order.setBackgroundResource(R.drawable.title_menu_bg);
            tv_work_order.setTextColor(getResources().getColor(R.color.grey));
            tv_important_report.setBackgroundResource(R.drawable.title_menu_bg);
            tv_important_report.setTextColor(getResources().getColor(R.color.grey));
            tv_process.setBackgroundResource(R.drawable.title_menu_bg);
            tv_process.setTextColor(getResources().getColor(R.color.grey));
		} else if (current == 1) {
		    tv_daily.setBackgroundResource(R.drawable.title_menu_bg);
            tv_daily.setTextColor(getResources().getColor(R.color.grey));
            tv_work_order.setBackgroundResource(R.drawable.title_menu_current);
            tv_work_order.setTextColor(getResources().getColor(R.color.blue));
            tv_important_report.setBackgroundResource(R.drawable.title_menu_bg);
            tv_important_report.setTextColor(getResources().getColor(R.color.grey));
            tv_process.setBackgroundResource(R.drawable.title_menu_bg);
            tv_process.setTextColor(getResources().getColor(R.color.grey));
		} else if (current == 2) {
		    tv_daily.setBackgroundResource(R.drawable.title_menu_bg);
            tv_daily.setTextColor(getResources().getColor(R.color.grey));
            tv_work_order.setBackgroundResource(R.drawable.title_menu_bg);
            tv_work_order.setTextColor(getResources().getColor(R.color.grey));
            tv_important_report.setBackgroundResource(R.drawable.title_menu_current);
            tv_important_report.setTextColor(getResources().getColor(R.color.blue));
            tv_process.setBackgroundResource(R.drawable.title_menu_bg);
            tv_process.setTextColor(getResources().getColor(R.color.grey));
		} else if (current == 3) {
		    tv_daily.setBackgroundResource(R.drawable.title_menu_bg);
            tv_daily.setTextColor(getResources().getColor(R.color.grey));
            tv_work_order.setBackgroundResource(R.drawable.title_menu_bg);
            tv_work_order.setTextColor(getResources().getColor(R.color.grey));
            tv_important_report.setBackgroundResource(R.drawable.title_menu_bg);
            tv_important_report.setTextColor(getResources().getColor(R.color.grey));
            tv_process.setBackgroundResource(R.drawable.title_menu_current);
            tv_process.setTextColor(getResources().getColor(R.color.blue));
		}
	}
	
	/**
	 * Fetches the project by mProjectId and includes the "engineer" field. A failure only shows a
	 * toast, so the add button keeps whatever visibility the layout gave it. On success the
	 * manager and documenter are compared with the current user's object id.
	 */
	private void queryInProject() {
	    BmobQuery<Project> query = new BmobQuery<Project>();
        query.include("engineer");
        query.getObject(this, mProjectId, new GetListener<Project>() {

            @Override
            public void onFailure(int arg0, String arg1) {
                ShowToast(getResources().getString(R.string.query_data_fail));
            }

            @Override
            public void onSuccess(Project obj) {
                String myUserId = BmobUser.getCurrentUser(ProjectDetailActivity.this).getObjectId();
                if (obj.manager.getObjectId().equals(myUserId)) {
                    ibtn_add.setVisibility(View.VISIBLE);
                }
                // A documenter is optional, so it is checked for null before its id is compared.
                if (obj.documenter != null) {
                    if (obj.documenter.getObjectId().equals(myUserId)) {
                        ibtn_add.setVisibility(View.VISIBLE);
                    }
                }
                // Runs whether or not a match was already found. The checks here only ever make
                // the button visible and never hide it, so repeating a match causes no harm.
                queryProjectEngineer(myUserId);
            }
        });
	}
	
	/**
	 * Finds users linked to this project through its "engineer" relation. The query uses a stub
	 * Project whose only content is its object id. Errors are ignored, which leaves the button as
	 * it was.
	 */
	private void queryProjectEngineer(final String myUserId) {
	    BmobQuery<User>query = new BmobQuery<User>();
	    Project p = new Project();
	    p.setObjectId(mProjectId);
	    query.addWhereRelatedTo("engineer", new BmobPointer(p));
	    query.findObjects(ProjectDetailActivity.this, new FindListener<User>() {

            @Override
            public void onError(int arg0, String arg1) {
            }

            @Override
            public void onSuccess(List<User> list) {
                for (User user : list) {
                    // Stops at the first user whose object id equals the current user's, since one
                    // match is enough to show the button.
                    if (user.getObjectId().equals(myUserId)) {
                        ibtn_add.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
            
        });
	}

	/**
	 * A fixed pager adapter that returns the same fragment instance for each index. The order of
	 * the array must stay in line with the tab indexes in onClick, setCurrentPage and add.
	 */
	class ProjectDetailPagerAdapter extends FragmentPagerAdapter {

	    /**
	     * Its length of 4 is the page count returned by getCount.
	     */
	    private Fragment[] mFragments = new Fragment[4];
	    
		public ProjectDetailPagerAdapter(FragmentManager fm) {
			super(fm);
			mFragments[0] = new DailyDynamicFragment();
			mFragments[1] = new WorkOrderFragment();
			mFragments[2] = new ReportFragment();
			mFragments[3] = new ProcessFragment();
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

}
