/*
 * onCreateView wires the two to-do links, the category list and the recent-chat list. It then
 * starts an asynchronous Bmob query for category names and loads the recent chats from the local
 * chat database. Categories are fetched once per view, while refresh runs again on each onResume,
 * so coming back from a chat updates the recent chats. mCategories and the category adapter's
 * strings share positions, and the item click relies on that to find the objectId.
 */
package builder.ui.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import buider.bean.project.DocumentCategory;
import builder.ui.flow.FlowTodoActivity;
import builder.ui.task.TaskTodoActivity;
import builder.view.ScrollListView;

import cn.bmob.im.bean.BmobChatUser;
import cn.bmob.im.bean.BmobRecent;
import cn.bmob.im.db.BmobDB;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.chat.demo.ui.ChatActivity;
import com.solsalio.kl.DocumentListActivity;
import com.solsalio.kl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The home tab: the to-do tasks and flows, the document categories and the recent chats, which
 * refresh reloads.
 */
public class HomeFragment extends Fragment implements View.OnClickListener {
	private View view;
	private ScrollListView lv_category, lv_recent;
	/**
	 * Holds the query result in the same order as the names in mCategoryAdapter, so a row position
	 * maps back to its category.
	 */
	private List<DocumentCategory> mCategories = new ArrayList<DocumentCategory>();
	private List<BmobRecent> mRecents = new ArrayList<BmobRecent>();
	private ArrayAdapter<String> mCategoryAdapter;
	private RecentAdapter mRecentAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// A new view is inflated on every call, so the lists and adapters are rebuilt along with
		// it.
		view = inflater.inflate(R.layout.fragment_home, null);
		view.findViewById(R.id.tv_task_todo).setOnClickListener(this);
		view.findViewById(R.id.tv_flow_todo).setOnClickListener(this);

		lv_category = (ScrollListView) view.findViewById(R.id.lv_category);
		mCategoryAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		lv_category.setAdapter(mCategoryAdapter);
		lv_category.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(getActivity(), DocumentListActivity.class);
				// The position indexes mCategories directly. This holds because the adapter gets
				// exactly one name per category, in the same order.
				intent.putExtra("CategoryId", mCategories.get(position).getObjectId());
				startActivity(intent);
			}
		});

		lv_recent = (ScrollListView) view.findViewById(R.id.lv_recent);
		mRecentAdapter = new RecentAdapter(getActivity());
		lv_recent.setAdapter(mRecentAdapter);
		lv_recent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				BmobRecent recent = mRecents.get(position);
				// Builds a chat user from the recent entry's target id, name and avatar, so the
				// chat opens without another user query.
				BmobChatUser user = new BmobChatUser();
				user.setObjectId(recent.getTargetid());
				user.setUsername(recent.getUserName());
				user.setAvatar(recent.getAvatar());
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				intent.putExtra("user", user);
				startActivity(intent);
			}
		});

		queryCategories();
		// refresh runs here and again from onResume, which follows when the fragment is first
		// shown.
		refresh();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_task_todo:
			startActivity(new Intent(getActivity(), TaskTodoActivity.class));
			break;
		case R.id.tv_flow_todo:
			startActivity(new Intent(getActivity(), FlowTodoActivity.class));
			break;
		default:
			break;
		}
	}

	/**
	 * Reloads the recent chats.
	 */
	public void refresh() {
		// refresh is public and can be called before onCreateView has built the view and adapter;
		// this guard stops it from touching the null adapter then.
		if (view == null) {
			return;
		}
		mRecents.clear();
		// The recents are read from BmobDB on the calling thread.
		mRecents.addAll(BmobDB.create(getActivity()).queryRecents());
		mRecentAdapter.notifyDataSetChanged();
	}

	private void queryCategories() {
		BmobQuery<DocumentCategory> query = new BmobQuery<DocumentCategory>();
		query.addQueryKeys("name");
		query.findObjects(getActivity(), new FindListener<DocumentCategory>() {

			@Override
			public void onSuccess(List<DocumentCategory> categories) {
				// The list is replaced and the adapter is rebuilt from the same list in one pass,
				// keeping positions aligned.
				mCategories = categories;
				mCategoryAdapter.clear();
				for (DocumentCategory category : categories) {
					mCategoryAdapter.add(category.name);
				}
			}

			// On error the category list stays as it was, which is empty on the first load.
			@Override
			public void onError(int code, String msg) {
			}
		});
	}

	class RecentAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public RecentAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mRecents.size();
		}

		@Override
		public Object getItem(int position) {
			return mRecents.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BmobRecent recent = mRecents.get(position);
			// Row inflation and binding are shared with ChatActivity.bindRow, which receives the
			// recycled convertView.
			return ChatActivity.bindRow(mInflater, convertView, parent, recent.getUserName(), recent.getTime(),
					recent.getMessage(), recent.getAvatar());
		}
	}
}
