/*
 * Shows offline VR scenes in a RecyclerView using two row layouts. Scenes whose mode is 2 use
 * item_offline_download, with a progress bar and downloaded size, and all others use
 * item_offline_default. getItemViewType maps mode 2 to view type 0 and any other mode to 1,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder using the
 * same mode test. Holders size their margins, highlight image, text and bottom bar from the screen
 * width computed once in the constructor. Cover images load through the activity's loadImage, and
 * clicks go to the listener set with setOnItemClickListener.
 */
package com.quasanor.VRSportTV.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.bean.VrScene;
import com.solrolin.framework.BaseActivity;

import java.util.List;

public class OfflineSceneAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private int screenWidth;
    private int margin;
    private List<VrScene> scenes;
    private BaseActivity activity;
    private ItemClickListener clickListener;

    public OfflineSceneAdapter(BaseActivity activity, List<VrScene> scenes) {
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // 1.5% of the screen width: 1920 pixels gives 28.8, cast to 28.
        margin = (int) (15 * screenWidth / 1000f);
        this.scenes = scenes;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // View type 0 comes only from getItemViewType's mode-2 case; every other value gets the
        // default layout.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.item_offline_download, parent, false);
            holder = new DownloadViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_offline_default, parent, false);
            holder = new SceneViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below rely on the scene's mode still matching the view type the holder was
        // created for. A scene whose mode changes while its row keeps the old holder would reach
        // the wrong cast.
        if (scenes.get(position).getMode() == 2) {
            DownloadViewHolder holder1 = (DownloadViewHolder) holder;
            holder1.nameText.setText(scenes.get(position).getName());
            holder1.sizeText.setText(scenes.get(position).formatFileSize());
            holder1.downloadSizeText.setText(scenes.get(position).formatDownloads());
            holder1.progressBar.setProgress(scenes.get(position).getProgress());
            activity.loadImage(scenes.get(position).getViewOneUrl(), holder1.coverImage);
        } else {
            SceneViewHolder holder1 = (SceneViewHolder) holder;
            holder1.nameText.setText(scenes.get(position).getName());
            holder1.sizeText.setText(scenes.get(position).formatFileSize());
            activity.loadImage(scenes.get(position).getViewOneUrl(), holder1.coverImage);
        }

    }

    /**
     * Must be set before any row is clicked, since the holders' click handlers call clickListener
     * directly.
     */
    public void setOnItemClickListener(ItemClickListener clickListener){
        this.clickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        return (scenes.get(position).getMode() == 2) ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return scenes.size();
    }

    /**
     * Row for a mode-2 scene: cover, highlight, progress bar, name and total and downloaded sizes.
     */
    private class DownloadViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverImage;
        private ImageView lightImage;
        private ImageView defaultBgImage;
        private ProgressBar progressBar;
        private TextView nameText;
        private TextView sizeText;
        private TextView slashText;
        private TextView downloadSizeText;

        private DownloadViewHolder(View view) {
            super(view);
            coverImage = (ImageView) view.findViewById(R.id.imageView);
            lightImage = (ImageView) view.findViewById(R.id.img_light);
            defaultBgImage = (ImageView) view.findViewById(R.id.img_default_bg);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            nameText = (TextView) view.findViewById(R.id.tv_scene_name);
            sizeText = (TextView) view.findViewById(R.id.tv_file_size);
            slashText = (TextView) view.findViewById(R.id.tv_slash);
            downloadSizeText = (TextView) view.findViewById(R.id.tv_download_size);

            // The cover and the default background get this same params object, so both take the
            // same margins.
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
            params1.setMargins(margin, margin, margin, margin);
            coverImage.setLayoutParams(params1);
            defaultBgImage.setLayoutParams(params1);

            ViewGroup.LayoutParams params2 = lightImage.getLayoutParams();
            // The highlight is 33/110 of the screen width: 1920 pixels gives 576.
            params2.width = screenWidth * 33 / 110;
            lightImage.setLayoutParams(params2);

            // The base size is 3% of the width: 1920 gives 57.6, cast to 57. The name text is then
            // 57/2 = 28 px, the three size texts 57*2/10 = 11 px, and the bottom bar 57 px high.
            int textSize = (int) (screenWidth * 3 / 100f);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize / 2);
            sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 2 / 10);
            slashText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 2 / 10);
            downloadSizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 2 / 10);

            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.ly_bottom);
            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            params3.height = textSize;
            layout.setLayoutParams(params3);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition() can be -1 while the row is being removed; it is passed
                    // on as is.
                    clickListener.onItemClick(view, getAdapterPosition());
                }
            });

            itemView.setFocusable(true);
            // The highlight image is visible only while the row holds focus.
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        lightImage.setVisibility(View.VISIBLE);
                    } else {
                        lightImage.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Row for any scene not in mode 2; it has no progress bar or downloaded-size text.
     */
    private class SceneViewHolder extends RecyclerView.ViewHolder {
        private ImageView coverImage;
        private ImageView lightImage;
        private ImageView defaultBgImage;
        private TextView nameText;
        private TextView sizeText;

        /**
         * Same sizing as the download row except the file-size text: with a base of 57 it is
         * 57*4/10 = 22 px.
         */
        private SceneViewHolder(View view) {
            super(view);
            coverImage = (ImageView) view.findViewById(R.id.imageView);
            lightImage = (ImageView) view.findViewById(R.id.img_light);
            defaultBgImage = (ImageView) view.findViewById(R.id.img_default_bg);
            nameText = (TextView) view.findViewById(R.id.tv_scene_name);
            sizeText = (TextView) view.findViewById(R.id.tv_file_size);

            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
            params1.setMargins(margin, margin, margin, margin);
            coverImage.setLayoutParams(params1);
            defaultBgImage.setLayoutParams(params1);

            ViewGroup.LayoutParams params2 = lightImage.getLayoutParams();
            params2.width = screenWidth * 33 / 110;
            lightImage.setLayoutParams(params2);

            int textSize = (int) (screenWidth * 3 / 100f);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize / 2);
            sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 4 / 10);

            RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.ly_bottom);
            RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) layout.getLayoutParams();
            params3.height = textSize;
            layout.setLayoutParams(params3);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(view, getAdapterPosition());
                }
            });

            itemView.setFocusable(true);
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (b) {
                        lightImage.setVisibility(View.VISIBLE);
                    } else {
                        lightImage.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }
}
