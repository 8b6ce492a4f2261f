/*
 * Shows a ranking list of ScoreItem entries, one row per item, with a rank badge, a crown on the
 * top three, an avatar, a label and a score followed by "km". onBindViewHolder passes each holder
 * to bindRankingItem, which adds one to the zero-based position to get the rank and picks the
 * matching drawables. Holders size their crown, rank and avatar images from the screen width when
 * created. They also swap their background image when focus changes.
 */
package com.quasanor.VRSportTV.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.bean.ScoreItem;
import com.solrolin.framework.BaseActivity;

import java.util.List;

public class RankingAdapter extends RecyclerView.Adapter {
    private BaseActivity activity;
    private List<ScoreItem> rankings;

    public RankingAdapter(BaseActivity activity, List<ScoreItem> rankings) {
        this.activity = activity;
        this.rankings = rankings;
    }

    @Override
    public RankingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRankingViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRankingItem((RankingViewHolder) holder, position);
    }

    /**
     * Rank is position + 1, so position 0 is rank 1. Ranks 1 to 3 get a crown and a rank image,
     * and ranks 4 to 20 get only a rank image. Ranks beyond 20 match no case and leave
     * rankingImage unchanged.
     */
    public void bindRankingItem(RankingViewHolder holder, int position) {
        // Visibility is set on every bind because a recycled holder may come from a top-three row
        // with its crown showing.
        if (position + 1 > 3) {
            holder.crownImage.setVisibility(View.INVISIBLE);
        } else {
            holder.crownImage.setVisibility(View.VISIBLE);
        }
        switch (position + 1) {
            case 1:
                holder.crownImage.setImageResource(R.drawable.tag_crown1);
                holder.rankingImage.setImageResource(R.drawable.ranking1);
                break;
            case 2:
                holder.crownImage.setImageResource(R.drawable.tag_crown2);
                holder.rankingImage.setImageResource(R.drawable.ranking2);
                break;
            case 3:
                holder.crownImage.setImageResource(R.drawable.tag_crown3);
                holder.rankingImage.setImageResource(R.drawable.ranking3);
                break;
            case 4:
                holder.rankingImage.setImageResource(R.drawable.ranking4);
                break;
            case 5:
                holder.rankingImage.setImageResource(R.drawable.ranking5);
                break;
            case 6:
                holder.rankingImage.setImageResource(R.drawable.ranking6);
                break;
            case 7:
                holder.rankingImage.setImageResource(R.drawable.ranking7);
                break;
            case 8:
                holder.rankingImage.setImageResource(R.drawable.ranking8);
                break;
            case 9:
                holder.rankingImage.setImageResource(R.drawable.ranking9);
                break;
            case 10:
                holder.rankingImage.setImageResource(R.drawable.ranking10);
                break;
            case 11:
                holder.rankingImage.setImageResource(R.drawable.ranking11);
                break;
            case 12:
                holder.rankingImage.setImageResource(R.drawable.ranking12);
                break;
            case 13:
                holder.rankingImage.setImageResource(R.drawable.ranking13);
                break;
            case 14:
                holder.rankingImage.setImageResource(R.drawable.ranking14);
                break;
            case 15:
                holder.rankingImage.setImageResource(R.drawable.ranking15);
                break;
            case 16:
                holder.rankingImage.setImageResource(R.drawable.ranking16);
                break;
            case 17:
                holder.rankingImage.setImageResource(R.drawable.ranking17);
                break;
            case 18:
                holder.rankingImage.setImageResource(R.drawable.ranking18);
                break;
            case 19:
                holder.rankingImage.setImageResource(R.drawable.ranking19);
                break;
            case 20:
                holder.rankingImage.setImageResource(R.drawable.ranking20);
                break;
        }

        // The avatar is loaded through the activity, as are images in the other list adapters.
        activity.loadImage(rankings.get(position).getHeadUrl(), holder.headImage);
        holder.nicknameText.setText(rankings.get(position).getLabel());
        // The unit is appended to whatever text the item gives: "12.5" shows as "12.5km".
        String mText = rankings.get(position).getScoreText() + "km";
        holder.mileageText.setText(mText);

    }

    public RankingViewHolder createRankingViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ranking, parent, false);
        return new RankingViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return rankings.size();
    }

    class RankingViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
        private ImageView bgImage;
        private ImageView crownImage;
        private ImageView rankingImage;
        private ImageView headImage;
        private TextView nicknameText;
        private TextView mileageText;

        private RankingViewHolder(View view) {
            super(view);
            bgImage = (ImageView) view.findViewById(R.id.img_bg);
            crownImage = (ImageView) view.findViewById(R.id.img_crown);
            rankingImage = (ImageView) view.findViewById(R.id.img_ranking);
            headImage = (ImageView) view.findViewById(R.id.img_head);
            nicknameText = (TextView) view.findViewById(R.id.tv_nickname);
            mileageText = (TextView) view.findViewById(R.id.tv_mileage);
            // All sizes below come from this width. For 1920 pixels the crown is 80 by 70
            // (40320/575 = 70.1), the rank image 96 by 64 and the avatar 72 square.
            final int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            // Integer math multiplies first, then divides: 1920*42 = 80640, and 80640/1000 = 80.
            int width = screenWidth * 42 / 1000;
            int height = screenWidth * 21 / 575;

            ViewGroup.LayoutParams params1 = crownImage.getLayoutParams();
            params1.width = width;
            params1.height = height;
            crownImage.setLayoutParams(params1);

            ViewGroup.LayoutParams params2 = rankingImage.getLayoutParams();
            params2.width = screenWidth / 20;
            params2.height = screenWidth / 30;
            rankingImage.setLayoutParams(params2);

            int imageSize = screenWidth * 38 / 1000;
            ViewGroup.LayoutParams params3 = headImage.getLayoutParams();
            params3.width = imageSize;
            params3.height = imageSize;
            headImage.setLayoutParams(params3);
            // Making the row focusable is what lets onFocusChange switch the background.
            itemView.setFocusable(true);
            itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                bgImage.setImageResource(R.drawable.ranking_item_bg_check);
            } else {
                bgImage.setImageResource(R.drawable.ranking_item_bg_no_check);
            }
        }
    }
}
