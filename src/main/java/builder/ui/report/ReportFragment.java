/*
 * Shows one project's reports, inside ProjectDetailActivity, as three tabs: a paged
 * pull-to-refresh list of important reports, a form for the approach report and a form for the
 * completion report. onCreateView builds the view once, registers a receiver for report-list
 * broadcasts and loads the first page of the list. onClick switches tabs and loads each tab's data
 * only until its loaded flag is set. The list pages through Bmob queries using mCurPageIndex and
 * mLastPageIndex, while the two forms are filled from cloud endpoints. A form with no saved date
 * opens for submission, goes through a confirm dialog and a save, and is then locked.
 */
package builder.ui.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import buider.bean.project.Project;

import builder.bean.report.ApproachReport;
import builder.bean.report.CompletionReport;
import builder.bean.report.ImportantReport;
import builder.control.xlist.XListView;
import builder.ui.project.ProjectDetailActivity;
import builder.utils.DateUtils;
import builder.utils.ImageLoadOptions;

import cn.bmob.v3.AsyncCustomEndpoints;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.listener.CloudCodeListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.pedant.SweetAlert.widget.SweetAlertDialog;

import com.lorrabex.BuildCloudFunc;
import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.lorrabex.bean.User;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself listens for tab and button clicks, picked dates and the list's refresh and
 * load-more gestures.
 */
