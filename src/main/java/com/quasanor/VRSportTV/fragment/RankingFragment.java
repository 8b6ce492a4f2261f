/*
 * Shows the user's ranking list on a D-pad-driven TV screen, with three tabs for today, week and
 * total, and a ranking label that leads to neighbouring screens. onKeyDown moves a logical focus
 * marker, checkView, between the label, the tabs and the list, and then requests focus on the
 * matching view. Changing tab clears the shared rankings list and sends request 43, 44 or 45. The
 * replies arrive in onMessageSuccess or onMessageError, which rebuild the list, set currentPage
 * and clear the loading flag that blocks further tab changes. onGlobalLayout sizes the highlight
 * backgrounds once the text view has been measured.
 */
package com.quasanor.VRSportTV.fragment;

import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.quasanor.VRSportTV.adapter.RankingAdapter;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.bean.ScoreItem;
import com.quasanor.VRSportTV.httpbean.UserInfo;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 排行榜界面
 */
public class RankingFragment extends BaseFragment implements View.OnFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Where the key handler believes focus is. It is kept apart from Android's own focus so that
     * each D-pad key can be interpreted by position, and loadData can restore focus from it.
     */
    private enum CheckView {
        TV_RANKING, IMG_TODAY, IMG_WEEK, IMG_TOTAL, RECYCLER_VIEW
    }

    /**
     * 列表界面显示的排行榜的种类
     */
    private enum CurrentPage {
        /**
         * Set only when a reply for request 43, 44 or 45 succeeds, so it names the data actually
         * on screen rather than the tab that is focused.
         */
        TODAY, WEEK, TOTAL
    }

    /**
     * imgMyBg is sized in onGlobalLayout at half the width of the other highlight backgrounds.
     */
    private ImageView imgToday, imgWeek, imgTotal, imgMyBg;

    private TextView tvReal;

    /**
     * Highlight images sized in onGlobalLayout from tvReal's measured size. Only imgRankingBg has
     * its visibility toggled here, by focus on tvRanking.
     */
    private ImageView imgRealBg, imgFictitiousBg, imgWatchBg, imgRankingBg;

    private RecyclerView recyclerView;

    /**
     * Built over the same rankings instance, so clearing or adding to that list and then calling
     * notifyDataSetChanged is how the display is updated.
     */
    private RankingAdapter adapter;

    /**
     * Kept as a field because the scroll and paging logic query its completely visible positions.
     */
    private LinearLayoutManager layoutManager;

    /**
     * 存储排行榜的对象
     */
    private List<ScoreItem> rankings = new ArrayList<>(20);

    /**
     * 排行榜标签导航栏
     */
    private LinearLayout navigationLayout;

    /**
     * Starts at TV_RANKING in initViews, and is changed only by key handling.
     */
    private CheckView checkView;

    /**
     * Starts at TODAY in initViews to match the first request, which is code 43.
     */
    private CurrentPage currentPage;

    /**
     * 是否正在加载某页的数据
     */
    private boolean loading;

    /**
     * Focus on this label shows imgRankingBg. Left and right from here open other fragments.
     */
    private TextView tvRanking;

    @Override
    protected void initViews() {
        setTitleBarHidden(true);
        checkView = CheckView.TV_RANKING;
        currentPage = CurrentPage.TODAY;
        tvReal = findView(R.id.tv_real);
        tvRanking = findView(R.id.tv_ranking);
        imgToday = findView(R.id.img_today);
        imgWeek = findView(R.id.img_week);
        imgTotal = findView(R.id.img_total);
        imgMyBg = findView(R.id.img_my_bg);

        imgRealBg = findView(R.id.img_real_bg);
        imgFictitiousBg = findView(R.id.img_fictitious_bg);
        imgWatchBg = findView(R.id.img_watch_bg);
        imgRankingBg = findView(R.id.img_ranking_bg);

        navigationLayout = findView(R.id.ly_navigation);
        recyclerView = findView(R.id.recyclerView);
        // tvReal has no size until it is laid out, so the background sizing waits for the first
        // global layout pass.
        tvReal.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Each of these views reports focus changes to onFocusChange, which swaps tab images or
        // shows the label highlight.
        tvRanking.setOnFocusChangeListener(this);
        imgToday.setOnFocusChangeListener(this);
        imgWeek.setOnFocusChangeListener(this);
        imgTotal.setOnFocusChangeListener(this);
        adapter = new RankingAdapter(activity, rankings);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // After each scroll stops, focus moves to a row again, so the D-pad highlight follows the
        // paging.
        recyclerView.addOnScrollListener(new ScrollFocusListener());
        // Focus landing on the RecyclerView itself is forwarded to its first child in
        // onFocusChange.
        recyclerView.setOnFocusChangeListener(this);

        ImageView view = findView(R.id.img_personal);

        // The icon is a square 2.8% of the screen width, using integer division: 1920 px wide
        // gives 1920 * 28 / 1000 = 53 px.
        int width = getResources().getDisplayMetrics().widthPixels * 28 / 1000;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        view.setLayoutParams(layoutParams);
        // Without a network no request is sent, so loading stays false and the list stays empty
        // until a tab change retries.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            loading = true;
            List<Object> objects = new ArrayList<>(1);
            objects.add(((BaseApplication) getApp()).getCurrentUserId());
            // 请求码 43: 今日排行, 44: 本周排行, 45: 总排行
            getRequestSimple(43, objects);
        }
    }

    /**
     * Consumes the back key and all four D-pad directions, even where a direction does nothing in
     * the current position. Other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                activity.startFragment(LoginFragment.class);
                result = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switch (checkView) {
                    case IMG_TODAY:
                        // A key press during a pending request is consumed but ignored, so two
                        // replies never append to the same list. Focus also stays on the current
                        // tab.
                        if (!loading) {
                            rankings.clear();
                            adapter.notifyDataSetChanged();
                            if (NetworkUtil.isNetworkAvailable(activity)) {
                                loading = true;
                                List<Object> objects = new ArrayList<>(1);
                                objects.add(((BaseApplication) getApp()).getCurrentUserId());
                                getRequestSimple(44, objects);
                            }
                            // Focus moves to the next tab even when no request could be sent, so
                            // the tab can show while the list is empty and currentPage still names
                            // the old page.
                            checkView = CheckView.IMG_WEEK;
                            imgWeek.requestFocus();
                        }
                        break;
                    case IMG_WEEK:
                        if (!loading) {
                            rankings.clear();
                            adapter.notifyDataSetChanged();
                            if (NetworkUtil.isNetworkAvailable(activity)) {
                                loading = true;
                                List<Object> objects = new ArrayList<>(1);
                                objects.add(((BaseApplication) getApp()).getCurrentUserId());
                                getRequestSimple(45, objects);
                            }
                            checkView = CheckView.IMG_TOTAL;
                            imgTotal.requestFocus();
                        }
                        break;
                    // Moving down from the last tab sends no request, so the total list stays on
                    // screen while focus returns to the label.
                    case IMG_TOTAL:
                        checkView = CheckView.TV_RANKING;
                        tvRanking.requestFocus();
                        break;
                    case RECYCLER_VIEW:
                        if (!loading) {
                            // Paging works on completely visible rows. One page down starts after
                            // the last full row.
                            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                            int lastItemIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                            int visibleItemCount = lastItemIndex - firstItemIndex + 1;
                            // On the last row the key leaves the list for the label. With an empty
                            // list both values are RecyclerView.NO_POSITION (-1), which equals
                            // size - 1, so focus goes to the label too.
                            if (lastItemIndex == rankings.size() - 1) {
                                checkView = CheckView.TV_RANKING;
                                tvRanking.requestFocus();
                                break;
                            }
                            // Example: with rows 0 to 4 fully visible, the count is 5 and the
                            // target is 9. With only 7 rows the clamp below lowers it to 6.
                            int scrollToIndex = lastItemIndex + visibleItemCount;
                            if (scrollToIndex >= rankings.size()) {
                                scrollToIndex = rankings.size() - 1;
                            }
                            recyclerView.smoothScrollToPosition(scrollToIndex);
                        }
                        break;
                }
                result = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                switch (checkView) {
                    case TV_RANKING:
                        // A fresh today ranking is requested only when the shown data is not
                        // already today's. Such a key is ignored while a request is pending, as on
                        // the tabs, so two replies never fill the list together.
                        if (currentPage != CurrentPage.TODAY && loading) {
                            break;
                        }
                        if (currentPage != CurrentPage.TODAY) {
                            rankings.clear();
                            adapter.notifyDataSetChanged();
                            if (NetworkUtil.isNetworkAvailable(activity)) {
                                loading = true;
                                List<Object> objects = new ArrayList<>(1);
                                objects.add(((BaseApplication) getApp()).getCurrentUserId());
                                getRequestSimple(43, objects);
                            }
                        }
                        checkView = CheckView.IMG_TODAY;
                        imgToday.requestFocus();
                        break;
                    // Moving up between tabs mirrors moving down: clear the list, request the
                    // earlier page, then move focus one tab up.
                    case IMG_WEEK:
                        if (!loading) {
                            rankings.clear();
                            adapter.notifyDataSetChanged();
                            if (NetworkUtil.isNetworkAvailable(activity)) {
                                loading = true;
                                List<Object> objects = new ArrayList<>(1);
                                objects.add(((BaseApplication) getApp()).getCurrentUserId());
                                getRequestSimple(43, objects);
                            }
                            checkView = CheckView.IMG_TODAY;
                            imgToday.requestFocus();
                        }
                        break;
                    case IMG_TOTAL:
                        if (!loading) {
                            rankings.clear();
                            adapter.notifyDataSetChanged();
                            if (NetworkUtil.isNetworkAvailable(activity)) {
                                loading = true;
                                List<Object> objects = new ArrayList<>(1);
                                objects.add(((BaseApplication) getApp()).getCurrentUserId());
                                getRequestSimple(44, objects);
                            }
                            checkView = CheckView.IMG_WEEK;
                            imgWeek.requestFocus();
                        }
                        break;
                    case RECYCLER_VIEW:
                        if (!loading) {
                            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                            int lastItemIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                            int visibleItemCount = lastItemIndex - firstItemIndex + 1;
                            // Example: with rows 10 to 14 fully visible the target is 5. With rows
                            // 3 to 7 it would be -2, which is clamped to 0.
                            int scrollToIndex = firstItemIndex - visibleItemCount;
                            if (scrollToIndex < 0) {
                                scrollToIndex = 0;
                            }
                            recyclerView.smoothScrollToPosition(scrollToIndex);
                        }
                        break;
                }
                result = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switch (checkView) {
                    case TV_RANKING:
                        activity.startFragment(WatchFragment.class);
                        break;
                    case RECYCLER_VIEW:
                        // Returns to the tab for the page that is shown, which is not necessarily
                        // the tab that was last focused.
                        switch (currentPage) {
                            case TODAY:
                                checkView = CheckView.IMG_TODAY;
                                imgToday.requestFocus();
                                break;
                            case WEEK:
                                checkView = CheckView.IMG_WEEK;
                                imgWeek.requestFocus();
                                break;
                            case TOTAL:
                                checkView = CheckView.IMG_TOTAL;
                                imgTotal.requestFocus();
                                break;
                        }
                        break;
                }
                result = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switch (checkView) {
                    case TV_RANKING:
                        activity.startFragment(PersonalFragment.class);
                        break;
                    case IMG_TODAY:
                    case IMG_WEEK:
                    // From any tab, right enters the list without changing the data. onFocusChange
                    // then passes focus to the first row.
                    case IMG_TOTAL:
                        checkView = CheckView.RECYCLER_VIEW;
                        recyclerView.requestFocus();
                        break;
                }
                result = true;
                break;
        }
        return result;
    }

    /**
     * Re-applies focus to whichever view checkView names, so the screen resumes where the key
     * handling last left off.
     */
    @Override
    public void loadData() {
        switch (checkView) {
            case TV_RANKING:
                tvRanking.requestFocus();
                break;
            case IMG_TODAY:
                imgToday.requestFocus();
                break;
            case IMG_WEEK:
                imgWeek.requestFocus();
                break;
            case IMG_TOTAL:
                imgTotal.requestFocus();
                break;
            case RECYCLER_VIEW:
                recyclerView.requestFocus();
                break;
        }
    }

    /**
     * Only the three ranking requests clear loading, which re-enables tab changes after a failed
     * request. The list stays cleared and currentPage is unchanged.
     */
    @Override
    public void onMessageError(Message msg) {
        switch (msg.what) {
            case 43:
            case 44:
            case 45:
                loading = false;
                break;
        }
    }

    /**
     * Appends the reply rows to rankings, which was cleared when the request was sent. The initial
     * request starts from the empty list made at construction.
     */
    @Override
    public void onMessageSuccess(Message msg) {
        BaseResponse result;
        result = (BaseResponse) msg.obj;
        if (result != null) {
            List<UserInfo> userInfos;
            switch (msg.what) {
                case 43:
                    // Each of the three cases builds the same ScoreItem from the logo path
                    // appended to a fixed base address and the nickname. They differ only in which
                    // mileage field becomes the score, and in the page they set.
                    userInfos = (List<UserInfo>) result.getMessage();
                    for (UserInfo userInfo : userInfos) {
                        ScoreItem item = new ScoreItem();
                        item.setHeadUrl("http://www.ranking.example/vrbicycle" + userInfo.getUserLogo());
                        item.setLabel(userInfo.getUserNickName());
                        // The mileage value goes through Float.valueOf, so a value it cannot parse
                        // throws here before loading is cleared.
                        item.setScore(Float.valueOf(userInfo.getUserTodayMileage()));
                        rankings.add(item);
                    }
                    currentPage = CurrentPage.TODAY;
                    break;
                case 44:
                    userInfos = (List<UserInfo>) result.getMessage();
                    for (UserInfo userInfo : userInfos) {
                        ScoreItem item = new ScoreItem();
                        item.setHeadUrl("http://www.ranking.example/vrbicycle" + userInfo.getUserLogo());
                        item.setLabel(userInfo.getUserNickName());
                        item.setScore(Float.valueOf(userInfo.getUserWeekMileage()));
                        rankings.add(item);
                    }
                    currentPage = CurrentPage.WEEK;
                    break;
                case 45:
                    userInfos = (List<UserInfo>) result.getMessage();
                    for (UserInfo userInfo : userInfos) {
                        ScoreItem item = new ScoreItem();
                        item.setHeadUrl("http://www.ranking.example/vrbicycle" + userInfo.getUserLogo());
                        item.setLabel(userInfo.getUserNickName());
                        item.setScore(Float.valueOf(userInfo.getUserTotalMileage()));
                        rankings.add(item);
                    }
                    currentPage = CurrentPage.TOTAL;
                    break;
            }
            // Runs once for the whole batch, after the switch, and also for a reply whose code is
            // not one of the three.
            adapter.notifyDataSetChanged();
        }
        // Cleared even when the response object is null, so a missing body does not block later
        // tab changes.
        loading = false;
        // The rows were rebuilt, so focus is requested again on the list, and onFocusChange hands
        // it to the new first child.
        if (checkView == CheckView.RECYCLER_VIEW) {
            recyclerView.requestFocus();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_ranking;
    }

    @Override
    protected int getBackgroundRes() {
        return R.color.sport_bg;
    }

    /**
     * Dispatches by view id for the five views that were registered in initViews.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.recyclerView:
                // With no rows, getChildAt(0) is null, so focus stays on the RecyclerView itself.
                if (hasFocus && recyclerView.getChildAt(0) != null) {
                    recyclerView.getChildAt(0).requestFocus();
                }
                break;
            case R.id.tv_ranking:
                if (hasFocus) {
                    imgRankingBg.setVisibility(View.VISIBLE);
                } else {
                    imgRankingBg.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.img_today:
                if (hasFocus) {
                    imgToday.setImageResource(R.drawable.ranking_label_today_check);
                } else {
                    imgToday.setImageResource(R.drawable.ranking_label_today_no_check);
                }
                break;
            case R.id.img_week:
                if (hasFocus) {
                    imgWeek.setImageResource(R.drawable.ranking_label_week_check);
                } else {
                    imgWeek.setImageResource(R.drawable.ranking_label_week_no_check);
                }
                break;
            case R.id.img_total:
                if (hasFocus) {
                    imgTotal.setImageResource(R.drawable.ranking_label_total_check);
                } else {
                    imgTotal.setImageResource(R.drawable.ranking_label_total_no_check);
                }
                break;
        }
    }

    /**
     * RecyclerView内容滚动监听。
     * 滚动停止后让第一个可见的子View获取焦点
     */
    private class ScrollFocusListener extends RecyclerView.OnScrollListener {
        /**
         * Called on each scroll state change. Only the transition to idle acts, moving focus to
         * the first completely visible row.
         */
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // This uses the field layoutManager, not the recyclerView parameter, which matches
                // because only one RecyclerView registers this listener.
                layoutManager.findViewByPosition(layoutManager.findFirstCompletelyVisibleItemPosition()).requestFocus();
            }
        }
    }

    /**
     * Runs once: the listener is removed first, so later layout passes do not size the backgrounds
     * again.
     */
    @Override
    public void onGlobalLayout() {
        tvReal.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Backgrounds are tvReal's size scaled to 100/70 of its width and 100/50 of its height.
        // For a 140 x 40 text view the result is 200 x 80, using integer arithmetic.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(tvReal.getWidth() * 100 / 70, tvReal.getHeight() * 100 / 50);
        // Width is halved before scaling: 140 / 2 * 100 / 70 = 100, and the height is the same 80
        // as the others.
        RelativeLayout.LayoutParams myBgLayoutParams = new RelativeLayout.LayoutParams(tvReal.getWidth() / 2 * 100 / 70, tvReal.getHeight() * 100 / 50);
        imgRealBg.setLayoutParams(layoutParams);
        imgFictitiousBg.setLayoutParams(layoutParams);
        imgWatchBg.setLayoutParams(layoutParams);
        imgMyBg.setLayoutParams(myBgLayoutParams);
        imgRankingBg.setLayoutParams(layoutParams);
        // The bottom margin is 81/900 of the screen height less half of tvReal's height. At 1080
        // px that gives 97 - 20 = 77 for a 40 px tall text view.
        int bottom = 81 * getResources().getDisplayMetrics().heightPixels / 900;
        bottom = bottom - tvReal.getHeight() / 2;
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) navigationLayout.getLayoutParams();
        params.bottomMargin = bottom;
        navigationLayout.setLayoutParams(params);
    }
}
