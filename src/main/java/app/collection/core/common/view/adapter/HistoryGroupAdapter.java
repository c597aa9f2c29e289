/*
 * Renders one row per GroupManager the user created: a position counter, task number, name,
 * creation time trimmed to minutes, an add-member label, and a selection box shown only in manage
 * mode. Rows are recycled through a ViewHolder kept in the row tag and fully rebound on each
 * getView. Clicks on the arrow area, the box and the add-member label all go to one
 * ItemClickListener, which tells them apart by the clicked child view; with no listener set,
 * clicks do nothing.
 */
package app.collection.core.common.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.bean.GroupManager;
import com.alnotix.www.collectionsdataproject.R;

import java.util.List;

/**
 * 我创建的群列表的ListView的Adapter
 */
public class HistoryGroupAdapter extends ArrayAdapter<GroupManager> {
    public final Context context;
    public List<GroupManager> items;
    public int layoutResId;
    public ItemClickListener listener;

    public HistoryGroupAdapter(Context context, int layoutResId, List<GroupManager> items) {
        super(context, layoutResId, items);
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GroupManager item = getItem(position);
        final View rowView;
        ViewHolder viewHolder;
        // A new row looks up its seven child views once and caches them in the tag; a recycled row
        // reads that holder back.
        if (convertView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvDate = (TextView) rowView.findViewById(R.id.tv_item_history_group_date);
            viewHolder.tvNumber = (TextView) rowView.findViewById(R.id.tv_item_history_group_number);
            viewHolder.tvContent = (TextView) rowView.findViewById(R.id.tv_item_history_group_content);
            viewHolder.tvTime = (TextView) rowView.findViewById(R.id.tv_item_history_group_time);
            viewHolder.tvPerson = (TextView) rowView.findViewById(R.id.tv_item_history_group_person);
            viewHolder.rlArrow = (RelativeLayout) rowView.findViewById(R.id.rl_history_group_arrow);
            viewHolder.checkBoxBefore = (CheckBox) rowView.findViewById(R.id.check_box_item_history_group_before);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // tag：1 查看，2 管理（显示选择框）；status：1 未选中，2 选中
        viewHolder.checkBoxBefore.setVisibility(item.getTag() == 2 ? View.VISIBLE : View.GONE);
        // Set on every bind so a recycled row does not keep the box state of its previous item.
        viewHolder.checkBoxBefore.setChecked(item.getStatus() == 2);

        String operateTime = item.getOperate_time();
        // "yyyy-MM-dd HH:mm:ss" 显示到分钟
        if (!TextUtils.isEmpty(operateTime) && operateTime.lastIndexOf(":") > operateTime.indexOf(":")) {
            // Cut only when there are at least two colons: 12:30:45 becomes 12:30, while 12:30
            // stays unchanged because its first and last colon are the same; text with no colon is
            // kept as well.
            operateTime = operateTime.substring(0, operateTime.lastIndexOf(":"));
        }
        // Position is zero-based, so the first of five groups shows (1/5); the total comes from
        // the item, not from the list size.
        viewHolder.tvDate.setText("(" + (position + 1) + "/" + item.getTotal() + ")");
        viewHolder.tvNumber.setText("任务编号：" + item.getGroupNumber());//任务编号
        viewHolder.tvContent.setText(item.getGroupName());//群名称
        viewHolder.tvTime.setText("创建时间：" + (operateTime == null ? "" : operateTime));//创建时间
        viewHolder.tvPerson.setText("添加成员");//点击添加成员

        // Built anew on each bind so position, item and rowView match what the row shows now, not
        // what the recycled row showed before.
        View.OnClickListener childClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChildClick(v, position, item, rowView);
                }
            }
        };
        viewHolder.rlArrow.setOnClickListener(childClick);
        viewHolder.checkBoxBefore.setOnClickListener(childClick);
        viewHolder.tvPerson.setOnClickListener(childClick);
        return rowView;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * clickedView为被点击的子控件，rowView为整行
     */
    public interface ItemClickListener {
        public void onChildClick(View clickedView, int position, GroupManager item, View rowView);
    }

    public class ViewHolder {
        public TextView tvDate;//序号
        public TextView tvNumber;//任务编号
        public TextView tvContent;//群名称
        public TextView tvTime;//创建时间
        public TextView tvPerson;//添加成员
        public RelativeLayout rlArrow;//箭头区域
        public CheckBox checkBoxBefore;//前方选择框
    }
}
