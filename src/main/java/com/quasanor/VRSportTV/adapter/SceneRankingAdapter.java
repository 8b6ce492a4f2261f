/*
 * Shows a scene's ranking list of ScoreItem entries, with rank number, avatar, label and score
 * text on each row. bindSceneRankingItem derives the rank from the zero-based position. When an
 * item has no head URL it loads the contest_head drawable instead. Each holder sizes its row and
 * avatar from the screen height when created and colors the row background while the row has
 * focus.
 */
package com.quasanor.VRSportTV.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.bean.ScoreItem;
import com.solrolin.framework.BaseActivity;

import java.util.List;

public class SceneRankingAdapter extends RecyclerView.Adapter {
    private BaseActivity activity;
    private List<ScoreItem> rankings;

    public SceneRankingAdapter(BaseActivity activity, List<ScoreItem> rankings) {
        this.activity = activity;
        this.rankings = rankings;
    }

    @Override
    public SceneRankingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSceneRankingViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSceneRankingItem((SceneRankingViewHolder) holder, position);
    }

    public void bindSceneRankingItem(SceneRankingViewHolder holder, int position) {
        // A null head URL loads the contest_head drawable instead.
        if (rankings.get(position).getHeadUrl() == null) {
            activity.loadImage(R.drawable.contest_head, holder.headImage);
        } else {
            activity.loadImage(rankings.get(position).getHeadUrl(), holder.headImage);
        }
        // Position 0 shows "1", position 9 shows "10".
        holder.rankingText.setText(String.valueOf(position + 1));
        holder.nicknameText.setText(rankings.get(position).getLabel());
        // Unlike RankingAdapter, the score text is shown without a unit.
        holder.mileageText.setText(rankings.get(position).getScoreText());
    }

    public SceneRankingViewHolder createSceneRankingViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scene_ranking, parent, false);
        return new SceneRankingViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return rankings.size();
    }

    class SceneRankingViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
        /**
         * The focus color is applied to this layout, not to itemView.
         */
        private RelativeLayout rootLayout;
        private ImageView headImage;

        private TextView rankingText;
        private TextView nicknameText;
        private TextView mileageText;

        private SceneRankingViewHolder(View view) {
            super(view);
            rootLayout = (RelativeLayout) view.findViewById(R.id.ly_item_root);
            headImage = (ImageView) view.findViewById(R.id.img_head);
            rankingText = (TextView) view.findViewById(R.id.tv_ranking);
            nicknameText = (TextView) view.findViewById(R.id.tv_nickname);
            mileageText = (TextView) view.findViewById(R.id.tv_mileage);

            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            // Rows are 7% of the screen height: 1080 pixels gives 75 px.
            int rootLayoutHeight = screenHeight * 7 / 100;
            ViewGroup.LayoutParams params1 = rootLayout.getLayoutParams();
            params1.height = rootLayoutHeight;
            rootLayout.setLayoutParams(params1);

            screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            // The avatar is a square 6% of the screen height: 1080 gives 64.8, truncated to 64.
            int imageWidth = screenHeight * 6 / 100;
            ViewGroup.LayoutParams params2 = headImage.getLayoutParams();
            params2.width = imageWidth;
            params2.height = imageWidth;
            headImage.setLayoutParams(params2);

            itemView.setFocusable(true);
            itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Background resource 0 removes the background, which clears the focus color when
            // focus leaves.
            if(hasFocus)
                rootLayout.setBackgroundResource(R.color.ranking_choose_bg);
            else
                rootLayout.setBackgroundResource(0);
        }
    }
}
