/*
 * Supplies the pages of a pager from ImageViews built once in a constructor and kept in pages.
 * With a VrScene it builds three pages, each loading one of the scene's three view URLs through
 * the activity's loadImage; with only a Context it builds one page showing a default drawable.
 * instantiateItem adds the stored view and returns it as the page key, isViewFromObject compares
 * by identity, and destroyItem removes the view again, so the same views are reused across each
 * add and remove.
 */
package com.quasanor.VRSportTV.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.bean.VrScene;
import com.solrolin.framework.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<View> pages;

    public ViewPagerAdapter(BaseActivity context, VrScene vr) {
        pages = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            ImageView imageView = new ImageView(context);
            // 将imageView的最大高宽设大一点
            imageView.setMaxWidth(5000);
            imageView.setMaxHeight(5000);
            // The maximum width and height only take effect with adjustViewBounds on, which lets
            // the view resize to match the image's aspect ratio.
            imageView.setAdjustViewBounds(true);
            imageView.setLayoutParams(params);
            // Indexes 0, 1 and 2 pick the first, second and third view URL, so the page order
            // follows the scene's view order.
            switch (i) {
                case 0:
                    context.loadImage(vr.getViewOneUrl(), imageView);
                    break;
                case 1:
                    context.loadImage(vr.getViewTwoUrl(), imageView);
                    break;
                case 2:
                    context.loadImage(vr.getViewThreeUrl(), imageView);
                    break;
            }
            pages.add(imageView);
        }
    }

    public ViewPagerAdapter(Context context) {
        pages = new ArrayList<>();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView imageView = new ImageView(context);
        // 将imageView的最大高宽设大一点
        imageView.setMaxWidth(5000);
        imageView.setMaxHeight(5000);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(params);
        imageView.setImageResource(R.drawable.view_pager_default);
        pages.add(imageView);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The returned key is the view itself, which is what lets isViewFromObject match pages by
        // identity.
        container.addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pages.get(position));
    }
}
