/*
 * Lists sport records and adds a month label at the start of each run of rows that share a month.
 * getItemViewType chooses between a header row and a plain row. createHolder inflates
 * MonthHeaderHolder for type 0 and RecordHolder for other types. bindRecord fills the shared
 * fields, then sets the month text only for type 0. Because MonthHeaderHolder extends
 * RecordHolder, its constructor runs the base sizing first and then overwrites the background and
 * date layout.
 */
package com.quasanor.VRSportTV.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.bean.SportRecordItem;
import com.solrolin.framework.DisplayUtil;

import java.util.List;

/**
 * Sport history list. A row whose getMonth differs from the previous row's starts a new month
 * and uses the header layout. All sizes derive from the screen height in pixels.
 */
public class SportRecordAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<SportRecordItem> records;
    /**
     * Read by both holder constructors, so every size scales with the screen height in pixels.
     */
    private int screenHeight;

    public SportRecordAdapter(Context context, List<SportRecordItem> records) {
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        this.records = records;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // createHolder returns a RecordHolder or a subclass of it for every type, so this cast
        // always holds.
        bindRecord((RecordHolder) holder, position);
    }

    public void bindRecord(RecordHolder holder, int position) {
        holder.dateText.setText(records.get(position).getDay());
        holder.timeText.setText(records.get(position).getTimeCount());
        holder.distanceText.setText(records.get(position).getMileage());
        holder.consumeText.setText(records.get(position).getConsume());
        // The speed text is the raw getAveSpeed value with km/h appended.
        String speed = records.get(position).getAveSpeed() + "km/h";
        holder.speedText.setText(speed);
        // This uses the same rule as createHolder, so a type 0 row was built as MonthHeaderHolder.
        // The cast holds as long as the list has not changed without a notify call.
        if (getItemViewType(position) == 0) {
            MonthHeaderHolder monthHolder = (MonthHeaderHolder) holder;
            String month = records.get(position).getMonth() + "月";
            monthHolder.monthText.setText(month);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The first row is always a header. Later rows are headers when their getMonth differs
        // from the row above. For example, months 5, 5, 4 give types 0, 1, 0.
        if (position == 0) {
            return 0;
        } else {
            return records.get(position).getMonth() == records.get(position - 1).getMonth() ? 1 : 0;
        }
    }

    public RecordHolder createHolder(ViewGroup parent, int viewType) {
        RecordHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.item_sport_record_head, parent, false);
            holder = new MonthHeaderHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_sport_record_default, parent, false);
            holder = new RecordHolder(view);
        }
        return holder;
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    class RecordHolder extends RecyclerView.ViewHolder {

        private ImageView background;
        private TextView dateText;
        private TextView distanceText;
        private TextView timeText;
        private TextView speedText;
        private TextView consumeText;

        private RecordHolder(View view) {
            super(view);
            background = (ImageView) view.findViewById(R.id.img_bg);
            dateText = (TextView) view.findViewById(R.id.tv_date);
            distanceText = (TextView) view.findViewById(R.id.tv_distance);
            timeText = (TextView) view.findViewById(R.id.tv_time);
            speedText = (TextView) view.findViewById(R.id.tv_speed);
            consumeText = (TextView) view.findViewById(R.id.tv_consume);
            //设置背景图大小
            int headHeight = screenHeight * 15 / 100;
            background.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headHeight));
            //设置日期位置
            int startPadding = screenHeight * 12 / 100;
            // The date's left margin is 12% of the height plus 20dp: 1080 gives 129 pixels plus
            // dip2px(context, 20).
            int startMargin = DisplayUtil.dip2px(context, 20) + startPadding;
            RelativeLayout.LayoutParams dateParam = (RelativeLayout.LayoutParams) dateText.getLayoutParams();
            dateParam.leftMargin = startMargin;
            dateText.setLayoutParams(dateParam);
            //设置底部布局的大小
            RelativeLayout content = (RelativeLayout) view.findViewById(R.id.ly_content);
            // The content area is 9% of the height: 1080 gives 97 pixels.
            int contentHeight = screenHeight * 9 / 100;
            ViewGroup.LayoutParams param = content.getLayoutParams();
            param.height = contentHeight;
            content.setLayoutParams(param);
        }
    }

    /**
     * Header row for the first record of a month. It reuses every RecordHolder field and adds the
     * month box and its text.
     */
    private class MonthHeaderHolder extends RecordHolder {

        private LinearLayout monthLayout;
        private TextView monthText;

        private MonthHeaderHolder(View view) {
            super(view);
            monthLayout = (LinearLayout)view.findViewById(R.id.ly_month);
            monthText = (TextView)view.findViewById(R.id.tv_month);
            //设置日期布局大小
            int monthSize = screenHeight * 12 / 100;
            ViewGroup.LayoutParams param = monthLayout.getLayoutParams();
            param.width = monthSize;
            param.height = monthSize;
            monthLayout.setLayoutParams(param);
            //设置背景图
            int bgHeight = screenHeight * 15 / 100;
            // This replaces the background params that the base constructor set with new ones
            // pushed down by 6% of the height, 64 pixels on a 1080-pixel screen.
            RelativeLayout.LayoutParams bgParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bgHeight);
            int topMargin = screenHeight * 6 / 100;
            bgParam.topMargin = topMargin;
            super.background.setLayoutParams(bgParam);
            //设置历史标语
            topMargin += DisplayUtil.dip2px(context, 5);
            int leftMargin = screenHeight * 12 / 100;
            leftMargin += DisplayUtil.dip2px(context, 20);
            RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) super.dateText.getLayoutParams();
            param1.topMargin = topMargin;
            param1.leftMargin = leftMargin;
            super.dateText.setLayoutParams(param1);
        }
    }
}
