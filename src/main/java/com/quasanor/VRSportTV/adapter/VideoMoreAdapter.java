/*
 * Fills one of two ranking lists from a shared list of RankItem. With isTopRanking true it shows
 * the first seven items, and otherwise every item from the eighth on. getItemCount gives the row
 * count for the chosen half, and bindRank maps each row position to a list index, rank artwork and
 * text colour. Every row uses the single RankHolder layout, so there is only one view type. The
 * mileage text multiplies each item's getTarget by the static BaseApplication.currentMet.
 */
package com.quasanor.VRSportTV.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.bean.RankItem;

import java.util.List;

public class VideoMoreAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<RankItem> rankItems;
    /**
     * Set once in the constructor. It decides which half of rankItems is shown and how a row
     * position maps to a list index.
     */
    private boolean isTopRanking;

    public VideoMoreAdapter(boolean isTopRanking, Context context, List<RankItem> rankItems) {
        this.isTopRanking = isTopRanking;
        this.context = context;
        this.rankItems = rankItems;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRank((RankHolder) holder, position);
    }

    public void bindRank(RankHolder holder, int position) {
        RankItem item;
        if (isTopRanking) {
            item = rankItems.get(position);
            // Ranks 1 to 3 show a crown in place of a number image. From rank 4 on, the number
            // image and the default name background are shown instead.
            if (position < 3) {
                holder.crownImage.setVisibility(View.VISIBLE);
                holder.rankNumImage.setVisibility(View.INVISIBLE);
            } else {
                holder.crownImage.setVisibility(View.INVISIBLE);
                holder.rankNumImage.setVisibility(View.VISIBLE);
                holder.nameBgImage.setImageResource(R.drawable.video_more_ranking_bg_name_default);
            }
            // Each of the first seven positions sets its own text colour and artwork. getItemCount
            // caps this list at seven rows, so no other case is reached.
            switch (position) {
                case 0:
                    holder.nameText.setTextColor(0xffff3000);
                    holder.crownImage.setImageResource(R.drawable.ranking_crown1);
                    holder.nameBgImage.setImageResource(R.drawable.video_more_ranking_bg_name_1);
                    break;
                case 1:
                    holder.nameText.setTextColor(0xffff9c00);
                    holder.crownImage.setImageResource(R.drawable.ranking_crown2);
                    holder.nameBgImage.setImageResource(R.drawable.video_more_ranking_bg_name_2);
                    break;
                case 2:
                    holder.nameText.setTextColor(0xffdeff00);
                    holder.crownImage.setImageResource(R.drawable.ranking_crown3);
                    holder.nameBgImage.setImageResource(R.drawable.video_more_ranking_bg_name_3);
                    break;
                case 3:
                    holder.nameText.setTextColor(0xffa6ffec);
                    holder.rankNumImage.setImageResource(R.drawable.ranking4);
                    break;
                case 4:
                    holder.nameText.setTextColor(0xffa6ffec);
                    holder.rankNumImage.setImageResource(R.drawable.ranking5);
                    break;
                case 5:
                    holder.nameText.setTextColor(0xffffffff);
                    holder.rankNumImage.setImageResource(R.drawable.ranking6);
                    break;
                case 6:
                    holder.nameText.setTextColor(0xffffffff);
                    holder.rankNumImage.setImageResource(R.drawable.ranking7);
                    break;
            }
        } else {
            // Position 0 of the lower list is list index 7, the eighth item, so its rank images
            // start at 8.
            item = rankItems.get(position + 7);
            holder.nameText.setTextColor(0xffffffff);
            holder.crownImage.setVisibility(View.INVISIBLE);
            holder.rankNumImage.setVisibility(View.VISIBLE);
            holder.nameBgImage.setImageResource(R.drawable.video_more_ranking_bg_name_default);
            // Only positions 0 to 7 (ranks 8 to 15) set a number image. Any later position keeps
            // the image the recycled view last showed.
            switch (position) {
                case 0:
                    holder.rankNumImage.setImageResource(R.drawable.ranking8);
                    break;
                case 1:
                    holder.rankNumImage.setImageResource(R.drawable.ranking9);
                    break;
                case 2:
                    holder.rankNumImage.setImageResource(R.drawable.ranking10);
                    break;
                case 3:
                    holder.rankNumImage.setImageResource(R.drawable.ranking11);
                    break;
                case 4:
                    holder.rankNumImage.setImageResource(R.drawable.ranking12);
                    break;
                case 5:
                    holder.rankNumImage.setImageResource(R.drawable.ranking13);
                    break;
                case 6:
                    holder.rankNumImage.setImageResource(R.drawable.ranking14);
                    break;
                case 7:
                    holder.rankNumImage.setImageResource(R.drawable.ranking15);
                    break;
            }
        }
        holder.nameText.setText(item.getShortName());
        // Target times currentMet is truncated to an int: a target of 2.5 with a currentMet of 100
        // shows the mileage label, then 250m.
        holder.mileageText.setText(context.getString(R.string.mileage) + " " + (int)(item.getTarget() * BaseApplication.currentMet) + "m");
    }

    public RankHolder createHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_more, parent, false);
        return new RankHolder(view);
    }

    @Override
    public int getItemCount() {
        // With 10 items the top list has 7 rows and the lower list 3. With 5 items the top list
        // has 5 rows and the lower list none.
        int total = 0;
        if (isTopRanking){
            total = rankItems.size() > 7 ? 7 : rankItems.size();
        }else {
            total = rankItems.size() > 7 ? (rankItems.size() - 7) : 0;
        }
        return total;
    }

    class RankHolder extends RecyclerView.ViewHolder {

        private ImageView crownImage;
        private ImageView rankNumImage;
        private ImageView nameBgImage;
        private TextView nameText;
        private TextView mileageText;

        private RankHolder(View view) {
            super(view);
            crownImage = (ImageView)view.findViewById(R.id.img_ranking_crown);
            rankNumImage = (ImageView)view.findViewById(R.id.img_ranking_num);
            nameBgImage = (ImageView)view.findViewById(R.id.img_bt_name_bg);
            nameText = (TextView)view.findViewById(R.id.tv_bt_name);
            mileageText = (TextView)view.findViewById(R.id.tv_mileage);
            //设置外边框
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // The top margin is 1% of the screen height: 1080 gives 10 pixels.
            param.topMargin = (int)(context.getResources().getDisplayMetrics().heightPixels * 0.01);
            view.setLayoutParams(param);
            //设置排名图标
            ViewGroup.LayoutParams layParam = rankNumImage.getLayoutParams();
            // The rank number height is half of 10/363 of the screen width: 1920 gives 52.89 * 0.5
            // = 26.44, truncated to 26 pixels.
            layParam.height = (int)((context.getResources().getDisplayMetrics().widthPixels * 10 / 363.0f) * 0.5f);
            rankNumImage.setLayoutParams(layParam);
        }
    }
}
