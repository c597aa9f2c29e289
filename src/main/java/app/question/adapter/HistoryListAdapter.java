/*
 * Shows historical collection tasks as RecyclerView rows inflated from item_undo_list, filling
 * each row from one HistoryInformation record with its name, number and formatted operate time.
 * Every row's status label gets the same unstarted colours, whatever the record holds. Clicks go
 * to the HistoryItemListener, which receives the view, the row's position and the record found at
 * that position.
 */
package app.question.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alnotix.www.collectionsdataproject.R;
import com.alnotix.www.collectionsdataproject.bean.HistoryInformation;

import app.question.listener.HistoryItemListener;
import app.question.utils.DateUtils;

import java.util.List;

//历史采集任务列表的适配器
public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.ViewHolder>{
    public Context context;
    /**
     * The caller's list is kept by reference, and getItemCount and onBindViewHolder read it
     * directly, so the caller must notify the adapter after changing it.
     */
    public List<HistoryInformation> items;
    public HistoryItemListener listener;

    public HistoryListAdapter(Context context, List<HistoryInformation>  items, HistoryItemListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HistoryInformation info = items.get(position);
        holder.titleText.setText(info.getGroupName());
        holder.numberText.setText("任务编号：" + info.getGroupNumber());
        holder.dateText.setText("创建时间：" + DateUtils.format(info.getOperate_time()));
        // These two colours are set on every bind, so a recycled row is always reset to the
        // unstarted style.
        holder.statusText.setTextColor(context.getResources().getColor(R.color.task_unstart_text_color));
        holder.statusText.setBackgroundColor(context.getResources().getColor(R.color.task_unstart_bg_color));
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_undo_list,parent,false);
        final ViewHolder holder = new ViewHolder(view);
        //设置监听
        if(listener != null){
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the click happens rather than captured here,
                    // because one holder is reused for different positions as the list scrolls.
                    int position = holder.getAdapterPosition();
                    HistoryInformation info = items.get(position);
                    listener.onItemClick(v,position,info);
                }
            });
        }
        return holder;
    }

    /**
     * 保存自定义控件
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView titleText;             //任务名称
        public TextView userText;              //发布人员
        public TextView numberText;            //任务编号
        public TextView dateText;              //创建时间
        public TextView statusText;            //任务状态
        public LinearLayout itemLayout;        //子项布局

        /**
         * Each view is looked up once per inflated row, so binding only sets text and colours.
         */
        public ViewHolder(@NonNull View view) {
            super(view);
            itemLayout = (LinearLayout)view.findViewById(R.id.ll_item_undo_list);
            userText = (TextView)view.findViewById(R.id.tv_list_user);
            titleText = (TextView)view.findViewById(R.id.tv_list_title);
            numberText = (TextView)view.findViewById(R.id.tv_list_number);
            dateText = (TextView)view.findViewById(R.id.tv_list_startdate);
            statusText = (TextView)view.findViewById(R.id.tv_undo_start_status);
        }
    }
}
