/*
 * Shows the review history of one flow run as a list of node records, newest first, inside a
 * layout that inflates its own content. A host calls loadTracks with a flow run's object id; the
 * query callback fills mTracks, which FlowTrackAdapter reads to draw each row. Each row is drawn
 * as waiting, rejected or passed according to its status. The query asks only for the fields the
 * rows show, with node name and reviewer name and avatar fetched through include.
 */
package builder.ui.flow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import builder.bean.flow.FlowRunRec;
import builder.bean.flow.NodeRunRec;
import builder.utils.ImageLoadOptions;
import builder.view.ScrollListView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.solsalio.kl.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FlowTrackLayout extends LinearLayout {

    private ScrollListView lv_track;
    private FlowTrackAdapter mAdapter;
    private ArrayList<NodeRunRec> mTracks = new ArrayList<NodeRunRec>();
    private Context context;

    public FlowTrackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // In the layout editor nothing is inflated, so lv_track and mAdapter stay null there.
        if (!isInEditMode()) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with this as root attaches the content as a child of this LinearLayout.
            View view = inflater.inflate(R.layout.layout_flow_track, this);
            initView(view);
        }
    }

    /**
     * Must run after construction outside edit mode, as the query callback uses the adapter
     * created in initView.
     */
    public void loadTracks(String flowRecId) {
        queryFlowExecHistory(flowRecId);
    }

    private void initView(View view) {
        lv_track = (ScrollListView) view.findViewById(R.id.lv_track);
        mAdapter = new FlowTrackAdapter(context);
        lv_track.setAdapter(mAdapter);
    }

    private void queryFlowExecHistory(String flowRecId) {
        BmobQuery<NodeRunRec> query = new BmobQuery<NodeRunRec>();
        query.order("-createdAt");
        // A FlowRunRec carrying only the object id is enough to match records whose flowRunRec
        // pointer refers to that run.
        FlowRunRec flowRunRec = new FlowRunRec();
        flowRunRec.setObjectId(flowRecId);
        query.addWhereEqualTo("flowRunRec", flowRunRec);
        // Limits the returned columns to node, reviewer, status and remark; the adapter also reads
        // createdAt for the reviewer line.
        query.addQueryKeys("node,reviewer,status,remark");
        query.include("node.name,reviewer.username,reviewer.avatar");
        query.findObjects(context, new FindListener<NodeRunRec>() {

            @Override
            public void onSuccess(List<NodeRunRec> objects) {
                // Results are appended to whatever mTracks already holds.
                mTracks.addAll(objects);
                mAdapter.notifyDataSetChanged();
            }

            // On an error the list keeps whatever it already held.
            @Override
            public void onError(int arg0, String arg1) {
                Toast.makeText(context, R.string.flow_read_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public class FlowTrackAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public FlowTrackAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mTracks.size();
        }

        @Override
        public Object getItem(int position) {
            return mTracks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_flow_track, parent, false);
                holder = new ViewHolder();
                holder.tv_node = (TextView) convertView.findViewById(R.id.tv_node);
                holder.tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
                holder.tv_executor = (TextView) convertView.findViewById(R.id.tv_executor);
                holder.iv_avatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final NodeRunRec recItem = mTracks.get(position);
            holder.tv_node.setText(recItem.node.name);
            // Reviewer name and creation time, separated by a space, form the executor line.
            holder.tv_executor.setText(new StringBuilder(recItem.reviewer.getUsername()).append(" ")
                    .append(recItem.getCreatedAt()));
            // Status 0 means the review is still pending: the executor line is hidden and the
            // remark names who is awaited, in orange. Status 2 is a rejection with the reason in
            // red, and any other status is a pass with the reviewer's comment in green.
            if (recItem.status == 0) {
                holder.tv_executor.setVisibility(View.GONE);
                holder.tv_remark.setText(new StringBuilder().append("正在等待").append(recItem.reviewer.getUsername())
                        .append("审核..."));
                holder.tv_remark.setTextColor(getResources().getColor(R.color.orange));
            } else if (recItem.status == 2) {
                // Visibility is set again in both other branches because a recycled row may have
                // been hidden by a pending record.
                holder.tv_executor.setVisibility(View.VISIBLE);
                holder.tv_remark.setText(new StringBuilder().append("驳回，原因:").append(recItem.remark));
                holder.tv_remark.setTextColor(getResources().getColor(R.color.red_btn_bg_color));
            } else {
                holder.tv_executor.setVisibility(View.VISIBLE);
                holder.tv_remark.setText(new StringBuilder().append("通过，审核意见:").append(recItem.remark));
                holder.tv_remark.setTextColor(getResources().getColor(R.color.spring_green));
            }
            ImageLoader.getInstance().displayImage(recItem.reviewer.getAvatar(), holder.iv_avatar,
                    ImageLoadOptions.getOptions());

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            return convertView;
        }

    }

    /**
     * Row subviews, cached once per inflated row through the view tag.
     */
    static class ViewHolder {
        CircleImageView iv_avatar;
        TextView tv_node;
        TextView tv_remark;
        TextView tv_executor;
    }
}
