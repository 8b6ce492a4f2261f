/*
 * Shows VR scenes as RecyclerView rows, using a download-progress row when an item's getMode is 2
 * and a plain row otherwise. getItemViewType maps the mode to view type 0 or 1, and
 * onCreateViewHolder inflates the holder for that type. onBindViewHolder then casts back to a
 * holder by the same mode rule, so the two mappings must stay in step. Both holder constructors
 * size their margins, highlight width, text and bottom bar from the screenWidth and itemMargin
 * fields that the constructor computes once. Clicks go to the listener given to
 * setItemClickListener, and focus changes toggle each row's highlight image.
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

public class SceneSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list, read by position. A change to the list or to an item's mode needs a notify
     * call, so that the view type is worked out again before the row is bound.
     */
    private List<VrScene> items;
    /**
     * Used only for loadImage, which receives each row's getViewOneUrl and its thumbnail view.
     */
    private BaseActivity activity;
    private int screenWidth;
    private int itemMargin;
    /**
     * Both holders call this on every row click without a null check, so setItemClickListener must
     * be called before the first click.
     */
    private ItemClickListener listener;

    public SceneSelectAdapter(BaseActivity activity, List<VrScene> items) {
        screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // The margin is 1.5% of the screen width, truncated: a 1920-pixel-wide screen gives 28.8,
        // stored as 28.
        itemMargin = (int) (screenWidth * 15 / 1000.0f);
        this.items = items;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // getItemViewType returns 0 only for mode 2, so only those rows get the layout with a
        // progress bar.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.item_offline_download, parent, false);
            holder = new DownloadHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_offline_default, parent, false);
            holder = new DefaultHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VrScene item = items.get(position);
        if (item.getMode() == 2) {//下载中
            // Mode 2 rows were created as DownloadHolder, so this cast holds as long as getMode
            // has not changed since the view type was read.
            DownloadHolder downloadHolder = (DownloadHolder) holder;
            downloadHolder.nameText.setText(item.getName());
            downloadHolder.sizeText.setText(item.formatFileSize());
            downloadHolder.downloadSizeText.setText(item.formatDownloads());
            downloadHolder.progressBar.setProgress(item.getProgress());
            activity.loadImage(item.getViewOneUrl(), downloadHolder.thumbnail);
        } else {
            DefaultHolder defaultHolder = (DefaultHolder) holder;
            defaultHolder.nameText.setText(item.getName());
            defaultHolder.sizeText.setText(item.formatFileSize());
            activity.loadImage(item.getViewOneUrl(), defaultHolder.thumbnail);
            // Mode 0 shows the mask and mode 1 hides it. Any other mode leaves the mask as the
            // recycled view last had it.
            switch (item.getMode()){
                case 0:
                    defaultHolder.maskLayout.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    defaultHolder.maskLayout.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Every mode other than 2 becomes type 1, so modes 0, 1 and any others share
        // DefaultHolder.
        return items.get(position).getMode() == 2 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holder for mode 2 rows. It adds a progress bar and a downloaded-size text to the fields that
     * DefaultHolder has.
     */
    private class DownloadHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private ImageView lightImage;
        private ImageView defaultBg;
        private ProgressBar progressBar;
        private TextView nameText;
        private TextView sizeText;
        private TextView slashText;
        private TextView downloadSizeText;

        private DownloadHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.imageView);
            lightImage = (ImageView) view.findViewById(R.id.img_light);
            defaultBg = (ImageView) view.findViewById(R.id.img_default_bg);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            nameText = (TextView) view.findViewById(R.id.tv_scene_name);
            sizeText = (TextView) view.findViewById(R.id.tv_file_size);
            slashText = (TextView) view.findViewById(R.id.tv_slash);
            downloadSizeText = (TextView) view.findViewById(R.id.tv_download_size);
            //设置边框大小
            RelativeLayout.LayoutParams thumbnailParam = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
            // The same params object is then given to defaultBg, so the background takes the
            // thumbnail's margins.
            thumbnailParam.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
            thumbnail.setLayoutParams(thumbnailParam);
            defaultBg.setLayoutParams(thumbnailParam);
            //设置焦点大小
            ViewGroup.LayoutParams lightParam = lightImage.getLayoutParams();
            // The highlight width is 33/110 of the screen width in integer math: 1920 gives 63360
            // / 110 = 576 pixels.
            lightParam.width = screenWidth * 33 / 110;
            lightImage.setLayoutParams(lightParam);
            //设置文字大小
            int textSize = (int) (screenWidth * 3 / 100.0f);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize / 2);
            sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 2 / 10);
            slashText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 2 / 10);
            downloadSizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 2 / 10);
            //设置底部大小
            RelativeLayout bottomLayout = (RelativeLayout) view.findViewById(R.id.ly_bottom);
            RelativeLayout.LayoutParams bottomParam = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            bottomParam.height = textSize;
            bottomLayout.setLayoutParams(bottomParam);
            //添加点击事件和焦点监听
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition gives the row's current position, which stays correct
                    // after rows above it change. It can be NO_POSITION while a layout update is
                    // pending.
                    listener.onItemClick(v, getAdapterPosition());
                }
            });
            // The row must be focusable to receive the focus changes that show and hide the
            // highlight image.
            view.setFocusable(true);
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        lightImage.setVisibility(View.VISIBLE);
                    } else {
                        lightImage.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Holder for every mode other than 2. It is sized like DownloadHolder but has no progress bar,
     * and it adds the mask layout that onBindViewHolder toggles, plus a reminder text.
     */
    private class DefaultHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private ImageView lightImage;
        private ImageView defaultBg;
        private TextView nameText;
        private TextView sizeText;
        private RelativeLayout maskLayout;
        private TextView remindText;

        private DefaultHolder(View view) {
            super(view);
            maskLayout = (RelativeLayout)view.findViewById(R.id.ly_mask);
            thumbnail = (ImageView) view.findViewById(R.id.imageView);
            lightImage = (ImageView) view.findViewById(R.id.img_light);
            defaultBg = (ImageView) view.findViewById(R.id.img_default_bg);
            nameText = (TextView) view.findViewById(R.id.tv_scene_name);
            sizeText = (TextView) view.findViewById(R.id.tv_file_size);
            remindText = (TextView) view.findViewById(R.id.tv_remind);
            //设置边框大小
            RelativeLayout.LayoutParams thumbnailParam = (RelativeLayout.LayoutParams) thumbnail.getLayoutParams();
            thumbnailParam.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
            thumbnail.setLayoutParams(thumbnailParam);
            defaultBg.setLayoutParams(thumbnailParam);
            //设置焦点大小
            ViewGroup.LayoutParams lightParam = lightImage.getLayoutParams();
            lightParam.width = screenWidth * 33 / 110;
            lightImage.setLayoutParams(lightParam);
            //设置文字大小
            int textSize = (int) (screenWidth * 3 / 100.0f);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize / 2);
            // The size text here uses 4/10 of textSize, twice the ratio in the download row: a
            // textSize of 57 gives 22 pixels.
            sizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * 4 / 10);
            remindText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize / 2);
            //设置底部大小
            RelativeLayout bottomLayout = (RelativeLayout) view.findViewById(R.id.ly_bottom);
            RelativeLayout.LayoutParams bottomParam = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();
            bottomParam.height = textSize;
            bottomLayout.setLayoutParams(bottomParam);
            //添加事件监听
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This calls the same listener as the download row, so callers tell the row
                    // kinds apart only by position.
                    listener.onItemClick(v, getAdapterPosition());
                }
            });
            view.setFocusable(true);
            view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        lightImage.setVisibility(View.VISIBLE);
                    } else {
                        lightImage.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }
}
