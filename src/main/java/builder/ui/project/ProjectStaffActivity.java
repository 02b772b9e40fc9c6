/*
 * Shows a project's contact book in four sections: manager, documenter, engineers and other staff.
 * init reads the project id from the "ID" extra and starts three independent Bmob queries, which
 * may return in any order. Each success callback builds an adapter over the returned users or
 * ProjectExternal records and makes that section's header visible, so empty or failed sections
 * keep their layout defaults. ContactAdapter rows open ContactInfoActivity with the tapped User.
 * OtherStaffAdapter rows show the name, phone and unit of external staff and do nothing when
 * tapped.
 */
package builder.ui.project;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import buider.bean.project.Project;
import buider.bean.project.ProjectExternal;

import builder.ui.base.BaseActivity;
import builder.ui.contacts.ContactInfoActivity;
import builder.utils.ImageLoadOptions;
import builder.view.ScrollListView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.GetListener;

import com.lorrabex.bean.User;
import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * All four lists and headers are filled asynchronously; the fields hold the views so the query
 * callbacks can reach them after onCreate returns.
 */
public class ProjectStaffActivity extends BaseActivity {

    private ScrollListView lv_manager;
    private ScrollListView lv_engineer;
    private ScrollListView lv_documenter;
    private ScrollListView lv_other;


    private TextView tv_manager;
    private TextView tv_engineer;
    private TextView tv_documenter;
    private TextView tv_other;

