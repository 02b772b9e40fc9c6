/*
 * Shows a searchable, letter-indexed list of users and hands the chosen user or users back to
 * whoever started it. onCreate loads the users into mUsers in one of two ways: without a
 * "ProjectId" extra it uses the app-wide contact list, or fetches it when that list is empty; with
 * one, it loads the project's manager, documenter and engineers in a chain of two requests. Each
 * path ends in init, which reads the "Type" extra and builds the views in a fixed order: sort
 * letters must be set before the adapter and letter bar use them. The inner adapter shares mUsers,
 * mType and mSelectedIds with the activity, and the result goes out as a broadcast before the
 * activity finishes.
 */
package builder.ui.contacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import buider.bean.project.Project;

import builder.ui.base.BaseActivity;
import builder.utils.CharacterParser;
import builder.utils.ImageLoadOptions;
import builder.utils.PinyinComparator;
import builder.view.ClearEditText;
import builder.view.MyLetterView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.CustomApplcation;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mehdi.sakout.dynamicbox.DynamicBox;

public class ContactsActivity extends BaseActivity{
	/**
	 * Master list for whichever source loaded it; the adapter starts out wrapping this same list
	 * object, and filtering always starts again from it.
	 */
	private List<User> mUsers=new ArrayList<User>();	
	private ListView lv_user;
	private UserAdapter mAdapter;
	private MyLetterView right_letter;
	private TextView tv_dialog;
	private ClearEditText mClearEditText;
	private InputMethodManager inputMethodManager ;
	private CharacterParser characterParser = new CharacterParser();
	private PinyinComparator pinyinComparator = new PinyinComparator();
	private ImageButton ibtn_confirm;
	private int mType;
	private DynamicBox box;
	/**
	 * Object ids of the users ticked in multi-select mode; seeded from the "Selected" extra and
	 * kept across filtering, because rows look up their checked state here.
	 */
	private ArrayList<String> mSelectedIds=new ArrayList<String>();
	TextView tv_new_name;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);        
        setTitle("内部通讯录");
        // Starts from the cached app-wide contacts so that, when they are already loaded, no
        // request is needed.
        mUsers.clear();
		mUsers.addAll(CustomApplcation.getInstance().getContactList());
		box=new DynamicBox(this, findViewById(R.id.layout_list));
		box.setLoadingMessage(getResources().getString(R.string.dynaimic_box_loading_message));
		box.setOtherExceptionTitle(getResources().getString(R.string.dynaimic_box_exception_title));
		box.setOtherExceptionMessage(getResources().getString(R.string.dynaimic_box_exception_message));
		// The retry tap on the error layout always reruns the full user query.
		box.setClickListener(new View.OnClickListener(){
		
			@Override
			public void onClick(View view)
			{
				queryUsers();
				
			}
					
		});
		String project_id=getIntent().getStringExtra("ProjectId");
		// Without a project the cached list is used as is; only an empty cache triggers a request.
		if(project_id==null){
			if(mUsers==null||mUsers.size()==0)
				queryUsers();
			else 
				init();
		}else{
			// Project mode ignores the cache and shows only the staff tied to that project.
			queryProjectStaff(project_id);
		}
	  
    }
	/**
	 * Fetches up to 1000 users with only the fields the rows and the contact screen show, stores
	 * them as the app-wide contact list and copies them into mUsers.
	 */
	private void queryUsers(){
		// Covers the list with the loading layout until onSuccess hides it or onError swaps in the
		// error layout.
		box.showLoadingLayout();
		BmobQuery<User> query=new BmobQuery<User>();		
		query.addQueryKeys("department,mobilePhoneNumber,username,avatar,position,email");
		query.include("department.name");
		query.setLimit(1000);
		query.findObjects(this, new FindListener<User>() {
			@Override
			public void onSuccess(List<User> object) {
                // The app-wide cache is refreshed first, so later opens of this screen can skip
                // the request.
                CustomApplcation.getInstance().setContactList(object);
                mUsers.clear();
        		mUsers.addAll(CustomApplcation.getInstance().getContactList());
				init();
				box.hideAll();
				
			}

			@Override
			public void onError(int code, String error) {
				box.showExceptionLayout();
				
			}
		});
	}
	/**
	 * Loads the project with its manager and documenter resolved, then starts the engineer query;
	 * init runs only after both steps succeed, and a failure at either step just shows a toast.
	 */
	private void queryProjectStaff(final String project_id){
		BmobQuery<Project> query=new BmobQuery<Project>();
		query.include("manager,documenter");
		query.getObject(this, project_id, new GetListener<Project>() {
			@Override
			public void onSuccess(Project obj) {
				// The manager is added before the documenter, which is added only when present;
				// the final order comes from the sort in initUserList.
				mUsers.clear();
				mUsers.add(obj.manager);
				if(obj.documenter!=null)
					mUsers.add(obj.documenter);
				queryProjectEngineer(project_id);
			}
			@Override
			public void onFailure(int code, String error) {
				ShowToast(getResources().getString(R.string.fail_get_data_from_server));
			}
			
		});
	}
	
	/**
	 * Finds the users held in the project's "engineer" relation; a bare Project carrying only the
	 * object id is enough to build the pointer.
	 */
	private void queryProjectEngineer(String project_id){
		BmobQuery<User> query=new BmobQuery<User>();
		Project project=new Project();
		project.setObjectId(project_id);
		query.addWhereRelatedTo("engineer", new BmobPointer(project));		
		query.findObjects(this, new FindListener<User>() {
			@Override
			public void onSuccess(List<User> list) {
				// Appended after the manager and documenter already in mUsers, so init sees the
				// whole staff at once.
				mUsers.addAll(list);
				init();
				
			}
			@Override
			public void onError(int code, String msg) {
				ShowToast(getResources().getString(R.string.fail_get_data_from_server));
				
			}
		});
	  
	}
	/**
	 * Runs once data is in mUsers and builds every view. Mode comes from the "Type" extra,
	 * defaulting to single select; only multi-select reads the "Selected" extra, and a missing
	 * extra leaves mSelectedIds empty.
	 */
	private void init(){
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		mType=getIntent().getIntExtra("Type", BuildConstants.CONTACTS_TYPE_SINGLE_SELECT);
		if(mType==BuildConstants.CONTACTS_TYPE_MULTI_SELECT){
			ArrayList<User> mUserList=(ArrayList<User>) getIntent().getSerializableExtra("Selected");
			if(mUserList!=null)
				for(User u:mUserList){
					mSelectedIds.add(u.getObjectId());
				}
		}
		initControl();
	}
	private void initControl(){
		initDoneButton();
		initUserList();
		initListView();		
		initRightLetterView();
		initEditText();
		
	}
	/**
	 * The confirm button shows only in multi-select mode; its tap gathers the ticked users and
	 * broadcasts them under "Users", and the activity then finishes.
	 */
	private void initDoneButton(){
		ibtn_confirm=(ImageButton) findViewById(R.id.ibtn_confirm);
		if(mType==BuildConstants.CONTACTS_TYPE_MULTI_SELECT){
			ibtn_confirm.setVisibility(View.VISIBLE);
		}else{
			ibtn_confirm.setVisibility(View.GONE);
		}
		ibtn_confirm.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					// Built from mUsers rather than the filtered rows, so users ticked and then
					// hidden by the search are still returned.
					ArrayList<User> selUsers=mAdapter.getSelectedUsers();
					Intent intent=new Intent();
		        	Bundle bundle=new Bundle();
		        	bundle.putSerializable("Users",selUsers);
		        	intent.putExtras(bundle);
		        	intent.setAction(BuildConstants.ACTION_SELECT_USER_FINISH);
		        	sendBroadcast(intent);
					finish();
				}			
			
		});
	}
	
	/**
	 * Gives every user one sort letter: the upper-cased first character of getSelling's result for
	 * the name when it is A–Z, otherwise "#". For example, a result starting "z" yields "Z", while
	 * one starting "3" or a null name yields "#". The list is then sorted with pinyinComparator.
	 */
	@SuppressLint("DefaultLocale") 
	private void initUserList(){	
		for(int i=0;i<mUsers.size();i++){
			String username=mUsers.get(i).getUsername();
			if(username!=null){
				// A username whose getSelling result is empty would make substring(0, 1) throw, so
				// this relies on a non-empty result.
				String sortString =characterParser.getSelling(mUsers.get(i).getUsername()).substring(0, 1).toUpperCase();
				if (sortString.matches("[A-Z]")) {
					mUsers.get(i).setSortLetters(sortString.toUpperCase());
				} else {
					mUsers.get(i).setSortLetters("#");
				}
			}else
				mUsers.get(i).setSortLetters("#");
			
		}	
		Collections.sort(mUsers, pinyinComparator);
	}
	/**
	 * Binds the adapter to mUsers and hides the soft keyboard when the list is touched while a
	 * view has focus.
	 */
	private void initListView(){
		lv_user=(ListView) findViewById(R.id.list_friends);
		mAdapter=new UserAdapter(this,mUsers);
		lv_user.setAdapter(mAdapter);		  
		lv_user.setOnTouchListener(new View.OnTouchListener() { 
            @Override 
            public boolean onTouch(View v, MotionEvent event) { 
                //隐藏软件盘 
                if (ContactsActivity.this.getWindow().getAttributes().softInputMode != 
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN && 
                        getCurrentFocus() != null){	
                	inputMethodManager.hideSoftInputFromWindow(ContactsActivity.this.getCurrentFocus().getWindowToken(),  
                            InputMethodManager.HIDE_NOT_ALWAYS); 
                }
                // Returning false leaves the touch unconsumed, so the list still scrolls and rows
                // still get their clicks.
                return false; 
            } 
        });		
		
	}
	/**
	 * The letter bar shows the touched letter in tv_dialog and jumps the list through
	 * LetterListViewListener.
	 */
	private void initRightLetterView(){
		right_letter=(MyLetterView)findViewById(R.id.right_letter);
		tv_dialog=(TextView)findViewById(R.id.dialog);
		right_letter.setTextView(tv_dialog);
		right_letter.setOnTouchingLetterChangedListener(new LetterListViewListener() ); 
	}
	/**
	 * Each text change reruns filterData on the full text, so clearing the box restores the whole
	 * list.
	 */
	private void initEditText(){
		mClearEditText = (ClearEditText)findViewById(R.id.et_msg_search);
        //根据输入框输入值的改变来过滤搜索
		mClearEditText .addTextChangedListener(new TextWatcher() { 
        	@Override
            public void onTextChanged(CharSequence s, int start, int before, 
                    int count) { 
                //当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表 
                filterData(s.toString()); 
            } 
            @Override 
            public void beforeTextChanged(CharSequence s, int start, 
                    int count, int after) { 
            } 
            @Override 
            public void afterTextChanged(Editable s) { 
            } 
        }); 
	}
	private class LetterListViewListener implements MyLetterView.OnTouchingLetterChangedListener{ 
        @Override 
        public void onTouchingLetterChanged(String s) { 
            // The letter's char code serves as the section, e.g. "B" becomes 66; -1 means no
            // visible row has that letter, and the list then stays where it is.
            int position = mAdapter.getPositionForSection(s.charAt(0)); 
            if (position != -1) { 
                lv_user.setSelection(position); 
            }  
        } 

    } 
	/**
	 * Keeps users whose name contains the text or whose getSelling result starts with it, re-sorts
	 * them and hands them to the adapter. Users with a null name never match a non-empty filter.
	 */
	private void filterData(String filterStr){ 
        List<User> filterDateList = new ArrayList<User>(); 
        if(TextUtils.isEmpty(filterStr)){ 
            // An empty filter shows mUsers itself again, so the sort below reorders the master
            // list in place.
            filterDateList = mUsers; 
        }else{ 
            filterDateList.clear(); 
            for( User sortModel : mUsers){ 
                String name = sortModel.getUsername(); 
                if(name!=null&&(name.indexOf(filterStr.toString()) != -1 || 
                        characterParser.getSelling(name).startsWith(filterStr.toString()))){ 
                    filterDateList.add(sortModel); 
                } 
            } 
        } 
        // 根据a-z进行排序 
        Collections.sort(filterDateList, pinyinComparator); 
        mAdapter.updateListView(filterDateList); 
    } 
	/**
	 * Adapter over the current, possibly filtered, rows; it also serves as the section index,
	 * where a section is a sort letter's char code.
	 */
	class UserAdapter extends BaseAdapter implements SectionIndexer{
		private Context ct;
		private List<User> data;
		public UserAdapter(Context ct,List<User> datas){
			this.ct = ct;
			data=datas;
		}
		/**
		 * Walks mUsers in order and keeps every user whose id is in mSelectedIds, so the result
		 * follows the sorted master order.
		 */
		public ArrayList<User> getSelectedUsers(){
			int size=mUsers.size();
			ArrayList<User> users=new ArrayList<User>();
			for(int i=0;i<size;i++){
				if(mSelectedIds.contains(mUsers.get(i).getObjectId())){
					users.add(mUsers.get(i));
				}
			}			
			return users;
			
		}
		
		/**
		 * Replaces the rows with the given list, which becomes the list that getCount, getView and
		 * the section lookups read.
		 */
		public void updateListView(List<User> list){ 
            data = list; 
            notifyDataSetChanged(); 
        } 
		public void remove(User user){
			data.remove(user);
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return data.size();
		}
		@Override
		public Object getItem(int position) {
			return data.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Reuses the row's ViewHolder when the view is recycled. A letter header appears only on
		 * the first row of each letter, and the click behaviour depends on mType.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if(convertView == null){
				convertView = LayoutInflater.from(ct).inflate(R.layout.item_user_friend, null);
				 viewHolder = new ViewHolder();
				 viewHolder.alpha=(TextView) convertView.findViewById(R.id.alpha);
				 viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_friend_name);
				 viewHolder.tv_mobile = (TextView)convertView.findViewById(R.id.tv_mobile);
				 viewHolder.tv_department=(TextView)convertView.findViewById(R.id.tv_department);
				 viewHolder.tv_position=(TextView)convertView.findViewById(R.id.tv_position);
				 viewHolder.iv_avatar=(CircleImageView) convertView.findViewById(R.id.img_friend_avatar);
				 viewHolder.cb_select=(CheckBox) convertView.findViewById(R.id.cb_select);
				 convertView.setTag(viewHolder);
				
			}
			else
				viewHolder=(ViewHolder)convertView.getTag();
			// The check box is shown only in multi-select mode, but its state is set below in
			// every mode.
			if(mType==BuildConstants.CONTACTS_TYPE_MULTI_SELECT){
				viewHolder.cb_select.setVisibility(View.VISIBLE);
			}else{
				viewHolder.cb_select.setVisibility(View.GONE);
			}	
			
			
			final User user=data.get(position);
			String name=user.getUsername();
			viewHolder.tv_name.setText(name);
			viewHolder.tv_mobile.setText(user.getMobilePhoneNumber());
			viewHolder.tv_position.setText(user.position);
			// A missing department clears the text, so a recycled row never keeps the previous
			// user's department.
			if(user.department!=null)
				viewHolder.tv_department.setText(user.department.name);			
			else
				viewHolder.tv_department.setText("");
			
				// The avatar URL, with the shared display options, goes to ImageLoader.
				ImageLoader.getInstance().displayImage(user.getAvatar(), viewHolder.iv_avatar, ImageLoadOptions.getOptions());
			
			// 根据position获取分类的首字母的Char ascii值 
            int section = getSectionForPosition(position); 
             
            //如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现 
            if(position == getPositionForSection(section)){ 
                // Shown only when this row is the first index whose letter matches, e.g. the first
                // "K" row gets the header "K" and the rest of the K rows hide it.
                viewHolder.alpha.setVisibility(View.VISIBLE); 
                viewHolder.alpha.setText(user.getSortLetters()); 
            }else{ 
                viewHolder.alpha.setVisibility(View.GONE); 
            } 
            final CheckBox cb=viewHolder.cb_select;
            // Reset first because the view may be recycled from another user; the box is then
            // ticked only if this user's id is in mSelectedIds.
            cb.setChecked(false);
            if(mSelectedIds.contains(user.getObjectId())){
            	cb.setChecked(true);
            }
            // By the time this runs, the box has already toggled itself, so its new state decides
            // whether the id is added or removed.
            cb.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					CheckBox cb=(CheckBox)v;
					if(cb.isChecked()){
						mSelectedIds.add(user.getObjectId());
					}else{
						mSelectedIds.remove(user.getObjectId());
					}					
				}
				
			});
			// Row tap: multi-select toggles both the box and the id; user-info mode opens
			// ContactInfoActivity with the user under "User"; any other mode broadcasts the user
			// under "user" and finishes.
			convertView.setOnClickListener(new View.OnClickListener(){
				

				@Override
				public void onClick(View v) {
					 if(mType==BuildConstants.CONTACTS_TYPE_MULTI_SELECT){
						 if(cb.isChecked()){
							 mSelectedIds.remove(user.getObjectId());
							 cb.setChecked(false);
						 }
						 else{
							 mSelectedIds.add(user.getObjectId());
							 cb.setChecked(true);
						 }
					 }else if(mType==BuildConstants.CONTACTS_TYPE_USER_INFO){
						 Intent intent=new Intent(ContactsActivity.this,ContactInfoActivity.class);
					     Bundle bundle=new Bundle();
						 bundle.putSerializable("User", user);
						 intent.putExtras(bundle);
						 startActivity(intent);
					 }else{
						 Intent intent=new Intent();
						 Bundle bundle=new Bundle();
						 bundle.putSerializable("user", user);
						 intent.putExtras(bundle);
						 intent.setAction(BuildConstants.ACTION_SELECT_USER_FINISH);
						 sendBroadcast(intent);
						 finish();
					 }
					
				}
				
			});
			return convertView;
		}
		/**
		 * Returns the char code of the row's sort letter; it needs initUserList to have set a
		 * non-empty letter on every row.
		 */
		@Override
		public int getSectionForPosition(int position){
			return data.get(position).getSortLetters().charAt(0);		
		}
		
		/**
		 * Linear scan for the first row whose upper-cased sort letter equals the section code,
		 * returning -1 if there is none; getView calls it once for each row it binds.
		 */
		@SuppressLint("DefaultLocale")  
		@Override
		public int getPositionForSection(int section) { 
            for (int i = 0; i < getCount(); i++) { 
                String sortStr = data.get(i).getSortLetters(); 
                char firstChar = sortStr.toUpperCase().charAt(0); 
                if (firstChar == section) { 
                    return i; 
                } 
            } 
             
            return -1; 
        } 

		@Override
		public Object[] getSections() {
			return null;
		}
		
		
	}
	
	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder{
		TextView tv_name,alpha,tv_mobile,tv_position,tv_department;
		CircleImageView iv_avatar;
		CheckBox cb_select;
	}
	public void refresh() {
		try {
			runOnUiThread(new Runnable() {
				public void run() {
					
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
