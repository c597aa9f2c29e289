/*
 * Turns a list of HistoryInformation records into recycled ListView rows. Each row shows its place
 * out of the total, the month and day, the year, a task number, a title, the creation time and an
 * optional checkbox. getView inflates a row once and keeps its views in a ViewHolder stored as the
 * row's tag. On every bind it sets checkbox visibility from the item's tag, the check state from
 * its status, and the texts from its operate time. It then attaches click handlers that forward to
 * the OnItemActionListener, so that listener must be registered before rows are bound.
 */
package app.question.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.bean.HistoryInformation;

import java.util.List;

/**
 * 历史记录的ListView的Adapter
 */
public class HistoryInforAdapter extends ArrayAdapter<HistoryInformation> {
    /**
     * Read only while getView binds a row; while it is null, rows get no click handlers.
     */
    public OnItemActionListener listener;
    /**
     * Same list reference handed to the superclass, so both see the same items.
     */
    public List<HistoryInformation> items;
    public final Context context;
    /**
     * Layout inflated for every new row; it must contain every id looked up in bindViews.
     */
    public int layoutResId;

    /**
     * The caller's list is the backing list, so rows follow its changes after a notify call.
     */
    public HistoryInforAdapter(Context context, int layoutResId, List<HistoryInformation> items) {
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

        // getPosition searches the list with equals, so for two equal items this is the first
        // one's index and can differ from position.
        final int index = getPosition(data);

        // A new row is inflated and its views looked up once; a recycled row reuses the holder in
        // its tag, so everything below must reset what the previous item set.
        if (rowView == null) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            rowView = mInflater.inflate(layoutResId, parent, false);
            viewHolder = new ViewHolder();
            bindViews(viewHolder, rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        // Only values 1 and 2 change the checkbox, so any other tag or status keeps whatever a
        // recycled row last showed.
        applyTag(viewHolder, data);
        applyStatus(viewHolder, data);

        bindText(position, data, viewHolder);

        // The arrow area and the checkbox make the same call, and the clicked view v tells them
        // apart; these handlers replace the ones left from the row's previous item.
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
     * Tag 1 hides the checkbox so it takes no space; tag 2 shows it.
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
        viewHolder.tvDate = (TextView) rowView.findViewById(R.id.tv_item_history_infor_date);
        viewHolder.tvNumber = (TextView) rowView.findViewById(R.id.tv_item_history_infor_number);
        viewHolder.tvContent = (TextView) rowView.findViewById(R.id.tv_item_history_infor_content);
        viewHolder.tvTime = (TextView) rowView.findViewById(R.id.tv_item_history_infor_time);
        viewHolder.rlArrow = (RelativeLayout) rowView.findViewById(R.id.rl_history_infor_arrow);
        viewHolder.tvYear = (TextView) rowView.findViewById(R.id.tv_item_history_infor_year);
        viewHolder.checkBoxBefore = (CheckBox) rowView.findViewById(R.id.check_box_item_history_infor_before);
    }

    /**
     * 每一项中item文本的绑定
     */
    private void bindText(int position, HistoryInformation item, ViewHolder viewHolder) {

        // Expects text shaped like yyyy-MM-dd HH:mm:ss, with a colon, a space and a date holding
        // two dashes; without them the substring or the array indexing throws.
        String oprateTime = item.getOperate_time();
        if (!TextUtils.isEmpty(oprateTime)) {
            // Cutting at the last colon drops the seconds, so yyyy-MM-dd HH:mm:ss becomes
            // yyyy-MM-dd HH:mm, which is also the shown creation time.
            String date_time = oprateTime.substring(0, oprateTime.lastIndexOf(":"));
            String year = date_time.split(" ")[0].split("-")[0];
            String month = date_time.split(" ")[0].split("-")[1];
            String day = date_time.split(" ")[0].split("-")[2];
            String time = date_time.split(" ")[1];
            // Position is zero based, so the first row with a total of 5 reads (1/5) and is
            // followed by the month and day.
            viewHolder.tvDate.setText("(" + (position + 1) + "/" + item.getTotal() + ")" + "  " + month + "月 " + day + "日");//时间（日期）
            viewHolder.tvYear.setText(year + "年");//年份
            viewHolder.tvNumber.setText("任务编号：" + item.getGroupNumber());//任务编号
            viewHolder.tvContent.setText(item.getGroupName());//标题
            viewHolder.tvTime.setText("创建时间：" + date_time);//创建时间
        } else {
            viewHolder.tvDate.setText("");
            viewHolder.tvYear.setText("");
            viewHolder.tvNumber.setText("");
            viewHolder.tvContent.setText("");
            viewHolder.tvTime.setText("");
        }
    }

    /**
     * Set this before the list draws rows; rows already on screen pick up handlers only when they
     * are bound again.
     */
    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public interface OnItemActionListener {
        public void onItemAction(View v, int position, HistoryInformation item, View itemView);
    }

    public class ViewHolder {
        public TextView tvDate;//时间（日期）
        public TextView tvYear;//年
        public TextView tvNumber;//任务编号
        public TextView tvContent;//内容
        public TextView tvTime;//创建时间
        public LinearLayout llPerson;
        public RelativeLayout rlArrow;//箭头区域
        public CheckBox checkBoxBefore;//前方标志框
    }
}
