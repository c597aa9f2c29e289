/*
 * Binds HistoryInformation records to recycled ListView rows for a list of handled tasks. Each row
 * shows its place out of the total, the month and day, the year, a task number, a title, the
 * initiator's user name and the creation time, plus an optional checkbox. getView inflates a row
 * once and caches its views in a ViewHolder kept as the row's tag. On each bind it applies
 * checkbox visibility from the item's tag, the check state from its status and the texts from its
 * operate time. Clicks go to the OnItemActionListener, which must be set before rows are bound.
 */
package app.question.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.bean.HistoryInformation;

import java.util.List;

/**
 * 已办历史记录的ListView的Adapter
 */
public class HistoryIsdoAdapter extends ArrayAdapter<HistoryInformation> {
    public final Context context;
    /**
     * Holds the same list reference given to the superclass.
     */
    public List<HistoryInformation> items;
    /**
     * Layout inflated for each new row; it must contain every id looked up in bindViews.
     */
    public int layoutResId;

    public HistoryIsdoAdapter(Context context, int layoutResId, List<HistoryInformation> items) {
        super(context, layoutResId, items);
        this.context = context;
        this.items = items;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {

        final HistoryInformation data = getItem(position);
        ViewHolder viewHolder;
        View rowView = convertView;

        // getPosition finds the item by equals, so with equal items this is the first match's
        // index, not necessarily position.
        final int index = getPosition(data);

        // Only new rows are inflated and looked up; recycled rows take the holder from their tag,
        // so each field must be set again below.
        if (rowView == null) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            rowView = mInflater.inflate(layoutResId, parent, false);
            viewHolder = new ViewHolder();
            bindViews(viewHolder, rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Only values 1 and 2 change the checkbox, so other tag or status values leave the state a
        // recycled row last had.
        applyTag(viewHolder, data);
        applyStatus(viewHolder, data);

        bindText(position, data, viewHolder);

        // Arrow and checkbox clicks make the same call with the clicked view as v; these handlers
        // overwrite those left from the row's earlier item.
        if(listener != null){
            final View itemView = rowView;

            viewHolder.rlArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemAction(v, index, data, itemView);
                }
            });
            viewHolder.checkBoxBefore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemAction(v, index, data, itemView);
                }
            });
        }
        return rowView;
    }

    /**
     * Tag 1 removes the checkbox from the layout; tag 2 shows it.
     */
    private void applyTag(ViewHolder holder, HistoryInformation item) {
        int state = item.getTag();
        switch (state) {
            case 1:
                holder.checkBoxBefore.setVisibility(View.GONE);
                break;
            case 2:
                holder.checkBoxBefore.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Status 1 clears the check and status 2 sets it.
     */
    private void applyStatus(ViewHolder holder, HistoryInformation item) {
        int state = item.getStatus();
        switch (state) {
            case 1:
                holder.checkBoxBefore.setChecked(false);
                break;
            case 2:
                holder.checkBoxBefore.setChecked(true);
                break;
        }
    }

    /**
     * 组件的初始化绑定
     */
    private void bindViews(ViewHolder viewHolder, View rowView) {
        viewHolder.tvDate = (TextView) rowView.findViewById(R.id.tv_item_history_isdo_date);
        viewHolder.tvNumber = (TextView) rowView.findViewById(R.id.tv_item_history_isdo_number);
        viewHolder.tvContent = (TextView) rowView.findViewById(R.id.tv_item_history_isdo_content);
        viewHolder.tvTime = (TextView) rowView.findViewById(R.id.tv_item_history_isdo_time);
        viewHolder.tvPerson = (TextView) rowView.findViewById(R.id.tv_item_history_isdo_person);
        viewHolder.rlArrow = (RelativeLayout) rowView.findViewById(R.id.rl_history_isdo_arrow);
        viewHolder.tvYear = (TextView) rowView.findViewById(R.id.tv_item_history_isdo_year);
        viewHolder.checkBoxBefore = (CheckBox) rowView.findViewById(R.id.check_box_item_history_isdo_before);
    }

    /**
     * 每一项中item文本的绑定
     */
    private void bindText(int position, HistoryInformation item, ViewHolder viewHolder) {

        String oprateTime = item.getOperate_time();
        if (!TextUtils.isEmpty(oprateTime)) {
            // Only text with a colon is trimmed, so yyyy-MM-dd HH:mm:ss becomes yyyy-MM-dd HH:mm,
            // while a bare yyyy-MM-dd stays whole and still parses.
            if(oprateTime.contains(":")){
                oprateTime = oprateTime.substring(0, oprateTime.lastIndexOf(":"));
            }
            // The date part must hold two dashes, or indexing the split array throws.
            String date = oprateTime.split(" ")[0];
            String year = date.split("-")[0];
            String month = date.split("-")[1];
            String day = date.split("-")[2];
            // With position 0 and a total of 4 the row starts (1/4), then the month and day.
            viewHolder.tvDate.setText("(" + (position + 1) + "/" + item.getTotal() + ")" + "  " + month + "月 " + day + "日");//时间（日期）
            viewHolder.tvYear.setText(year + "年");//年份
            viewHolder.tvNumber.setText("任务编号：" + item.getGroupNumber());//任务编号
            viewHolder.tvContent.setText(item.getGroupName());//标题
            viewHolder.tvPerson.setText("发起人：" + item.getUserName());//发起人
            // Shows the trimmed text, so seconds never appear.
            viewHolder.tvTime.setText("创建时间：" + oprateTime);//创建时间
        } else {
            viewHolder.tvDate.setText("");
            viewHolder.tvYear.setText("");
            viewHolder.tvNumber.setText("");
            viewHolder.tvContent.setText("");
            viewHolder.tvPerson.setText("");
            viewHolder.tvTime.setText("");
        }
    }

    /**
     * Register before rows are drawn; rows already bound get handlers only when they are bound
     * again.
     */
    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Checked at bind time in getView; while it is null, no click handlers are attached.
     */
    public OnItemActionListener listener;

    public interface OnItemActionListener {
        public void onItemAction(View v, int position, HistoryInformation item, View itemView);
    }

    public class ViewHolder {
        public TextView tvDate;//时间（日期）
        public TextView tvYear;//年
        public TextView tvNumber;//任务编号
        public TextView tvContent;//内容
        public TextView tvTime;//创建时间
        public TextView tvPerson;//发起人
        public RelativeLayout rlArrow;//箭头区域
        public CheckBox checkBoxBefore;//前方标志框
    }
}
