/*
 * Renders one row per UserAndGroup member in a ListView: the member name, a done or not-done
 * label, the join time, and a selection box that appears only in manage mode. getView reuses
 * recycled rows through a ViewHolder kept in the row's tag, and rebinds every field on each call.
 * It also re-attaches click handlers on the arrow area and the box. Both handlers forward to the
 * one OnItemActionListener set through setOnItemActionListener; until it is set, clicks are
 * ignored.
 */
package app.collect.data.core.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.bean.UserAndGroup;

import java.util.List;

/**
 * 组成员列表的ListView的Adapter：成员号码、是否已做、加入时间
 */
public class UserListAdapter extends ArrayAdapter<UserAndGroup> {
    /**
     * Stored alongside the superclass's own context; getView inflates through getContext() rather
     * than this field.
     */
    public final Context context;
    public List<UserAndGroup> items;
    /**
     * Row layout inflated for every new row; it must contain all five view ids looked up in
     * getView.
     */
    public int layoutResId;
    public OnItemActionListener listener;

    public UserListAdapter(Context context, int layoutResId, List<UserAndGroup> items) {
        super(context, layoutResId, items);
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final UserAndGroup data = getItem(position);
        final View rowView;
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so a new one is inflated, its
        // views are looked up once, and they are cached in the tag; a recycled row reads that
        // cached holder back.
        if (convertView == null) {
            rowView = LayoutInflater.from(getContext()).inflate(layoutResId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvUser = (TextView) rowView.findViewById(R.id.tv_item_total_user_name);
            viewHolder.tvStatus = (TextView) rowView.findViewById(R.id.tv_item_total_user_status);
            viewHolder.tvTime = (TextView) rowView.findViewById(R.id.tv_item_total_user_time);
            viewHolder.rlArrow = (RelativeLayout) rowView.findViewById(R.id.rl_total_user_arrow);
            viewHolder.checkBoxBefore = (CheckBox) rowView.findViewById(R.id.check_box_item_total_user_before);
            rowView.setTag(viewHolder);
        } else {
            rowView = convertView;
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // tag：1 查看，2 管理（显示选择框）；status：1 未选中，2 选中
        viewHolder.checkBoxBefore.setVisibility(data.getTag() == 2 ? View.VISIBLE : View.GONE);
        // Checked state is set on every bind because a recycled row still carries the box state of
        // the item it showed before.
        viewHolder.checkBoxBefore.setChecked(data.getStatus() == 2);

        viewHolder.tvUser.setText("成员：" + data.getUserName());
        // isUndo为“2”表示还没有做
        viewHolder.tvStatus.setText("2".equals(data.getIsUndo()) ? "未做" : "已做");
        // A null operate time shows as an empty suffix rather than the text null.
        viewHolder.tvTime.setText("加入时间：" + (data.getOperate_time() == null ? "" : data.getOperate_time()));

        // Handlers are replaced on every bind so that the captured position, data and rowView
        // match the item now shown, not the one the recycled row held before.
        viewHolder.rlArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemAction(v, position, data, rowView);
                }
            }
        });
        // Shares the arrow's callback; the listener tells the two apart by the clicked view passed
        // as the first argument.
        viewHolder.checkBoxBefore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemAction(v, position, data, rowView);
                }
            }
        });
        return rowView;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the clicked child view, the row position, that row's item and the whole row view.
     */
    public interface OnItemActionListener {
        public void onItemAction(View view, int position, UserAndGroup userAndGroup, View itemView);
    }

    public class ViewHolder {
        public TextView tvUser;//成员
        public TextView tvStatus;//已做/未做
        public TextView tvTime;//加入时间
        public RelativeLayout rlArrow;//箭头区域
        public CheckBox checkBoxBefore;//前方选择框
    }
}
