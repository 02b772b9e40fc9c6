/*
 * A grid of chosen users whose last entry, a user with a null object id, is drawn as an add
 * button. Tapping that entry opens the contacts screen in multi-select mode with the current
 * picks. The finished selection comes back as a broadcast, which replaces the list and appends a
 * new add entry. The constructor registers the broadcast receiver, so the owner must call release
 * to unregister it. In the layout editor's preview, none of this setup runs.
 */
package builder.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import builder.ui.contacts.ContactsActivity;
import builder.utils.ImageLoadOptions;

import com.lorrabex.BuildConstants;
import com.lorrabex.bean.User;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class UserLayout extends LinearLayout {
	private GridView gridView;
	private ImageAdapter adapter;
	/**
	 * Selected users followed by the add entry. getUsers and hasUsers count on that last entry
	 * being there.
	 */
	private ArrayList<User> mUsers;
	private Context context;
	private String mProjectId;

	public UserLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		if (!isInEditMode()) {
			mSelectUserReceiver = new SelectUserReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BuildConstants.ACTION_SELECT_USER_FINISH);
			// Registered on the given context for as long as the layout lives. Without a matching
			// release call, the receiver stays registered.
			context.registerReceiver(mSelectUserReceiver, intentFilter);// 选择用户完成广播接收者

			LayoutInflater.from(context).inflate(R.layout.layout_user, this);

			gridView = (GridView) findViewById(R.id.gridview);
			mUsers = new ArrayList<>();

			// 末尾的空用户作为添加按钮
			User user = new User();
			user.setObjectId(null);
			mUsers.add(user);
			adapter = new ImageAdapter(context);
			gridView.setAdapter(adapter);

		}
	}

	/**
	 * Unregisters the receiver registered in the constructor. It must be called only once per
	 * layout and only outside edit mode.
	 */
	public void release() {
		context.unregisterReceiver(mSelectUserReceiver);
	}

	/**
	 * Returns a new list with every entry except the last, which is taken to be the add entry.
	 */
	public ArrayList<User> getUsers() {
		ArrayList<User> users = new ArrayList<User>();
		for (int i = 0; i < mUsers.size() - 1; ++i) {
			users.add(mUsers.get(i));
		}

		return users;
	}

	/**
	 * With the add entry in place, a size of 1 means no user has been chosen. So true means at
	 * least one user besides the last entry.
	 */
	public boolean hasUsers() {
		if (mUsers.size() == 1 || mUsers.size() == 0)
			return false;

		return true;
	}

	/**
	 * Replaces the entries with exactly the given users. Unlike clear and the receiver, it does
	 * not append an add entry, yet getUsers still drops the last entry.
	 */
	public void setUsers(List<User> users) {
		mUsers.clear();
		for (User u : users) {
			mUsers.add(u);
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Resets to just the add entry, which is the same state the constructor starts with.
	 */
	public void clear() {
		mUsers.clear();
		User user = new User();
		user.setObjectId(null);
		mUsers.add(user);
		adapter.notifyDataSetChanged();
	}

	public void setProjectId(String projectId) {
		this.mProjectId = projectId;
	}

	private void showContactActivity() {
		Intent intent = new Intent(this.context, ContactsActivity.class);

		Bundle bundle = new Bundle();
		// Passes the current picks, without the add entry, so the contacts screen can pre-select
		// them. The project id is null if setProjectId was never called.
		bundle.putSerializable("Selected", getUsers());
		intent.putExtras(bundle);
		intent.putExtra("Type", BuildConstants.CONTACTS_TYPE_MULTI_SELECT);
		intent.putExtra("ProjectId", mProjectId);
		this.context.startActivity(intent);
	}

	static class ViewHolder {
		CircleImageView iv_avatar;
		TextView tv_name;
	}

	public class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Set once from mUsers in the constructor, when the list holds only the add entry, and not
		 * updated afterwards.
		 */
		private int mUserSize;

		public int getSize() {
			return mUserSize;
		}

		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mUserSize = mUsers.size();
		}

		@Override
		public int getCount() {
			return mUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return mUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View inflate = mInflater.inflate(R.layout.item_manage_grid,
					parent, false);
			final CircleImageView iv_avatar = (CircleImageView) inflate
					.findViewById(R.id.iv_avatar);

			final TextView tv_name = (TextView) inflate
					.findViewById(R.id.tv_name);

			final User user = mUsers.get(position);
			// A null object id marks the add entry, which shows the add icon and an empty name
			// instead of a user.
			if (user.getObjectId() == null) {
				iv_avatar.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_add_user));
				tv_name.setText("");
			} else {
				ImageLoader.getInstance().displayImage(user.getAvatar(),
						iv_avatar, ImageLoadOptions.getOptions());
				tv_name.setText(user.getUsername());
			}

			inflate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the add entry reacts to taps. Tiles of chosen users do nothing.
					if (user.getObjectId() == null) {
						showContactActivity();
					}
				}
			});

			return inflate;
		}
	}

	/**
	 * 接受用户选择完成的广播
	 */
	private SelectUserReceiver mSelectUserReceiver;

	public class SelectUserReceiver extends BroadcastReceiver {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			// 刷新列表
			ArrayList<User> users = (ArrayList<User>) intent
					.getSerializableExtra("Users");

			if (users != null) {
				mUsers.clear();
				User user = new User();
				user.setObjectId(null);
				mUsers.add(user);
				// The chosen users go in front of the add entry, so the add entry stays last. A
				// broadcast without the Users extra leaves the list unchanged.
				mUsers.addAll(0, users);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