    /**
     * The project objectId from the "ID" extra; every query below filters on it, so it must be set
     * before they run.
     */
    private String mProjectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project_staff);

        // initView must run before init, because the queries' callbacks write into the views it
        // looks up.
        initView();
        init();
    }

    private void initView() {
        lv_manager = (ScrollListView) findViewById(R.id.lv_manager);
        lv_engineer = (ScrollListView) findViewById(R.id.lv_engineer);
        lv_documenter = (ScrollListView) findViewById(R.id.lv_documenter);
        lv_other = (ScrollListView) findViewById(R.id.lv_other);
        tv_manager = (TextView) findViewById(R.id.tv_manager);
        tv_engineer = (TextView) findViewById(R.id.tv_engineer);
        tv_documenter = (TextView) findViewById(R.id.tv_documenter);
        tv_other = (TextView) findViewById(R.id.tv_other);
    }

    private void init() {
        mProjectId = getIntent().getStringExtra("ID");
        setTitleWithoutDoneButton("项目通讯录");
        queryManagerAndDocumenter();
        queryEngineer();
        queryProjectOtherStaff();
    }

    //----------------------查询项目经理和内业员---------------------------
    private void queryManagerAndDocumenter() {
        BmobQuery<Project> query = new BmobQuery<Project>();
        // Fetches only the documenter and manager columns, and include resolves both pointers into
        // full User objects so their names and phones can be shown.
        query.addQueryKeys("documenter,manager");
        query.include("documenter,manager");
        query.getObject(this, mProjectId, new GetListener<Project>() {
            @Override
            public void onSuccess(Project project) {
                // Only the manager header's visibility is changed here; the manager list gets a
                // one-element adapter even without a visibility call.
                tv_manager.setVisibility(View.VISIBLE);
                ArrayList<User> managers = new ArrayList<User>();
                managers.add(project.manager);
                lv_manager.setAdapter(new ContactAdapter(ProjectStaffActivity.this, managers));
                // A project may have no documenter, in which case that section is left untouched.
                if (project.documenter != null) {
                    tv_documenter.setVisibility(View.VISIBLE);
                    ArrayList<User> documenters = new ArrayList<User>();
                    documenters.add(project.documenter);
                    lv_documenter.setAdapter(new ContactAdapter(ProjectStaffActivity.this, documenters));
                }
            }

            @Override
            public void onFailure(int i, String s) {
                // The toast shows the numeric error code, unlike the other two queries, which show
                // the message text.
                ShowToast("获取项目总监和内业员失败:" + i);
            }
        });
    }

    //-------------------查询监理工程师---------------------------
    private void queryEngineer() {
        BmobQuery<User> query = new BmobQuery<User>();
        // Includes the users' department pointer so ContactAdapter can read department.name
        // without another request.
        query.include("department.name");
        // A Project carrying only the objectId is enough to build the pointer that
        // addWhereRelatedTo needs to find users in that project's "engineer" relation.
        Project project = new Project();
        project.setObjectId(mProjectId);
        query.addWhereRelatedTo("engineer", new BmobPointer(project));
        query.findObjects(this, new FindListener<User>() {
            @Override
            public void onError(int code, String msg) {
                ShowToast("获取项目监理工程师失败:" + msg);
            }

            @Override
            public void onSuccess(List<User> list) {
                // An empty result leaves the engineer header and list as they are.
                if (list.size() > 0) {
                    tv_engineer.setVisibility(View.VISIBLE);
                    lv_engineer.setAdapter(new ContactAdapter(ProjectStaffActivity.this, list));
                }
            }
        });
    }

    //------------------------------查询本项目相关人员--------------------------------------
    private void queryProjectOtherStaff() {
        BmobQuery<ProjectExternal> query = new BmobQuery<ProjectExternal>();
        // Matches ProjectExternal rows whose project column equals the raw id string, and include
        // resolves projectUnit for the unit name shown in each row.
        query.addWhereEqualTo("project", mProjectId);
        query.include("projectUnit");
        query.findObjects(this, new FindListener<ProjectExternal>() {
            @Override
            public void onError(int i, String s) {
                ShowToast("获取项目其他人员失败:" + s);
            }

            @Override
            public void onSuccess(List<ProjectExternal> list) {
                if (list.size() > 0) {
                    // Unlike the other sections, both the header and the list are made visible
                    // here.
                    tv_other.setVisibility(View.VISIBLE);
                    lv_other.setVisibility(View.VISIBLE);
                    lv_other.setAdapter(new OtherStaffAdapter(ProjectStaffActivity.this, list));
                }
            }
        });
    }

    /**
     * Adapts a list of User objects to item_project_contact rows; shared by the manager,
     * documenter and engineer lists.
     */
    class ContactAdapter extends BaseAdapter {
        private List<User> mUsers;
        private LayoutInflater mInflater;

        public ContactAdapter(Context ctx, List<User> users) {
            mInflater = LayoutInflater.from(ctx);
            mUsers = users;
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
            // Positions double as ids; the adapter has no stable ids of its own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and caches child views in a ViewHolder only for new rows; recycled rows
            // reuse the holder stored in their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_project_contact, parent, false);
                holder = new ViewHolder();
                holder.iv_avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_mobile = (TextView) convertView.findViewById(R.id.tv_mobile);
                holder.tv_department = (TextView) convertView.findViewById(R.id.tv_department);
                holder.tv_position = (TextView) convertView.findViewById(R.id.tv_position);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final User user = mUsers.get(position);
            holder.tv_name.setText(user.getUsername());
            holder.tv_mobile.setText(user.getMobilePhoneNumber());
            // department is set only when it came back in the query; otherwise the department text
            // is not written.
            if (user.department != null) {
                holder.tv_department.setText(user.department.name);
            }
            holder.tv_position.setText(user.position);
            // The avatar URL is loaded asynchronously through the shared ImageLoader with the
            // app's common options.
            ImageLoader.getInstance().displayImage(user.getAvatar(), holder.iv_avatar, ImageLoadOptions.getOptions());
            // The listener is set again on every bind so a recycled row opens the user now shown
            // in it, not the one it was first built for.
            convertView.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   Intent it = new Intent(ProjectStaffActivity.this, ContactInfoActivity.class);
                                                   Bundle bundle = new Bundle();
                                                   // The whole User is passed as a Serializable under
                                                   // the "User" key for ContactInfoActivity to read.
                                                   bundle.putSerializable("User", user);
                                                   it.putExtras(bundle);
                                                   startActivity(it);
                                               }
                                           }
            );
            return convertView;
        }
    }

    /**
     * Adapts ProjectExternal records to item_project_other_staff rows, showing name, tel, unitname
     * and the included projectUnit's name.
     */
    class OtherStaffAdapter extends BaseAdapter {
        private List<ProjectExternal> mExternals;
        private LayoutInflater mInflater;

        public OtherStaffAdapter(Context ctx, List<ProjectExternal> externals) {
            mInflater = LayoutInflater.from(ctx);
            mExternals = externals;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder2 holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_project_other_staff, parent, false);
                holder = new ViewHolder2();
                holder.tv_mobile = (TextView) convertView.findViewById(R.id.tv_mobile);
                holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
                holder.tv_position = (TextView) convertView.findViewById(R.id.tv_position);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder2) convertView.getTag();
            }
            ProjectExternal pe = mExternals.get(position);
            holder.tv_name.setText(pe.name);
            holder.tv_mobile.setText(pe.tel);
            // unitname is written into the position field, and the resolved projectUnit name goes
            // into tv_unit.
            holder.tv_position.setText(pe.unitname);
            // projectUnit is set only when the include resolved it; otherwise tv_unit keeps
            // whatever text it already has.
            if (pe.projectUnit != null) {
                holder.tv_unit.setText(pe.projectUnit.name);
            }

            // The no-op listener is still set on every row, so rows take taps without acting on
            // them.
            convertView.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   // 点击暂不做处理
                                               }
                                           }
            );
            return convertView;
        }
    }

    /**
     * Caches the child views of one contact row so getView skips findViewById on recycled rows.
     */
    static class ViewHolder {
        CircleImageView iv_avatar;
        TextView tv_name;
        TextView tv_mobile;
        TextView tv_department;
        TextView tv_position;
    }

    /**
     * Same caching role for the other-staff rows, which have no avatar and a unit field in place
     * of department.
     */
    static class ViewHolder2 {
        TextView tv_name;
        TextView tv_mobile;
        TextView tv_unit;
        TextView tv_position;
    }
}
