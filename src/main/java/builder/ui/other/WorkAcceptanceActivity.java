/*
 * Lets the user create a new work acceptance record for a project, or view and optionally edit an
 * existing one, stored through Bmob. init reads the intent extras ID, ProjectId and CanModify:
 * with no ID it loads categories, picks the first one and then the first filename of that
 * category; with an ID it queries the record, its acceptors and its attachments in parallel and
 * locks the selectors. For a new record, confirm validates the input and either saves at once or
 * uploads pictures first; the upload then calls back into picutureUploadComplete, which performs
 * the same save. For an existing record, confirm updates only part and conclusion.
 */
package builder.ui.other;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import buider.bean.project.Files;
import buider.bean.project.Project;
import buider.bean.project.WorkAcceptanceCategory;
import buider.bean.project.WorkAcceptanceFile;

import builder.bean.daily.WorkAcceptance;
import builder.ui.base.PictureActivity;
import builder.utils.DateUtils;
import builder.utils.DialogUtils;
import builder.view.PictureLayout;
import builder.view.UserLayout;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobDate;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.GlobalVar;
import com.lorrabex.bean.User;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.solsalio.kl.R;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 工程验收 
 * 
 */
public class WorkAcceptanceActivity extends PictureActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener{

	/**
	 * Used for choosing acceptors on a new record; for an existing record it stays hidden until
	 * queryAcceptor returns them.
	 */
	private UserLayout layout_acceptor;
	
	private TextView tv_acceptor;
	private EditText et_date;
	private EditText et_part;
	private EditText et_conclusion;
	private EditText et_category;
	private EditText et_filename;
	private ImageButton ibtn_confirm;
	private DatePickerDialog mDatePickerDialog;
	
