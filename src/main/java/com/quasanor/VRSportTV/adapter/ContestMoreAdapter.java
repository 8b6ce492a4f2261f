/*
 * Fills a fixed grid of 15 slots from a list of BTDevice entries. Slots that have a device show a
 * trimmed device name over an "exist" background, and the rest show a blank name over a "not
 * exist" background. Each holder sizes its background image from the screen height read once in
 * the adapter constructor.
 */
package com.quasanor.VRSportTV.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.bean.BTDevice;

import java.util.List;

public class ContestMoreAdapter extends RecyclerView.Adapter {
    private List<BTDevice> items;
    private int screenHeight;

    public ContestMoreAdapter(Context context, List<BTDevice> items) {
        this.items = items;
        screenHeight = context.getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public ContestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContestViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContestItem((ContestViewHolder) holder, position);
    }

    public void bindContestItem(ContestViewHolder holder, int position) {
        // Positions 0 to items.size()-1 show a device; later positions up to 14 are empty slots.
        if (position < items.size()) {
            String name = items.get(position).getName();
            // Only characters from index 6 on are shown: "ABCDEF12" shows "12". Names of five or
            // fewer characters, and names of exactly six, show nothing.
            if (name.length() > 5) {
                holder.nameText.setText(name.substring(6, name.length()));
            } else {
                // Text is cleared explicitly because recycled holders may still carry an earlier
                // name.
                holder.nameText.setText("");
            }

            holder.bgImage.setImageResource(R.drawable.contest_more_exist);
        } else {
            holder.nameText.setText("");
            holder.bgImage.setImageResource(R.drawable.contest_more_not_exist);
        }
    }

    public ContestViewHolder createContestViewHolder(ViewGroup parent, int viewType) {
        return new ContestViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contest_more, parent, false));
    }

    // Always 15 slots; slots past the list show the empty image
    @Override
    public int getItemCount() {
        return 15;
    }

    class ContestViewHolder extends RecyclerView.ViewHolder {
        private ImageView bgImage;
        private TextView nameText;

        private ContestViewHolder(View view) {
            super(view);
            bgImage = (ImageView) view.findViewById(R.id.img_bg);
            nameText = (TextView) view.findViewById(R.id.tv_bt_name);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bgImage.getLayoutParams();
            // The image height is 16% of the screen height: 1080 pixels gives 172.8, truncated to
            // 172.
            layoutParams.height = (int) (0.16 * screenHeight);
            bgImage.setLayoutParams(layoutParams);
        }
    }
}
