/*
 * Shows one task and lets the user post progress notes on it. The demands text comes from the
 * intent, and queryTaskDetail fetches the remaining fields. Only if that succeeds does
 * queryAssistant load the users in the task's "assistant" relation, while queryTaskRecord loads
 * existing notes newest first. mTask stays null until the detail query succeeds, and
 * checkTaskSubmit and the submit result both read it. The executor of a status-0 task can open
 * TaskSubmitActivity. An OK result updates mTask, switches the screen to its done state and
 * returns RESULT_OK to the caller.
 */
package builder.ui.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import buider.bean.project.Files;

import builder.bean.task.Task;
import builder.bean.task.TaskRecord;
import builder.ui.base.BaseActivity;
import builder.utils.DateUtils;
import builder.utils.ImageLoadOptions;
import builder.view.PictureLayout;
import builder.view.UserLayout;

import cn.bmob.im.BmobUserManager;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;
import cn.bmob.v3.listener.SaveListener;

import com.lorrabex.BuildConstants;
import com.lorrabex.MyImageLoadingListener;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class TaskDetailActivity extends BaseActivity implements View.OnClickListener {

	private TextView tv_assistant;
	private TextView tv_record;

	private EditText et_demands;
	private EditText et_executor;
	private EditText et_dead_date;
	private EditText et_record;

	private UserLayout layout_assistant;
	private PictureLayout layout_picture;

	private Button btn_send;
	private Button btn_task_done;
	private Button btn_handle;

	private LinearLayout ll_bottom_bar;
	private LinearLayout ll_task_done_status;

	private ListView lv_record;

	private TaskRecordAdapter mAdapter;
	
	/**
	 * Object id from the "ID" extra, used to build pointer-only Task objects for the queries and
	 * new notes.
	 */
	private String mId;
	/**
	 * Null until queryTaskDetail succeeds, so the submit and view-result paths depend on that
	 * query having finished.
	 */
	private Task mTask;
	/**
	 * Newest first: fetched notes are ordered by -createdAt, and new notes are inserted at index
	 * 0.
	 */
	private ArrayList<TaskRecord> mTaskRecords = new ArrayList<TaskRecord>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_detail);

		initView();
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		layout_assistant.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send:
			addTaskRecord();

			break;

		case R.id.btn_handle:
			submitTask();

			break;

		case R.id.btn_task_done:
			checkTaskSubmit();

			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled, so a cancelled submit leaves the screen unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// TaskSubmitActivity
			case BuildConstants.REQUESTCODE_SUBMIT_TASK:
				// The submitted remark and files are copied onto mTask, so checkTaskSubmit later
				// passes the updated task without refetching it.
				mTask.remark = data.getStringExtra("Remark");
				@SuppressWarnings({ "unchecked", "rawtypes" })
				List list = (List) data.getSerializableExtra("SubmitFiles");
				mTask.submitAttachment = list;

				// Switches to the done state: the submit button and the note input bar hide and
				// the done-status row appears.
				btn_handle.setVisibility(View.GONE);
				ll_task_done_status.setVisibility(View.VISIBLE);
				ll_bottom_bar.setVisibility(View.GONE);
				// Lets the activity that opened this screen know the task changed.
				setResult(RESULT_OK);

				break;

			default:
				break;
			}
		}
	}

	private void initView() {
		tv_assistant = (TextView) findViewById(R.id.tv_assistant);
		tv_record = (TextView) findViewById(R.id.tv_record);

		et_demands = (EditText) findViewById(R.id.et_demands);
		et_executor = (EditText) findViewById(R.id.et_executor);
		et_dead_date = (EditText) findViewById(R.id.et_dead_date);
		et_record = (EditText) findViewById(R.id.et_record);

		btn_send = (Button) findViewById(R.id.btn_send);
		btn_task_done = (Button) findViewById(R.id.btn_task_done);
		btn_handle = (Button) findViewById(R.id.btn_handle);

		lv_record = (ListView) findViewById(R.id.lv_record);

		ll_bottom_bar = (LinearLayout) findViewById(R.id.bottom_bar);
		ll_task_done_status = (LinearLayout) findViewById(R.id.ll_task_done_status);

		layout_assistant = (UserLayout) findViewById(R.id.layout_assistant);

		layout_picture = (PictureLayout) findViewById(R.id.layout_picture);

		btn_send.setOnClickListener(this);
		btn_handle.setOnClickListener(this);
		btn_task_done.setOnClickListener(this);

		layout_picture.setUpload(this, false);

		mAdapter = new TaskRecordAdapter(this);
		lv_record.setAdapter(mAdapter);
	}

	private void init() {
		setTitleWithoutDoneButton("任务详细");

		mId = getIntent().getStringExtra("ID");
		String demands = getIntent().getStringExtra("Demands");
		et_demands.setText(demands);

		// The two queries run independently and asynchronously, so their results can arrive in
		// either order.
		queryTaskDetail();
		queryTaskRecord();
	}

	/**
	 * 查询任务详情
	 */
	private void queryTaskDetail() {
		BmobQuery<Task> query = new BmobQuery<Task>();
		// Only these keys are fetched; demands is left out because it already came from the
		// intent.
		query.addQueryKeys("executor,status,endDate,attachment,remark,submitAttachment");
		query.include("executor.username");
		query.getObject(this, mId, new GetListener<Task>() {
			@Override
			public void onSuccess(Task task) {
				mTask = task;

				et_dead_date.setText(DateUtils.removeHms(task.endDate.getDate()));
				et_executor.setText(task.executor.getUsername());
				// The picture panel appears only when there is at least one attachment, and each
				// file's url is added as a photo.
				if (task.attachment != null && task.attachment.size() > 0) {
					layout_picture.setVisibility(View.VISIBLE);
					for (Files file : task.attachment) {
						layout_picture.addPhoto(file.url);
					}
				} else {
					layout_picture.setVisibility(View.GONE);
				}
				// For status 0 everyone gets the note input bar, but only the executor gets the
				// submit button. Status 1 shows the done row, and any other status shows neither.
				if (task.status == 0) {
					if (task.executor.getObjectId().equals(BmobUser.getCurrentUser(getApplicationContext()).getObjectId())) {
						btn_handle.setVisibility(View.VISIBLE);
					}
					ll_bottom_bar.setVisibility(View.VISIBLE);
				} else if (task.status == 1) {
					ll_task_done_status.setVisibility(View.VISIBLE);
				}

				// Chained here, so if the detail query fails the assistants are never loaded.
				queryAssistant();
			}

			@Override
			public void onFailure(int code, String arg0) {
				ShowToast("获取任务信息失败");
			}
		});
	}

	/**
	 * 查询任务协助者
	 */
	private void queryAssistant() {
		BmobQuery<User> query = new BmobQuery<User>();
		Task task = new Task();
		task.setObjectId(mId);
		// Finds the users in the task's "assistant" relation; the pointer needs only the object
		// id.
		query.addWhereRelatedTo("assistant", new BmobPointer(task));
		query.findObjects(this, new FindListener<User>() {
			@Override
			public void onError(int arg0, String arg1) {
				ShowToast("获取任务信息失败");
			}

			@Override
			public void onSuccess(List<User> users) {
				// With no assistants, the header and user layout keep the visibility they have in
				// the layout.
				if (users != null && users.size() > 0) {
					tv_assistant.setVisibility(View.VISIBLE);
					layout_assistant.setVisibility(View.VISIBLE);

					layout_assistant.setUsers(users);
				}
			}
		});
	}

	/**
	 * 添加进展记录
	 */
	private void addTaskRecord() {
		// The note is built locally with the current user's id, name and avatar, so its row can
		// render before the save finishes.
		final TaskRecord record = new TaskRecord();
		record.content = et_record.getText().toString();
		Task task = new Task();
		task.setObjectId(mId);
		record.task = task;
		record.user = new User();
		record.user.setObjectId(BmobUser.getCurrentUser(this).getObjectId());
		record.user.setUsername(BmobUserManager.getInstance(this).getCurrentUser().getUsername());
		record.user.setAvatar(BmobUserManager.getInstance(this).getCurrentUser().getAvatar());

		// Inserted at the top with no objectId yet, so the adapter shows its progress spinner
		// until the save completes.
		mTaskRecords.add(0, record);
		mAdapter.notifyDataSetChanged();
		// The field is cleared at once; onFailure puts the text back.
		et_record.setText("");

		record.save(this, new SaveListener() {
			@Override
			public void onSuccess() {
				// Rebinding after the save lets the row see its objectId and hide the spinner.
				mAdapter.notifyDataSetChanged();

				// Shown here because the notes header may still be hidden if the list was empty
				// before.
				tv_record.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				// The unsaved note leaves the list and its text goes back into the field.
				mTaskRecords.remove(record);
				mAdapter.notifyDataSetChanged();
				et_record.setText(record.content);
				ShowToast("进展记录保存失败");
			}
		});
	}

	/**
	 * 提交任务成果
	 */
	private void submitTask() {
		Intent intent = new Intent(this, TaskSubmitActivity.class);
		intent.putExtra("ID", mId);

		// The request code is matched in onActivityResult to apply the result.
		startActivityForResult(intent, BuildConstants.REQUESTCODE_SUBMIT_TASK);
	}

	/**
	 * 查看任务成果
	 */
	private void checkTaskSubmit() {
		Intent intent = new Intent(this, TaskSubmitActivity.class);
		Bundle bundle = new Bundle();
		// Unlike submitTask, which sends only the id, this passes the whole loaded task under
		// "Task".
		bundle.putSerializable("Task", mTask);
		intent.putExtras(bundle);

		startActivity(intent);
	}

	/**
	 * 查询进展记录
	 */
	private void queryTaskRecord() {
		BmobQuery<TaskRecord> query = new BmobQuery<TaskRecord>();
		Task task = new Task();
		task.setObjectId(mId);
		// Notes are filtered by a pointer to this task, and "user" is included so each row has a
		// username and avatar.
		query.addWhereEqualTo("task", task);
		query.order("-createdAt");
		query.include("user");
		query.findObjects(this, new FindListener<TaskRecord>() {
			@Override
			public void onSuccess(List<TaskRecord> objects) {
				if (objects.size() > 0) {
					tv_record.setVisibility(View.VISIBLE);

					// Fetched notes go after any note the user already posted while this query was
					// running.
					mTaskRecords.addAll(objects);
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onError(int arg0, String arg1) {
				ShowToast("获取进展记录失败");
			}
		});
	}

	static class ViewHolder {
		TextView tv_user;
		TextView tv_record;
		TextView tv_time;

		ProgressBar progress;

		CircleImageView iv_avatar;
	}

	/**
	 * Inner class reading mTaskRecords directly; the activity calls notifyDataSetChanged after
	 * each change to that list.
	 */
	public class TaskRecordAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private MyImageLoadingListener mImageLoadingListener = new MyImageLoadingListener();

		public TaskRecordAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mTaskRecords.size();
		}

		@Override
		public Object getItem(int position) {
			return mTaskRecords.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_task_record, parent, false);

				holder = new ViewHolder();
				holder.tv_user = (TextView) convertView.findViewById(R.id.tv_user);
				holder.tv_record = (TextView) convertView.findViewById(R.id.tv_record);
				holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
				holder.iv_avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TaskRecord record = mTaskRecords.get(position);
			holder.tv_user.setText(record.user.getUsername());
			holder.tv_record.setText(record.content);
			holder.tv_time.setText(record.getCreatedAt());
				
			// A missing objectId marks a note still being saved, so the spinner shows only for
			// those rows.
			if (record.getObjectId() != null) {
				holder.progress.setVisibility(View.GONE);
			} else {
				holder.progress.setVisibility(View.VISIBLE);
			}

			// As in the task list, the avatar is reloaded only when the view's tag differs from
			// this user's avatar URL.
			if (holder.iv_avatar.getTag() == null || !holder.iv_avatar.getTag().toString().equals(record.user.getAvatar())) {
				ImageLoader.getInstance().displayImage(record.user.getAvatar(), holder.iv_avatar, ImageLoadOptions.getOptions(),
						mImageLoadingListener);
			}

			return convertView;
		}
	}
}