	/**
	 * Null means a new record is being created; otherwise it is the objectId of the record being
	 * shown.
	 */
	private String mId;
	private String mProjectId = null;
	/**
	 * Only matters when mId is set, and defaults to false when the extra is absent.
	 */
	private boolean mCanModify;	 
	/**
	 * Filled by queryWorkAcceptanceCategory; list indexes match the dialog items built in
	 * selectWorkAccpetanceCategory.
	 */
	private ArrayList<WorkAcceptanceCategory> mCategoryList = new ArrayList<WorkAcceptanceCategory>();
	/**
	 * Holds only the filenames of the currently selected category, as returned by
	 * queryWorkAcceptanceFile.
	 */
	private ArrayList<WorkAcceptanceFile> mFilenameList = new ArrayList<WorkAcceptanceFile>();
	/**
	 * Both selections must be non-null before addWorkAcceptance will save; they are stored as the
	 * record's category and filename.
	 */
	private WorkAcceptanceCategory mSelectedCategory;
	private WorkAcceptanceFile mSelectedFilename;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_work_acceptance);
		initView();
		init();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.et_date:
			selectAcceptanceDate();
			break;
		case R.id.et_category:
			selectWorkAccpetanceCategory();
			break;
		case R.id.et_filename:
			selectWorkAccpetanceFilename();
			break;
		case R.id.ibtn_confirm:
			// init hides the confirm button for an existing record that cannot be modified, so in
			// practice the add path is only taken for new records.
			if(mId != null && mCanModify == true)
				updateWorkAcceptance();
			else 
				addWorkAcceptance();
			break;
		}
	}
	
	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int month, int day) {
		Date dt;
		try {
			// The picker's month is zero-based, so month 0 becomes "1". Parsing and reformatting
			// makes the text follow YMD_FORMAT, which addWorkAcceptance parses again before
			// saving.
			dt = GlobalVar.YMD_FORMAT.parse(year + "-" + (month+1) + "-" + day);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}		
		et_date.setText(GlobalVar.YMD_FORMAT.format(dt));
	}

	/**
	 * 图片上传完成
	 */
	@Override
	public void picutureUploadComplete(List<Files> attachment){	
		// Second half of the add path: runs after uploadFiles finishes and saves the record with
		// the uploaded files as its attachment relation.
		addWorkAcceptance(attachment);
	}
	
	/**
	 * 界面 
	 */
	private void initView() {
		//设置标题
		setTitle("工程验收");
		
		layout_acceptor = (UserLayout) findViewById(R.id.layout_acceptor);
		tv_acceptor = (TextView) findViewById(R.id.tv_acceptor);
		et_date = (EditText) findViewById(R.id.et_date);
		et_part = (EditText) findViewById(R.id.et_part);
		et_conclusion = (EditText) findViewById(R.id.et_surface_identity);
		et_category = (EditText) findViewById(R.id.et_category);
		et_filename = (EditText) findViewById(R.id.et_filename);
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		// layout_picture is inherited from PictureActivity. It must be assigned here before init
		// calls setVisibility and setUpload on it.
		layout_picture = (PictureLayout) findViewById(R.id.layout_picture);
		
		et_date.setOnClickListener(this);
		et_category.setOnClickListener(this);
		et_filename.setOnClickListener(this);
		ibtn_confirm.setOnClickListener(this);
	} 
	
	/**
	 * 初始化
	 */
	private void init() {
		Intent intent = getIntent();
		mId = intent.getStringExtra("ID");
		mProjectId = intent.getStringExtra("ProjectId");
		mCanModify = intent.getBooleanExtra("CanModify", false);
		
		layout_acceptor.setProjectId(mProjectId);
		// Default for new records; for an existing record queryAcceptanceDetail overwrites it when
		// the query returns.
		et_date.setText(DateUtils.getDateOfToday());
		
		if(mId != null){
			tv_acceptor.setVisibility(View.GONE);
			layout_acceptor.setVisibility(View.GONE);
			layout_picture.setVisibility(View.GONE);
			// Removing these listeners makes date, category and filename read-only for an existing
			// record, so onClick never reaches the selection dialogs.
			et_date.setOnClickListener(null);
			et_category.setOnClickListener(null);
			et_filename.setOnClickListener(null);
			// The three queries run independently, and each callback fills its own views in
			// whatever order the results arrive.
			queryAcceptanceDetail();
			queryAcceptor();
			queryAttachment();
			
			//不能修改则隐藏提交按钮，且设置不可选择
			if(mCanModify == false){
				ibtn_confirm.setVisibility(View.GONE);
				et_part.setFocusable(false);
				et_conclusion.setFocusable(false);
			}else{
				ibtn_confirm.setVisibility(View.VISIBLE);
			}
		}else{
			queryWorkAcceptanceCategory();
		}
		boolean isNew = mId == null ? true : false;
		// isNew is true only when no ID was passed.
		layout_picture.setUpload(this, isNew);
	}
	
	/**
	 * 日期选择器
	 */
	private void selectAcceptanceDate(){
		Calendar calendar = Calendar.getInstance();  
		mDatePickerDialog = DatePickerDialog.newInstance(this,  
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),  
				calendar.get(Calendar.DAY_OF_MONTH), false);  
		mDatePickerDialog.setVibrate(false);  
		mDatePickerDialog.setYearRange(1985, 2028);  
		mDatePickerDialog.setCloseOnSingleTapDay(false);  
		mDatePickerDialog.show(getSupportFragmentManager(), BuildConstants.DATEPICKER_TAG); 
	}
	
	private void selectWorkAccpetanceCategory() {
		// If the category query has not returned or returned nothing, the dialog opens with no
		// items.
		final int size = mCategoryList.size();
		final String[] items = new String[size];
		for(int i=0;i<size;i++)
			items[i] = mCategoryList.get(i).name;
		
		DialogUtils.getAlertDialog(this, true)
		.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				et_category.setText(items[which]);
				mSelectedCategory = mCategoryList.get(which);
				// Filenames belong to a category, so the old list and choice are cleared. The filename
				// stays null until the new category's list returns with at least one entry.
				mFilenameList.clear();
				et_filename.setText("");
				mSelectedFilename = null;
				queryWorkAcceptanceFile(mSelectedCategory.getObjectId());
			}
		}).show();
	}
	
	private void selectWorkAccpetanceFilename() {
		final int size = mFilenameList.size();
		final String[] items = new String[size];
		for(int i=0;i<size;i++)
			items[i] = mFilenameList.get(i).name;
		
		DialogUtils.getAlertDialog(this, true)
		.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				et_filename.setText(items[which]);
				mSelectedFilename = mFilenameList.get(which);
			}
		}).show();
	}

	/**
	 * Runs the same first two checks as the add path. The object sent to update by mId has only
	 * conclusion and part set.
	 */
	private void updateWorkAcceptance(){
		//验证数据是否正确
		if(TextUtils.isEmpty(et_part.getText().toString()))
		{
			showErrorMessage("部位不能为空");
		}else if(TextUtils.isEmpty(et_conclusion.getText().toString()))
		{
			showErrorMessage("验收结论不能为空");
		}else{
			WorkAcceptance workAcceptance = new WorkAcceptance();
			workAcceptance.conclusion = et_conclusion.getText().toString();
			workAcceptance.part = et_part.getText().toString();
			workAcceptance.update(this, mId, new UpdateListener() {
				
				@Override
				public void onSuccess() {
					showSuccessDialog("恭喜! 工程验收修改成功","返回上级页面完成审核");
				}
				
				@Override
				public void onFailure(int arg0, String arg1) {
					ShowToast("修改发生错误:" + arg1);
				}
			});
		}
	}
	
	/**
	 * 新增工程验收
	 */
	private void addWorkAcceptance(){
		//验证数据是否正确
		if(TextUtils.isEmpty(et_part.getText().toString()))
		{
			showErrorMessage("部位不能为空");
		}else if(TextUtils.isEmpty(et_conclusion.getText().toString()))
		{
			showErrorMessage("验收结论不能为空");
		}else if(!layout_acceptor.hasUsers()){
			showErrorMessage("请至少选择一名验收人员");
		}else if(mSelectedCategory == null || mSelectedFilename == null){
			showErrorMessage("请选择文件分类和文件名称");
		}else{
			//1、检测是否需要上传图片
			if(layout_picture.getPictures().size() == 1){
				addWorkAcceptance(null);
			}else{
				//2、上传图片
				uploadFiles();
			}
		}
	}
	
	private void addWorkAcceptance(List<Files> attachment){
		//3、保存工程验收信息
		Date dt;
		try {
			// The date text was produced by DateUtils or onDateSet. If it fails to parse, the
			// method returns without saving and without calling pictureUploadDone.
			dt = GlobalVar.YMD_FORMAT.parse(et_date.getText().toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		
		WorkAcceptance workAcceptance = new WorkAcceptance();
		workAcceptance.date = new BmobDate(dt);
		workAcceptance.conclusion = et_conclusion.getText().toString();
		workAcceptance.part = et_part.getText().toString();
		
		ArrayList<User> users = layout_acceptor.getUsers();
		// Every acceptor chosen in the layout is added to the record's acceptor relation.
		BmobRelation acceptors = new BmobRelation();
        for (User u : users) {
        	acceptors.add(u);
		}
        workAcceptance.acceptor = acceptors;

		User user = new User();
		// A User carrying only the current user's objectId is enough to act as the owner pointer.
		user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
		workAcceptance.user = user;

		Project project = new Project();
		// The project is likewise referenced only by the id taken from the intent.
		project.setObjectId(mProjectId);
		workAcceptance.project = project;
		
		workAcceptance.category = mSelectedCategory;
		workAcceptance.filename = mSelectedFilename;
		
		// A null attachment, from the no-picture path, leaves the attachment relation unset.
		if(attachment != null){
			BmobRelation relation = new BmobRelation();
	        for (Files f : attachment) {
	        	relation.add(f);
			}
	        workAcceptance.attachment = relation;
		}
		
		workAcceptance.save(this, new SaveListener() {
			
			@Override
			public void onSuccess() {
				// On success the daily audit for this project and date is refreshed, the upload
				// state is ended and a broadcast is sent, before the success dialog appears.
				updateDailyAudit(mProjectId, et_date.getText().toString());
				pictureUploadDone();				 
				sendSimpleBroadcast(BuildConstants.ACTION_DAILY_DYNAMIC_UPDATE);  //更新日志动态信息
				showSuccessDialog("恭喜! 工程验收保存成功", getResources().getString(R.string.goback_dynamic_and_check));
			}
			
			@Override
			public void onFailure(int arg0, String arg1) {
				// pictureUploadDone runs on failure too, so the upload state ends whether or not
				// the save works.
				pictureUploadDone();
				ShowToast("保存发生错误:" + arg1);
			}
		});
	}
	 
	// 查询工程验收信息明细
	private void queryAcceptanceDetail(){
		BmobQuery<WorkAcceptance> query = new BmobQuery<WorkAcceptance>();
		// Without include, category and filename would come back as bare pointers, and the name
		// fields read below would not be filled.
		query.include("category,filename");
		query.getObject(this, mId, new GetListener<WorkAcceptance>() {

			@Override
			public void onSuccess(WorkAcceptance workAcceptance) {
				et_date.setText(DateUtils.removeHms(workAcceptance.date.getDate()));
				et_part.setText(workAcceptance.part);
				et_conclusion.setText(workAcceptance.conclusion);
				et_category.setText(workAcceptance.category.name);
				et_filename.setText(workAcceptance.filename.name);
			}
			
			@Override
			public void onFailure(int arg0, String arg1) {
				ShowToast(getResources().getString(R.string.query_data_fail));
			}
		});
	}
	
	private void queryAcceptor(){
		BmobQuery<User> query = new BmobQuery<User>();
		WorkAcceptance workAcceptance = new WorkAcceptance();
		workAcceptance.setObjectId(mId);
		// Finds the users held in this record's acceptor relation; the pointer needs only the
		// record's objectId.
		query.addWhereRelatedTo("acceptor", new BmobPointer(workAcceptance));
		query.findObjects(this, new FindListener<User>() {

			@Override
			public void onSuccess(List<User> users) {
				// The acceptor views were hidden in init and become visible only when this query
				// succeeds; on error they stay hidden.
				tv_acceptor.setVisibility(View.VISIBLE);
				layout_acceptor.setVisibility(View.VISIBLE);
				layout_acceptor.setUsers(users);
			}

			@Override
			public void onError(int arg0, String arg1) {
				
			}
		});
	}
	
	private void queryAttachment(){
		BmobQuery<Files> query = new BmobQuery<Files>();
		WorkAcceptance workAcceptance = new WorkAcceptance();
		workAcceptance.setObjectId(mId);
		query.addWhereRelatedTo("attachment", new BmobPointer(workAcceptance));
		query.findObjects(this, new FindListener<Files>() {

			@Override
			public void onSuccess(List<Files> files) {
				List<String> urls = new ArrayList<String>();
				for(Files f : files){
					urls.add(f.url);
				}
				// The picture area is shown only when the record has at least one attached file.
				if(files.size() > 0)
				{
					layout_picture.setVisibility(View.VISIBLE);
					layout_picture.setPictures(urls);
				}
				else
					layout_picture.setVisibility(View.GONE);
			}
			
			@Override
			public void onError(int arg0, String arg1) {

			}
		});
	}
	
	private void queryWorkAcceptanceCategory(){
		BmobQuery<WorkAcceptanceCategory> query = new BmobQuery<WorkAcceptanceCategory>();
		query.findObjects(this, new FindListener<WorkAcceptanceCategory>() {
			
			@Override
			public void onSuccess(List<WorkAcceptanceCategory> list) {
				// An empty result leaves mSelectedCategory null, so addWorkAcceptance refuses to
				// save. Otherwise the first category is preselected and its filenames are fetched
				// at once.
				if(list.size()>0){
					mCategoryList.clear();
					mCategoryList.addAll(list);
					et_category.setText(list.get(0).name);
					mSelectedCategory = list.get(0);
					queryWorkAcceptanceFile(list.get(0).getObjectId());
				}
			}
			
			@Override
			public void onError(int arg0, String arg1) {
				
			}
		});
	}
	
	private void queryWorkAcceptanceFile(String categoryId){
		BmobQuery<WorkAcceptanceFile> query = new BmobQuery<WorkAcceptanceFile>();
		// Keeps only the filenames whose category field equals the given category id.
		query.addWhereEqualTo("category", categoryId);
		query.findObjects(this, new FindListener<WorkAcceptanceFile>() {
			
			@Override
			public void onSuccess(List<WorkAcceptanceFile> list) {
				// An empty result leaves the list empty, as the category change cleared it, and the
				// selection null, so addWorkAcceptance refuses to save.
				if(list.size()>0){
					mFilenameList.clear();
					mFilenameList.addAll(list);
					et_filename.setText(list.get(0).name);
					mSelectedFilename = list.get(0);
				}
			}
			
			@Override
			public void onError(int arg0, String arg1) {
				
			}
		});
	}
}
