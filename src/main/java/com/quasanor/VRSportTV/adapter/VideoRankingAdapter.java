/*
 * Shows a ranked list of users, one row per UserInfo in the given list, where each row's rank is
 * its position plus one. onCreateViewHolder and onBindViewHolder delegate to
 * createRankingViewHolder and bindItem, which inflate the row and fill its rank marker, name,
 * mileage and avatar. Each holder sizes the avatar from the screen width and highlights its row
 * while the row has focus.
 */
package com.quasanor.VRSportTV.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.httpbean.UserInfo;
import com.solrolin.framework.BaseActivity;

import java.util.List;

public class VideoRankingAdapter extends RecyclerView.Adapter {

    /**
     * The activity supplies loadImage for the avatars and the resources used to read the display
     * width.
     */
    private BaseActivity activity;
    private List<UserInfo> users;

    public VideoRankingAdapter(BaseActivity activity, List<UserInfo> users) {
        this.activity = activity;
        this.users = users;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRankingViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RankingViewHolder) holder, position);
    }

    /**
     * Ranks 1 to 3 show a crown image and hide the number, while later ranks do the reverse and
     * show the rank as text. Each branch sets both visibilities because holders are recycled;
     * otherwise a row reused from rank 2 for rank 7 would keep its crown. INVISIBLE keeps the
     * hidden view's space, so both kinds of row stay aligned.
     */
    public void bindItem(RankingViewHolder holder, int position) {
        UserInfo userInfo = users.get(position);
        int rank = position + 1;
        switch (rank) {
            case 1:
                holder.rankingText.setVisibility(View.INVISIBLE);
                holder.rankingImage.setVisibility(View.VISIBLE);
                holder.rankingImage.setImageResource(R.drawable.ranking_crown1);
                break;
            case 2:
                holder.rankingText.setVisibility(View.INVISIBLE);
                holder.rankingImage.setVisibility(View.VISIBLE);
                holder.rankingImage.setImageResource(R.drawable.ranking_crown2);
                break;
            case 3:
                holder.rankingText.setVisibility(View.INVISIBLE);
                holder.rankingImage.setVisibility(View.VISIBLE);
                holder.rankingImage.setImageResource(R.drawable.ranking_crown3);
                break;
            default:
                holder.rankingImage.setVisibility(View.INVISIBLE);
                holder.rankingText.setVisibility(View.VISIBLE);
                holder.rankingText.setText(String.valueOf(rank));
        }
        holder.userNameText.setText(userInfo.getUserName());
        holder.mileageText.setText(userInfo.getTotalKmStr());
        // The avatar URL is a fixed server prefix followed by the user's logo path, appended as
        // is.
        activity.loadImage("http://www.server.example/vrbicycle" + userInfo.getUserLogo(), holder.headImage);
    }

    public RankingViewHolder createRankingViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_video_ranking, parent, false);
        RankingViewHolder holder = new RankingViewHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        // The stored list is read on each call, so the count follows whatever that list holds at
        // the time.
        return users.size();
    }

    class RankingViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {

        private ImageView rankingImage;
        private ImageView headImage;
        private ImageView headStrokeImage;
        private TextView rankingText;
        private TextView userNameText;
        private TextView mileageText;
        private RankingViewHolder(View itemView) {
            super(itemView);
            rankingImage = (ImageView) itemView.findViewById(R.id.img_ranking);
            headImage = (ImageView) itemView.findViewById(R.id.img_head);
            headStrokeImage = (ImageView) itemView.findViewById(R.id.img_head_stroke);
            rankingText = (TextView) itemView.findViewById(R.id.tv_ranking);
            userNameText = (TextView) itemView.findViewById(R.id.tv_username);
            mileageText = (TextView) itemView.findViewById(R.id.tv_mileage);

            // The avatar is a square 7% of the screen width, for example 134 pixels at 1920. The
            // same LayoutParams object is also set on the stroke image, so both share one size.
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.07);
            ViewGroup.LayoutParams params = headImage.getLayoutParams();
            params.width = width;
            params.height = width;
            headImage.setLayoutParams(params);
            headStrokeImage.setLayoutParams(params);

            // The row must be focusable to receive focus events; onFocusChange uses them to swap
            // the background, and resource 0 clears it.
            itemView.setFocusable(true);
            itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                view.setBackgroundResource(R.drawable.shape_video_ranking_item_select);
            } else {
                view.setBackgroundResource(0);
            }
        }
    }

}
