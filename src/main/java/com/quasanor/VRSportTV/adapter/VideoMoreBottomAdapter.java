/*
 * Builds a fixed 15-slot ranking row. toRank maps each adapter position to a rank, putting rank 1
 * at the centre, odd ranks outward to the left and even ranks to the right. getItemViewType uses
 * that rank to pick one of three item layouts; ranks 4, 5, 12 and 13 get layouts with an extra
 * sized Space. onBindViewHolder fills each slot from the entry at rank - 1, or blanks it when the
 * list is shorter. Every holder is an ItemViewHolder, which sizes its bar, badge, name circle and
 * percent box as fractions of the screen width read in the constructor.
 */
package com.quasanor.VRSportTV.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.bean.RankItem;

import java.util.List;

/**
 * 视频更多页面下面的排行榜适配器
 */

public class VideoMoreBottomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list always has 15 slots (see getItemCount), whatever the size of rankItems; a slot whose
     * rank has no entry is bound as an empty bar with 0%.
     */
    private int screenWidth;
    private List<RankItem> rankItems;// 动作里的实体类
    private final int viewTypeRight = 0, viewTypeLeft = 1;

    /**
     * The display width is read once here, and every holder created later sizes its views from
     * this stored value.
     */
    public VideoMoreBottomAdapter(Context context, List<RankItem> rankItems) {
        this.rankItems = rankItems;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
    }

    /**
     * Maps a 0-based position in 0..14 to a 1-based rank in 1..15: position 7 gives 1, positions 6
     * down to 0 give 3, 5, ..., 15, and positions 8 up to 14 give 2, 4, ..., 14. For example,
     * position 3 gives (7 - 3) * 2 + 1 = 9 and position 10 gives (10 - 7) * 2 = 6.
     */
    private int toRank(int position) {
        int rank;
        if (position > 7) {
            rank = (position - 7) * 2;
        } else if (position < 7) {
            rank = (7 - position) * 2 + 1;
        } else {
            rank = 1;
        }
        return rank;
    }

    /**
     * Both named types build a SpaceViewHolder, and any other value (2 from getItemViewType)
     * builds a plain ItemViewHolder. Because SpaceViewHolder extends ItemViewHolder, the cast in
     * onBindViewHolder holds for all three.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case viewTypeRight:
                vh = new SpaceViewHolder(inflater.inflate(R.layout.item_video_more_bottom_right, parent, false));
                return vh;
            case viewTypeLeft:
                vh = new SpaceViewHolder(inflater.inflate(R.layout.item_video_more_bottom_left, parent, false));
                return vh;
            default:
                vh = new ItemViewHolder(inflater.inflate(R.layout.item_video_more_bottom_default, parent, false));
                return vh;
        }
    }

    /**
     * Fills the name, bar level and percent from the entry for this slot's rank, then sets the
     * badge, name-circle background and text colours by rank. Each step sets its view on every
     * path, so a recycled holder keeps nothing from its previous slot.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int rank = toRank(position);
        ItemViewHolder vh = (ItemViewHolder) holder;
        // The rank is 1-based and the list is 0-based, so rank r reads rankItems.get(r - 1).
        if (rank>rankItems.size()){
            // Ranks beyond the list show an empty name, the lowest bar image and 0%; with 10
            // entries, for example, ranks 11 to 15 look like this.
            vh.nameText.setText("");
            vh.barImage.setImageResource(R.drawable.video_more_lv0);
            vh.percentText.setText("0%");
        }else{
            vh.nameText.setText(rankItems.get(rank-1).getShortName());
            // The target picks one of 17 bar images in bands of 15: above 240 gives lv16, and each
            // lower band drops one level. A target of 100 (above 90, not above 105) gives lv6, and
            // 15 or less gives lv0.
            int temp=rankItems.get(rank-1).getTarget();
            if (temp > 240) {
                vh.barImage.setImageResource(R.drawable.video_more_lv16);
            } else if (temp > 225) {
                vh.barImage.setImageResource(R.drawable.video_more_lv15);
            } else if (temp > 210) {
                vh.barImage.setImageResource(R.drawable.video_more_lv14);
            } else if (temp > 195) {
                vh.barImage.setImageResource(R.drawable.video_more_lv13);
            } else if (temp > 180) {
                vh.barImage.setImageResource(R.drawable.video_more_lv12);
            } else if (temp > 165) {
                vh.barImage.setImageResource(R.drawable.video_more_lv11);
            } else if (temp > 150) {
                vh.barImage.setImageResource(R.drawable.video_more_lv10);
            } else if (temp > 135) {
                vh.barImage.setImageResource(R.drawable.video_more_lv9);
            } else if (temp > 120) {
                vh.barImage.setImageResource(R.drawable.video_more_lv8);
            } else if (temp > 105) {
                vh.barImage.setImageResource(R.drawable.video_more_lv7);
            } else if (temp > 90) {
                vh.barImage.setImageResource(R.drawable.video_more_lv6);
            } else if (temp > 75) {
                vh.barImage.setImageResource(R.drawable.video_more_lv5);
            } else if (temp > 60) {
                vh.barImage.setImageResource(R.drawable.video_more_lv4);
            } else if (temp > 45) {
                vh.barImage.setImageResource(R.drawable.video_more_lv3);
            } else if (temp > 30) {
                vh.barImage.setImageResource(R.drawable.video_more_lv2);
            } else if (temp > 15) {
                vh.barImage.setImageResource(R.drawable.video_more_lv1);
            } else {
                vh.barImage.setImageResource(R.drawable.video_more_lv0);
            }
            // Integer division truncates: a target of 100 gives 10000 / 240 = 41, and a target of
            // 300 gives 125, which is then clamped to 100.
            int percent=temp*100/240;//240是满分
            if (percent>100){//超过满分就按100%算
                percent=100;
            }
            vh.percentText.setText(percent + "%");

        }

        // toRank yields only ranks 1 to 15, so each slot gets the numbered badge image that
        // matches its rank.
        switch (rank) {
            case 1:
                vh.rankingImage.setImageResource(R.drawable.number1);
                break;
            case 2:
                vh.rankingImage.setImageResource(R.drawable.number2);
                break;
            case 3:
                vh.rankingImage.setImageResource(R.drawable.number3);
                break;
            case 4:
                vh.rankingImage.setImageResource(R.drawable.number4);
                break;
            case 5:
                vh.rankingImage.setImageResource(R.drawable.number5);
                break;
            case 6:
                vh.rankingImage.setImageResource(R.drawable.number6);
                break;
            case 7:
                vh.rankingImage.setImageResource(R.drawable.number7);
                break;
            case 8:
                vh.rankingImage.setImageResource(R.drawable.number8);
                break;
            case 9:
                vh.rankingImage.setImageResource(R.drawable.number9);
                break;
            case 10:
                vh.rankingImage.setImageResource(R.drawable.number10);
                break;
            case 11:
                vh.rankingImage.setImageResource(R.drawable.number11);
                break;
            case 12:
                vh.rankingImage.setImageResource(R.drawable.number12);
                break;
            case 13:
                vh.rankingImage.setImageResource(R.drawable.number13);
                break;
            case 14:
                vh.rankingImage.setImageResource(R.drawable.number14);
                break;
            case 15:
                vh.rankingImage.setImageResource(R.drawable.number15);
                break;
            case 16:
                vh.rankingImage.setImageResource(R.drawable.number16);
                break;
            case 17:
                vh.rankingImage.setImageResource(R.drawable.number17);
                break;
            case 18:
                vh.rankingImage.setImageResource(R.drawable.number18);
                break;
            case 19:
                vh.rankingImage.setImageResource(R.drawable.number19);
                break;
            case 20:
                vh.rankingImage.setImageResource(R.drawable.number20);
                break;
            case 21:
                vh.rankingImage.setImageResource(R.drawable.number21);
                break;
            case 22:
                vh.rankingImage.setImageResource(R.drawable.number22);
                break;
            case 23:
                vh.rankingImage.setImageResource(R.drawable.number23);
                break;
            case 24:
                vh.rankingImage.setImageResource(R.drawable.number24);
                break;
            case 25:
                vh.rankingImage.setImageResource(R.drawable.number25);
                break;
            case 26:
                vh.rankingImage.setImageResource(R.drawable.number26);
                break;
            case 27:
                vh.rankingImage.setImageResource(R.drawable.number27);
                break;
            case 28:
                vh.rankingImage.setImageResource(R.drawable.number28);
                break;
            case 29:
                vh.rankingImage.setImageResource(R.drawable.number29);
                break;
            default:
                vh.rankingImage.setImageResource(R.drawable.number30);
        }

        // Among ranks 1 to 15, ranks 4, 5 and 12 to 15 get the white name circle and the rest get
        // the black one.
        switch (rank) {
            case 4:
            case 5:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                vh.nameLayout.setBackgroundResource(R.drawable.video_more_circular_white);
                break;
            default:
                vh.nameLayout.setBackgroundResource(R.drawable.video_more_circular_black);
        }

        // Name and percent share one ARGB colour per rank: ranks 1, 2 and 3 each have their own, 4
        // and 5 share one, 6 to 17 share another, and any other rank gets 0xFFFFFFFF.
        switch (rank) {
            case 1:
                vh.nameText.setTextColor(0xFFFF3000);
                vh.percentText.setTextColor(0xFFFF3000);
                break;
            case 2:
                vh.nameText.setTextColor(0xFFFF9C00);
                vh.percentText.setTextColor(0xFFFF9C00);
                break;
            case 3:
                vh.nameText.setTextColor(0xFFDEFF00);
                vh.percentText.setTextColor(0xFFDEFF00);
                break;
            case 4:
            case 5:
                vh.nameText.setTextColor(0xFF51F0CD);
                vh.percentText.setTextColor(0xFF51F0CD);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                vh.nameText.setTextColor(0xFFA6FFEC);
                vh.percentText.setTextColor(0xFFA6FFEC);
                break;
            default:
                vh.nameText.setTextColor(0xFFFFFFFF);
                vh.percentText.setTextColor(0xFFFFFFFF);
        }

    }

    /**
     * Only ranks 5 and 13 (positions 5 and 1) take viewTypeRight, and only ranks 4 and 12
     * (positions 9 and 13) take viewTypeLeft. Every other slot returns 2, which onCreateViewHolder
     * handles in its default branch.
     */
    @Override
    public int getItemViewType(int position) {
        int rank = toRank(position);
        int viewType;
        switch (rank) {
            case 5:
            case 13:
                viewType = viewTypeRight;
                break;
            case 4:
            case 12:
                viewType = viewTypeLeft;
                break;
            default:
                viewType = 2;//默认
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        return 15;
    }

    /**
     * Looks up the views of an item layout and resizes them from the enclosing adapter's
     * screenWidth, which it can read as a non-static inner class. Every layout inflated here must
     * contain all six ids, or the lookups return null and the getLayoutParams calls fail.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView barImage;
        private ImageView rankingImage;
        private TextView nameText;
        private RelativeLayout nameLayout;
        private TextView percentText;
        private RelativeLayout percentLayout;

        private ItemViewHolder(View itemView) {
            super(itemView);

            barImage = (ImageView) itemView.findViewById(R.id.img_bar);
            rankingImage = (ImageView) itemView.findViewById(R.id.img_ranking);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            nameLayout = (RelativeLayout) itemView.findViewById(R.id.ly_name);
            percentText = (TextView) itemView.findViewById(R.id.tv_percent);
            percentLayout = (RelativeLayout) itemView.findViewById(R.id.ly_percent);

            // Text size is in pixels: on a 1920-pixel-wide screen, 1920 * 0.26 / 44 = 11.3,
            // truncated to 11.
            int textSize = (int) (screenWidth * 0.26 / 44);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            percentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            ViewGroup.LayoutParams barParams = barImage.getLayoutParams();
            // The bar keeps a 47:205 width-to-height ratio; at width 1920 it is 49 by 217 pixels
            // (49.92 and 217.7, truncated).
            barParams.width = (int) (screenWidth * 0.026);
            barParams.height = (int) (screenWidth * 0.026 * 205 / 47);
            barImage.setLayoutParams(barParams);

            // The name circle is square at 3% of the width, which is 57 pixels at 1920.
            int circularWidth = (int) (screenWidth * 0.03);
            ViewGroup.LayoutParams circularParams = nameLayout.getLayoutParams();
            circularParams.width = circularWidth;
            circularParams.height = circularWidth;
            nameLayout.setLayoutParams(circularParams);

            // Only the percent box's width is changed; its height stays as the layout sets it.
            int rectWidth = (int) (screenWidth * 0.028);
            ViewGroup.LayoutParams rectParams = percentLayout.getLayoutParams();
            rectParams.width = rectWidth;
            percentLayout.setLayoutParams(rectParams);

            int rankingWidth = (int) (screenWidth * 0.03);
            ViewGroup.LayoutParams rankingParams = rankingImage.getLayoutParams();
            rankingParams.width = rankingWidth;
            // This uses float division: at width 1920, 1920 * 22 / 1658 = 25.48, truncated to 25.
            rankingParams.height = (int) (screenWidth * 22 / 1658f);
            rankingImage.setLayoutParams(rankingParams);
        }
    }

    /**
     * Used for the two layouts that contain a Space with id space_margin. It sizes that Space to
     * 1% of the width by the badge height, for example 19 by 25 pixels at 1920, and leaves all
     * other sizing to ItemViewHolder.
     */
    private class SpaceViewHolder extends ItemViewHolder {
        private SpaceViewHolder(View itemView) {
            super(itemView);

            Space spaceMargin = (Space) itemView.findViewById(R.id.space_margin);
            ViewGroup.LayoutParams marginParams = spaceMargin.getLayoutParams();
            marginParams.width = (int) (screenWidth * 0.01);
            marginParams.height = (int) (screenWidth * 22 / 1658f);
            spaceMargin.setLayoutParams(marginParams);
        }
    }
}