public class ReportFragment extends Fragment implements View.OnClickListener,
		DatePickerDialog.OnDateSetListener, XListView.IXListViewListener {

	/**
	 * Cached root view, kept across onCreateView calls so inflating, receiver registration and the
	 * first load happen only once.
	 */
	private View view;
	private TextView tv_approach_report, tv_import_report,
			tv_completion_report;
	private RelativeLayout rl_approach_report, rl_completion_report;
	private EditText et_approach_content, et_approach_date, et_completion_date,
			et_cashed_case;
	private XListView lv_report;
	private Button btn_submit_approach, btn_submit_completion;
	private LinearLayout ll_submit_approach, ll_submit_completion;

	private DatePickerDialog mDatePickerDialog;
	/**
	 * Set to 1 for the approach date or 2 for the completion date by selectDate, and read by
	 * onDateSet to choose which field gets the picked date.
	 */
	private int mSelectDateType;
	private String mProjectId;
	/**
	 * One-based page of important reports last requested; the query skips (page - 1) *
	 * NORMAL_PAGE_SIZE rows.
	 */
	private int mCurPageIndex = 1;
	/** The page reached before a refresh. A failed refresh goes back to it, as its rows stay. */
	private int mLastPageIndex = 1;
	private ReportAdapter mAdapter;
	/**
	 * Rows read directly by ReportAdapter: replaced on a successful refresh, appended to on a
	 * successful load-more.
	 */
	private ArrayList<ImportantReport> mReports = new ArrayList<>();
	private ReportUpdateReceiver mReceiver;
	/* 页面类型  0，重要信息上报  1，进场报告  2，完工报告 */
	private int mCurrentPage = 0;
	/**
	 * The important flag is set only after a successful list load, the other two as soon as their
	 * endpoint replies; while false, entering the tab queries again.
	 */
	private boolean mImportantLoaded = false, mApproachLoaded = false,mCompletionLoaded = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (view == null) {
			view = inflater.inflate(R.layout.fragment_report, null);
			initView(view);
			// The host must be a ProjectDetailActivity, or this cast throws ClassCastException.
			mProjectId = ((ProjectDetailActivity) getActivity()).getProjectId();
			mAdapter = new ReportAdapter(getActivity());
			lv_report.setAdapter(mAdapter);
			mReceiver = new ReportUpdateReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BuildConstants.ACTION_REPORT_LIST_UPDATE);
			// Registered on the host activity and removed in onDestroy; each matching broadcast
			// triggers onRefresh.
			getActivity().registerReceiver(mReceiver, intentFilter);
			onRefresh();
		}
		// A cached view can still be attached to an earlier container, and returning a view that
		// has a parent makes the framework throw, so it is detached first.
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
			// registered, which is caught here.
			getActivity().unregisterReceiver(mReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void initView(View view) {
		tv_approach_report = (TextView) view
				.findViewById(R.id.tv_approach_report);
		tv_import_report = (TextView) view
				.findViewById(R.id.tv_important_report);
		tv_completion_report = (TextView) view
				.findViewById(R.id.tv_completion_report);
		rl_approach_report = (RelativeLayout) view
				.findViewById(R.id.rl_approach_report);
		rl_completion_report = (RelativeLayout) view
				.findViewById(R.id.rl_completion_report);
		et_approach_date = (EditText) view
				.findViewById(R.id.et_approach_date);
		et_approach_content = (EditText) view
				.findViewById(R.id.et_approach_content);
		et_completion_date = (EditText) view
				.findViewById(R.id.et_completion_date);
		et_cashed_case = (EditText) view.findViewById(R.id.et_cashed_case);
		btn_submit_approach = (Button) view
				.findViewById(R.id.btn_submit_approach);
		btn_submit_completion = (Button) view
				.findViewById(R.id.btn_submit_completion);
		ll_submit_approach = (LinearLayout) view
				.findViewById(R.id.ll_submit_approach);
		ll_submit_completion = (LinearLayout) view
				.findViewById(R.id.ll_submit_completion);
		lv_report = (XListView) view.findViewById(R.id.lv_report);
		// Enables the load-more footer; this fragment handles both refresh and load-more through
		// IXListViewListener.
		lv_report.setPullLoadEnable(true);
		lv_report.setXListViewListener(this);
		lv_report.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(
				new Date().getTime())));
		// The two date fields get no listener here: enableSubmitApproach and
		// enableSubmitCompletion add it, so a date can be picked only while that form is open.
		tv_approach_report.setOnClickListener(this);
		tv_import_report.setOnClickListener(this);
		tv_completion_report.setOnClickListener(this);
		btn_submit_approach.setOnClickListener(this);
		btn_submit_completion.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each tab case does nothing when its tab is already current, so repeat taps neither
		// reload nor recolor.
		switch (v.getId()) {
		case R.id.tv_important_report:
			if (mCurrentPage != 0) {
				mCurrentPage = 0;
				rl_approach_report.setVisibility(View.GONE);
				rl_completion_report.setVisibility(View.GONE);
				lv_report.setVisibility(View.VISIBLE);
				// The list already holds rows after its first successful load, so it is fetched
				// here only if none has succeeded.
				if(!mImportantLoaded){
				    onRefresh();
				}
				tv_import_report.setTextColor(getResources().getColor(
						R.color.selected));
				tv_approach_report.setTextColor(getResources().getColor(
						R.color.black));
				tv_completion_report.setTextColor(getResources().getColor(
						R.color.black));
			}
			break;
		case R.id.tv_approach_report:
			if (mCurrentPage != 1) {
				mCurrentPage = 1;
				rl_approach_report.setVisibility(View.VISIBLE);
				rl_completion_report.setVisibility(View.GONE);
				lv_report.setVisibility(View.GONE);
				// A reply from the endpoint sets mApproachLoaded, so later visits to this tab
				// reuse the form as it stands.
				if (!mApproachLoaded) {
					queryApproachReport();
				}
				tv_import_report.setTextColor(getResources().getColor(
						R.color.black));
				tv_approach_report.setTextColor(getResources().getColor(
						R.color.selected));
				tv_completion_report.setTextColor(getResources().getColor(
						R.color.black));
			}
			break;
		case R.id.tv_completion_report:
			if (mCurrentPage != 2) {
				mCurrentPage = 2;
				rl_approach_report.setVisibility(View.GONE);
				rl_completion_report.setVisibility(View.VISIBLE);
				lv_report.setVisibility(View.GONE); 
				// As with the approach tab, the endpoint is queried only until some reply has
				// arrived.
				if (!mCompletionLoaded) {
					queryCompletionReport();
				}
				tv_approach_report.setTextColor(getResources().getColor(
						R.color.black));
				tv_import_report.setTextColor(getResources().getColor(
						R.color.black));
				tv_completion_report.setTextColor(getResources().getColor(
						R.color.selected));
			}
			break;
		// Reached only while enableSubmitApproach has set this fragment as the field's listener.
		case R.id.et_approach_date:
			selectDate(1);
			break;
		case R.id.btn_submit_approach:
			confirmAddApproachReport();
			break;
		case R.id.et_completion_date:
			selectDate(2);
			break;
		case R.id.btn_submit_completion:
			confirmAddCompletionReport();
			break;
		default:
			break;
		}
	}

	private void selectDate(int type) {
		mSelectDateType = type;
		Calendar calendar = Calendar.getInstance();
		// The picker opens on today's date; Calendar.MONTH is zero-based, which matches what
		// onDateSet receives.
		mDatePickerDialog = DatePickerDialog.newInstance(this,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), false);
		mDatePickerDialog.setVibrate(false);
		mDatePickerDialog.setYearRange(1985, 2028);
		mDatePickerDialog.setCloseOnSingleTapDay(false);
		mDatePickerDialog
				.show(getActivity().getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG);
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int month, int day) {
		Date dt = null;
		try {
			// The picker's month is zero-based, so a January pick arrives as 0 and is written as
			// 1. The parsed Date is then formatted back with YMD_FORMAT, so the field holds that
			// format's text.
			dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month + 1) + "-"
					+ day);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		if (mSelectDateType == 1) {
			// The approach content sentence is rebuilt around the picked date written in Chinese
			// year, month and day units.
			et_approach_content.setText(new StringBuilder()
					.append(getResources().getString(R.string.approach_report_content_1))
					.append(year).append("年").append(month+1).append("月")
					.append(day).append("日").append(getResources().getString(R.string.approach_report_content_2)));
			et_approach_date.setText(GlobalVar.YMD_FORMAT.format(dt));
		} else if (mSelectDateType == 2) {
			et_completion_date.setText(GlobalVar.YMD_FORMAT.format(dt));
		}
	}

	/**
	 * 重要信息上报
	 */
	@Override
	public void onRefresh() {
		// A refresh always starts from page 1.
		queryImportantReport(false);
	}

	@Override
	public void onLoadMore() {
		queryImportantReport(true);
	}

	/**
	 * The page index moves before the query is sent; if the query fails, handleLoadFail moves it
	 * back.
	 */
	private void queryImportantReport(final boolean loadMore) {
		if (loadMore) {
			mCurPageIndex++;
		} else {
			// The current page is saved before the reset because a failed refresh leaves the old
			// rows on screen. Example: after two load-mores the index is 3, so 3 is kept here
			// while page 1 is requested.
			mLastPageIndex = mCurPageIndex;
			mCurPageIndex = 1;
		}
		BmobQuery<ImportantReport> query = new BmobQuery<ImportantReport>();
		query.addWhereEqualTo("project", ((ProjectDetailActivity)getActivity()).getProjectId());
		// Including user.avatar lets the adapter read report.user.getAvatar() without a second
		// query per row.
		query.include("user.avatar");
		query.addQueryKeys("date,user,content");
		// Newest reports first, so page 1 always holds the latest ones.
		query.order("-createdAt");
		query.setLimit(BuildConstants.NORMAL_PAGE_SIZE);
		query.setSkip((mCurPageIndex - 1) * BuildConstants.NORMAL_PAGE_SIZE);
		query.findObjects(getActivity(), new FindListener<ImportantReport>() {
			@Override
			public void onSuccess(List<ImportantReport> reports) {
				// A refresh replaces the rows and a load-more appends to them; neither changes
				// until a reply arrives.
				if (!loadMore) {
					mReports.clear();
				}
				mReports.addAll(reports);
				mAdapter.notifyDataSetChanged();
				// Both the refresh and load-more indicators are stopped, since either gesture can
				// lead here.
				stopLoad();
				mImportantLoaded = true;
			}

			@Override
			public void onError(int code, String msg) {
				handleLoadFail(loadMore);
			}
		});
	}
	
	/*查询进场报告*/
	private void queryApproachReport() {
		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
		JSONObject params = new JSONObject();
		try {
			params.put("projectId", mProjectId);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		ace.callEndpoint(getActivity(), BuildCloudFunc.FUNC_QUERY_APPROACH_REPORT, params,
				new CloudCodeListener() {

					@Override
					public void onSuccess(Object object) {
						GlobalVar.LOGGER.debug(object.toString());
						// mApproachLoaded is set before parsing, so a reply that fails to parse is not
						// requested again on a later tab switch.
						mApproachLoaded = true;
						ApproachReport report = null;
						try {
							report = GlobalVar.GSON.fromJson(object.toString(),
									ApproachReport.class);
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						// A null date means no approach report exists yet, so the form opens with
						// today's date and the default content.
						if (report.date == null) {
							enableSubmitApproach();
							et_approach_content.setText(new StringBuilder()
							.append(getResources().getString(R.string.approach_report_content_1))
							.append(GlobalVar.YMD_FORMAT.format(new Date()))
							.append(getResources().getString(R.string.approach_report_content_2)));
						} else {
							// An existing report's date is shown without its time part and the
							// form is locked.
							et_approach_date.setText(DateUtils.removeHms(report.date.getDate()));
							et_approach_content.setText(new StringBuilder()
							.append(getResources().getString(R.string.approach_report_content_1))
							.append(DateUtils.removeHms(report.date.getDate()))
							.append(getResources().getString(R.string.approach_report_content_2)));
							disableSubmitApproach();
						}
					}

					// The loaded flag stays false here, so the next switch to this tab queries
					// again.
					@Override
					public void onFailure(int code, String msg) {

					}
				});
	}

	/***查询完工报告***/
	private void queryCompletionReport() {
		AsyncCustomEndpoints ace = new AsyncCustomEndpoints();
		JSONObject params = new JSONObject();
		try {
			params.put("projectId", mProjectId);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		ace.callEndpoint(getActivity(), BuildCloudFunc.FUNC_QUERY_COMPLETION_REPORT, params,
				new CloudCodeListener() {

					@Override
					public void onSuccess(Object object) {
						mCompletionLoaded = true;
						CompletionReport report = null;
						try {
							report = GlobalVar.GSON.fromJson(object.toString(),
									CompletionReport.class);
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						// A null date opens the completion form; otherwise the saved date and
						// cashed case are shown in the fields.
						if (report.date == null) {
							enableSubmitCompletion();
						} else {
							et_completion_date.setText(DateUtils.removeHms(report.date.getDate()));
							et_cashed_case.setText(report.cashedCase);
						}
					}

					@Override
					public void onFailure(int code, String msg) {

					}
				});
	}

	private void stopLoad() {
		lv_report.stopRefresh();
		lv_report.stopLoadMore();
		// The label shows the time of the last finished load, whether it succeeded or failed.
		lv_report.setRefreshTime(GlobalVar.YMD_HM_FORMAT.format(new Date(
				new Date().getTime())));
	}

	/**
	 * A failed load-more steps back one page, so the next load-more asks for the same page again.
	 * A failed refresh restores the page reached before it, since those rows remain. Example: at
	 * page 3 a failed refresh puts the index back to 3, so the next load-more asks for page 4, not
	 * page 2.
	 */
	private void handleLoadFail(boolean loadMore) {
		// 上拉失败，页码还原
		if (loadMore) {
			mCurPageIndex--;
		} else {
			mCurPageIndex = mLastPageIndex;
		}
		stopLoad();
	}

	private void enableSubmitApproach() {
		// Today's date is the default, and the listener lets a tap on the field open the picker.
		et_approach_date.setText(DateUtils.getDateOfToday());
		et_approach_date.setOnClickListener(this);
		ll_submit_approach.setVisibility(View.VISIBLE);
	}

	private void enableSubmitCompletion() {
		et_completion_date.setText(DateUtils.getDateOfToday());
		et_completion_date.setOnClickListener(this);
		ll_submit_completion.setVisibility(View.VISIBLE);
		// The completion form also makes the cashed-case field editable and moves focus to it.
		et_cashed_case.setFocusable(true);  
		et_cashed_case.setFocusableInTouchMode(true); 
		et_cashed_case.requestFocus(); 
	}
	
	private void disableSubmitApproach() {
		// Removing the listener stops the picker from opening once a report exists or has been
		// saved.
		et_approach_date.setOnClickListener(null);
		ll_submit_approach.setVisibility(View.GONE);
	}
	
	private void disableSubmitCompletion() {
		et_completion_date.setOnClickListener(null);
		ll_submit_completion.setVisibility(View.GONE);
		et_cashed_case.setFocusable(false);
	}
	
	private void confirmAddApproachReport() {
		// Only the confirm button goes on to addApproachReport; cancel just closes the dialog.
		new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
				.setTitleText("确定要提交进场报告吗?")
				.setContentText("进场日期为" + et_approach_date.getText() + "，提交成功后，项目状态变为施工中，且报告将不可再更改")
				.setCancelText("再想想").setConfirmText("是的,我确定")
				.showCancelButton(true)
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
					}
				})
				.setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismiss();
								addApproachReport();
							}
						}).show();
	}
	
	private void addApproachReport() {
		Date dt = null;
		try {
			// The report date comes from the field's text; text that YMD_FORMAT cannot parse ends
			// the submit with no message to the user.
			dt = GlobalVar.YMD_FORMAT.parse(et_approach_date.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		ApproachReport report = new ApproachReport();
		report.date = new BmobDate(dt);
		// The User and Project objects carry only an objectId, so the saved report refers to the
		// current user and this project.
		User user = new User();
		user.setObjectId(BmobUser.getCurrentUser(getActivity()).getObjectId());
		report.user = user;
		Project project = new Project();
		project.setObjectId(mProjectId);
		report.project = project;
		report.save(getActivity(), new SaveListener() {
			
			@Override
			public void onSuccess() {
				// Locking the form on success keeps the same report from being submitted twice.
				disableSubmitApproach();
				alertSuccessInfo("提交成功", "进场日期为" + et_approach_date.getText().toString());
			}
			
			@Override
			public void onFailure(int code, String error) {
				alertErrorInfo();
			}
		});
	}
	
	private void confirmAddCompletionReport() {
		// As with the approach report, only confirm leads to addCompletionReport.
		new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
				.setTitleText("确定要提交竣工报告吗?")
				.setContentText("竣工验收日期为" + et_completion_date.getText() + "，提交成功后，项目状态变为责任缺陷期")
				.setCancelText("再想想").setConfirmText("是的,我确定")
				.showCancelButton(true)
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						sDialog.dismiss();
					}
				})
				.setConfirmClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.dismiss();
								addCompletionReport();
							}
						}).show();
	}
	
	private void addCompletionReport() {
		Date dt = null;
		try {
			dt = GlobalVar.YMD_FORMAT.parse(et_completion_date.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		CompletionReport report = new CompletionReport();
		report.date = new BmobDate(dt);
		// The cashed case is saved as typed, including empty text.
		report.cashedCase = et_cashed_case.getText().toString();
		User user = new User();
		user.setObjectId(BmobUser.getCurrentUser(getActivity()).getObjectId());
		report.user = user;
		Project project = new Project();
		project.setObjectId(mProjectId);
		report.project = project;
		report.save(getActivity(), new SaveListener() {
			
			@Override
			public void onSuccess() {
				// After a successful save the form is locked, as for the approach report.
				disableSubmitCompletion();
				alertSuccessInfo("提交成功", "竣工验收日期为" + et_completion_date.getText().toString());
			}
			
			@Override
			public void onFailure(int code, String error) {
				alertErrorInfo();
			}
		});
	}
	
	private void alertSuccessInfo(String title, String text){
		new SweetAlertDialog(getActivity(), SweetAlertDialog.SUCCESS_TYPE)
		.setTitleText(title)
		.setContentText(text)
		.setConfirmText("好的，我知道了")
		.show();
	}
	
	protected void alertErrorInfo() {
		// The same generic message is shown for any save failure; the error code and text are not
		// displayed.
		new SweetAlertDialog(getActivity(), SweetAlertDialog.ERROR_TYPE)
		.setTitleText("保存出错啦   （*+﹏+*）")
		.setConfirmText("好的，我知道了").show();
	}

	/**
	 * Reads the fragment's mReports list directly, so callers must call notifyDataSetChanged after
	 * changing it.
	 */
	class ReportAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ReportAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mReports.size();
		}

		@Override
		public Object getItem(int position) {
			return mReports.get(position);
		}

		@Override
		public long getItemId(int position) {
			// A row's position serves as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once and their child views cached in a ViewHolder tag;
			// recycled rows reuse that holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_report, parent,
						false);
				holder = new ViewHolder();
				holder.tv_date = (TextView) convertView
						.findViewById(R.id.tv_date);
				holder.tv_title = (TextView) convertView
						.findViewById(R.id.tv_title);
				holder.tv_content = (TextView) convertView
						.findViewById(R.id.tv_content);
				holder.iv_avatar = (CircleImageView) convertView
						.findViewById(R.id.iv_avatar);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ImportantReport report = mReports.get(position);
			// Every row carries the same fixed title; only the date, content and avatar differ.
			holder.tv_title.setText("重要信息上报");
			holder.tv_date.setText(DateUtils.toChineseFormat(report.date));
			holder.tv_content.setText(report.content);
			ImageLoader.getInstance().displayImage(report.user.getAvatar(),
					holder.iv_avatar, ImageLoadOptions.getOptions());

			// The listener is set again on every bind, so a recycled row opens the report it shows
			// now, passed as the "id" extra.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(),
							ImportantReportActivity.class);
					intent.putExtra("id", report.getObjectId());
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Holds one row's child views so getView need not look them up again on reuse.
	 */
	static class ViewHolder {
		TextView tv_date;
		TextView tv_content;
		CircleImageView iv_avatar;
		TextView tv_title;
	}

	/**
	 * Any broadcast with the update action reloads page 1 of the important list, even while
	 * another tab is showing.
	 */
	class ReportUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			onRefresh();
		}

	}

}
