/*
 * Callback for a clicked task-list row, receiving the view, its position and that row's
 * HistoryInformation.
 */
package app.question.listener;

import android.view.View;

import com.alnotix.www.collectionsdataproject.bean.HistoryInformation;

/**
 * @desc 采集任务列表的点击监听
 */

public interface HistoryItemListener {
    void onItemClick(View view, int position, HistoryInformation data);
}
