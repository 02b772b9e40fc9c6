/*
 * Lists the external staff records of one project, fetched from Bmob, lets the user tick any of
 * them, and hands the ticked records back to the caller. onCreate wires the views and then reads
 * the project id and any preselected records from the launching intent. onResume runs the query on
 * every return to the foreground, replacing the loaded list and refreshing the adapter. The
 * adapter, the row click handlers and the confirm button all share mSelectedIds, which is keyed by
 * object id so that ticks survive a reload. Confirm filters the currently loaded records by those
 * ids and returns them as the result.
 */
package builder.ui.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import buider.bean.project.ProjectExternal;

import builder.ui.base.BaseActivity;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.List;

import mehdi.sakout.dynamicbox.DynamicBox;

public class ProjectOtherStaffPickerActivity extends BaseActivity {
	private ListView listview;
	private OtherStaffAdapter mAdapter;
	private ArrayList<ProjectExternal> mExternals = new ArrayList<ProjectExternal>();
	
	private ImageButton ibtn_confirm;
	
	private DynamicBox box;
	private String mProjectId;
	/**
	 * Object ids of ticked records, kept apart from the records themselves so a selection survives
	 * mExternals being replaced; a row shows as checked when its id is present here.
	 */
	private ArrayList<String> mSelectedIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_other_staff_picker);
		initView();
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		queryProjectOtherStaff();
	}

	private void initView() {
		ibtn_confirm = (ImageButton) findViewById(R.id.ibtn_confirm);
		listview = (ListView) findViewById(R.id.listview);

		// DynamicBox wraps the list so a loading layout can cover it while a query runs.
		box = new DynamicBox(this, listview);

		ibtn_confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Only records in the currently loaded list can be returned, so a preselected id
				// with no matching loaded record is left out.
				ArrayList<ProjectExternal> selExternals = mAdapter.getSelectedExternals();
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("SelectedExternals", selExternals);
				intent.putExtras(bundle);
				
				sendBroadcast(intent);
				
				// The caller reads the chosen records from the "SelectedExternals" extra as a
				// serializable ArrayList.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	private void init() {
		setTitle("外部人员");
		
		mProjectId = getIntent().getStringExtra("ProjectId");
		// Preselected records arrive whole, but only their object ids are kept; the rows are
		// rebuilt from the query result.
		ArrayList<ProjectExternal> selectedUsers = (ArrayList<ProjectExternal>)getIntent()
				.getSerializableExtra("Selected");
		if(selectedUsers != null ){
			for(ProjectExternal pe : selectedUsers ){
				mSelectedIds.add(pe.getObjectId());
			}
		}		
		

		// The adapter reads the activity's mExternals and mSelectedIds directly and holds no copy,
		// so changing either list and calling notifyDataSetChanged is enough to update the rows.
		mAdapter = new OtherStaffAdapter(this);
		listview.setAdapter(mAdapter);
	}	

	private void queryProjectOtherStaff() {
		BmobQuery<ProjectExternal> query = new BmobQuery<ProjectExternal>();
		// Matches records whose project field equals the given id; including projectUnit fills
		// pe.projectUnit so the unit column can show its name.
		query.addWhereEqualTo("project", mProjectId);
		query.include("projectUnit");

		// The loading layout stays up until one of the two callbacks calls hideAll.
		box.showLoadingLayout();
		query.findObjects(this, new FindListener<ProjectExternal>() {

			@Override
			public void onError(int code, String msg) {
				box.hideAll();
				ShowToast("获取项目其他人员失败:" + msg);
			}

			@Override
			public void onSuccess(List<ProjectExternal> exts) {
				// Clearing before adding replaces the list, so repeated onResume queries do not
				// pile up duplicate rows.
				mExternals.clear();
				mExternals.addAll(exts);
				mAdapter.notifyDataSetChanged();
				box.hideAll();
			}
		});
	}

	class OtherStaffAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
	

		public OtherStaffAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		
		public ArrayList<ProjectExternal> getSelectedExternals(){
			
			int size = mExternals.size();
			ArrayList<ProjectExternal> projectExternals = new ArrayList<ProjectExternal>();
			// Keeps list order; for example, loaded records A, B, C with selected ids {B, X} give
			// [B].
			for(int i=0; i<size; i++){
				if(mSelectedIds.contains(mExternals.get(i).getObjectId()))
					projectExternals.add(mExternals.get(i));
			}
			
			return projectExternals;
		}

		@Override
		public int getCount() {
			return mExternals.size();
		}

		@Override
		public Object getItem(int position) {
			return mExternals.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the item id, so ids are not stable across reloads.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_project_other_staff, parent, false);
				holder = new ViewHolder();
				holder.tv_mobile = (TextView)convertView.findViewById(R.id.tv_mobile);
				holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
				holder.tv_unit = (TextView)convertView.findViewById(R.id.tv_unit);
				holder.tv_position = (TextView)convertView.findViewById(R.id.tv_position);
				holder.cb_select = (CheckBox)convertView.findViewById(R.id.cb_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final ProjectExternal pe = mExternals.get(position);
			holder.tv_name.setText(pe.name);
			holder.tv_mobile.setText(pe.tel);
			holder.tv_position.setText(pe.unitname);
			if(pe.projectUnit != null){
				holder.tv_unit.setText(pe.projectUnit.name);
			} else {
				holder.tv_unit.setText("");
			}

			holder.cb_select.setVisibility(View.VISIBLE);
			// Recycled row views keep the previous row's checked state, so each bind resets it
			// before applying this record's selection.
			holder.cb_select.setChecked(false);
			if (mSelectedIds.contains(pe.getObjectId())) {
				holder.cb_select.setChecked(true);
			}

			final CheckBox cb = holder.cb_select;
			// The listener is set again on every bind so it captures this position's record rather
			// than the one the recycled view last showed.
			cb.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A CheckBox flips its own state before the click reaches this listener, so
					// isChecked already gives the new state.
					CheckBox cb = (CheckBox) v;
					if (cb.isChecked()) {
						mSelectedIds.add(pe.getObjectId());
					} else {
						mSelectedIds.remove(pe.getObjectId());
					}
				}
			});

			// Clicking the row toggles the checkbox and the selection
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The row click reads the state before changing it, so each branch flips the
					// box by hand and keeps mSelectedIds in step.
					if (cb.isChecked()) {
						mSelectedIds.remove(pe.getObjectId());
						cb.setChecked(false);
					} else {
						mSelectedIds.add(pe.getObjectId());
						cb.setChecked(true);
					}
				}
			});

			return convertView;
		}
	}

	static class ViewHolder {
		TextView tv_mobile;
		TextView tv_name;
		TextView tv_unit;
		TextView tv_position;
		CheckBox cb_select;
	}
	
}
