/*
 * Plays a ride video through SportRecorder onto a SurfaceView and shows live speed, distance,
 * calories, heart rate, elapsed time, looping music and two ranking sidebars, all driven by a
 * D-pad. onCreate binds and sizes the views, reads the intent extras, starts the music and sends
 * two request-code-55 ranking queries, tagged 0L for the left list and 1L for the right. Once the
 * surface exists, the recorder posts stats to MessageHandler, which passes the session distance to
 * updateRankings so the user's row climbs the loaded lists. Key presses move focus through the
 * focusState codes, and onDestroy broadcasts a session summary.
 */
package com.quasanor.VRSportTV.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.adapter.VideoRankingAdapter;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.bean.WorkoutStats;
import com.quasanor.VRSportTV.httpbean.UserInfo;
import com.quasanor.VRSportTV.util.FileUtil;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.quasanor.VRSportTV.util.SportRecorder;
import com.quasanor.VRSportTV.util.TimeFormatter;
import com.solrolin.framework.BaseActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the surface callbacks, which start and stop recording, plus one click listener and
 * one focus listener shared by the sidebars, the type buttons and the music button.
 */
public class VideoActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Rows asked for in each ranking request, sent as the fifth parameter, so one successful page
     * adds at most this many rows to a list.
     */
    private final int pageSize = 20;

    /**
     * Values of typeIndex for the left list. Requests map them to the type strings "1", "2" and
     * "3", and the right list always asks for "3".
     */
    private final byte typeDay = 0, typeWeek = 1, typeTotal = 2;

    /**
     * Two of the focusState codes. The others appear as literals: 0 left sidebar, 1 right sidebar,
     * 2 left list, 5 week button, 6 total button and 7 music button, so 3 is the right list and 4
     * the day button.
     */
    private final byte focusRightList = 3, focusTypeDay = 4;

    /**
     * Runnable reposted every second on getHandler() while the surface exists. It counts the
     * elapsed workout time shown in nowTimeText.
     */
    private SportTimer sportTimer;
    /**
     * Built in onCreate, started with the surface in surfaceChanged, stopped in surfaceDestroyed
     * and read for distance, calories, top speed and mode in onDestroy.
     */
    private SportRecorder sportRecorder;
    /**
     * Private preferences named after the package. They supply the weight, height, nickname and
     * head image paths of the local user.
     */
    private SharedPreferences preferences;
    /**
     * The current background track. The music popup replaces it, onStop pauses it, onRestart
     * resumes it and onDestroy releases it.
     */
    private MediaPlayer musicPlayer;
    /**
     * Set in surfaceCreated and handed to sportRecorder in surfaceChanged, which the holder calls
     * after creation.
     */
    private Surface surface;

    private TextView nowSpeedText; //当前速度
    private TextView nowMileageText; //公里数
    private TextView nowTimeText; //运动时间
    private TextView nowConsumeText; //卡路里
    private TextView nowHeartRateText; //心率
    private TextView videoTimeText; //视频时间
    /**
     * Header distance views for the local user on each side. updateRankings rewrites them as the
     * session adds distance.
     */
    private TextView leftMileageText, rightMileageText;
    private TextView leftUsernameText, rightUsernameText;

    /**
     * Video progress in percent. MessageHandler sets it from the frame count and forces it to 100
     * on the end message.
     */
    private ProgressBar progressBar;

    /**
     * The left list shows the ranking type picked with the type buttons, and the right list always
     * shows type "3".
     */
    private RecyclerView leftListView, rightListView;
    private VideoRankingAdapter leftListAdapter, rightListAdapter;
    private LinearLayoutManager leftListLayoutManager, rightListLayoutManager;

    private ImageView musicButton;
    /**
     * Recreated on every showMusicPopup call. The row click handler dismisses whichever popup this
     * field holds when it is clicked.
     */
    private PopupWindow musicPopup;

    /**
     * Focusable edge tabs. Clicking one toggles its panel and closes the other.
     */
    private RelativeLayout sidebarLeft, sidebarRight;
    private ImageView sidebarLeftBg, sidebarRightBg;
    private ImageView sidebarLeftArrow, sidebarRightArrow;

    /**
     * Holds the day, week and total buttons and is visible only while the left panel is open. Each
     * Tag image marks the selected type.
     */
    private RelativeLayout typeChooseLayout;
    private ImageView typeChooseDay, typeChooseDayTag;
    private ImageView typeChooseWeek, typeChooseWeekTag;
    private ImageView typeChooseTotal, typeChooseTotalTag;

    /**
     * Header of each side with the local user's head, name, distance and place. Places 1 to 3 show
     * a crown image, and lower places show the number.
     */
    private RelativeLayout leftUserLayout, rightUserLayout;
    private ImageView leftHead, rightHead;
    private ImageView leftRankingCrown, rightRankingCrown;
    private TextView leftRankingText, rightRankingText;

    /**
     * Also -1 while the user has no row in that list. updateRankings relies on this.
     */
    private int leftRank, rightRank; //排名序号从0开始
    /**
     * Video length in whole seconds: the metadata milliseconds divided by 1000, so 95400 ms gives
     * 95. It is the divisor of the progress percentage.
     */
    private int videoSeconds; //视频总时间
    /**
     * Elapsed workout time counted by SportTimer. onDestroy converts it to milliseconds for the
     * summary.
     */
    private int seconds, minutes, hours; //秒，分，时
    /**
     * Count of non-empty pages appended to each list. The first request asks for page "1", and
     * each paging request asks for this count plus one.
     */
    private int leftPage, rightPage; //左右页数

    /**
     * Wall-clock start taken in onCreate. onDestroy divides the distance by the time since then to
     * get the average speed.
     */
    private long startTime; //开始运动时间

    /**
     * Index 0 to 4 of the playing track in the popup. It starts at 0, which matches the track
     * started in onCreate.
     */
    private byte selectedMusicIndex;
    /**
     * Selected left-list ranking type, one of typeDay, typeWeek and typeTotal. It starts at
     * typeDay, the type of the first left request.
     */
    private byte typeIndex;
    /**
     * The control that holds the custom focus. onKeyDown moves it, and the list listeners read it
     * to decide whether to refocus a row. It starts at 0, which matches sidebarLeft.requestFocus()
     * in onCreate.
     */
    private byte focusState; //当前焦点状态

    /**
     * Frames per second from the intent, 23 when absent. It converts the recorder's frame count
     * into seconds of video.
     */
    private float frameRate; //视频帧率
    /**
     * The user's server total for each list before this session, or 0 when the user had no row.
     * updateRankings adds the session distance to it.
     */
    private double leftDistance, rightDistance;

    /**
     * True while a ranking request for that side is outstanding. It is set before each request and
     * cleared by either response callback. While it is true, paging, the list scroll keys and the
     * type switches are ignored.
     */
    private boolean leftLoading, rightLoading;
    /**
     * Set by the first successful response for a side. updateRankings ignores a side until this is
     * true.
     */
    private boolean leftLoaded, rightLoaded;
    /**
     * Set by scroll-triggered paging. While it is true, each non-empty successful response clears
     * the scroll-pending flag so the focused row is restored. A type switch sets it back to false.
     */
    private boolean leftReloading, rightReloading;
    /**
     * At most one is true, because opening either panel in onClick closes the other.
     */
    private boolean leftSidebarOpen, rightSidebarOpen; //是否显示侧边栏
    /**
     * False asks ChildAttachListener to refocus a row on the next child attach, and that listener
     * sets it back to true. It is cleared whenever updateRankings inserts the user's row or a
     * paging response adds rows.
     */
    private boolean leftScrollPending = true, rightScrollPending = true;

    /**
     * VR scene id from the intent, returned in the stop broadcast.
     */
    private String vrId; //VR场景id

    /**
     * Ranking rows handed to the adapters, ordered by falling distance, so index i is place i + 1.
     */
    private List<UserInfo> leftRanking = new ArrayList<>();
    private List<UserInfo> rightRanking = new ArrayList<>();

    /**
     * Adds a decimal string to a double using BigDecimal arithmetic. Double.toString gives the
     * shortest decimal form of d1, so 1.1 plus "0.2" returns 1.3 rather than the
     * 1.3000000000000003 of plain double addition. str must parse as a decimal number, or the
     * BigDecimal constructor throws NumberFormatException.
     */
    private double addDistance(double d1, String str) {
        BigDecimal b1 = new BigDecimal(Double.toString(d1));
        BigDecimal b2 = new BigDecimal(str);
        return b1.add(b2).doubleValue();
    }

    /**
     * Compares two distances through their Double.toString forms and returns the sign of d1 minus
     * d2. A tie gives 0, which the rank scans treat as passing the other row.
     */
    private int compareDistance(double d1, double d2) {
        BigDecimal b1 = new BigDecimal(Double.toString(d1));
        BigDecimal b2 = new BigDecimal(Double.toString(d2));
        return b1.compareTo(b2);
    }

    /**
     * Runs for every stats message with the session distance in km and moves the local user
     * through each loaded list. For each side it adds the session distance to the prior total and
     * refreshes the header text. When the user overtakes rows, it inserts or moves the user's row
     * and updates the place shown. A side that has had no first response is skipped. Only loaded
     * rows are compared, so the user never rises past rows that are still on later pages.
     */
    private void updateRankings(String mileage) {
        String totalDistance;
        if (leftLoaded) {
            //添加公里数
            double temp = addDistance(leftDistance, mileage);
            // The header text is the total truncated to one decimal from the exact binary value of
            // temp. 2.35 is stored just above 2.35 and shows 2.3, and 1.29 is stored just above
            // 1.29 and shows 1.2.
            totalDistance = new BigDecimal(temp).setScale(1, RoundingMode.DOWN).toString();
            // No row yet: either the loaded list is empty or the user has not overtaken anyone.
            if (leftRank < 0) {
                // An empty loaded list makes the user first outright.
                if (leftRanking.size() == 0) {
                    // The row is built from the local nickname and short head path, because the
                    // server sent no row for this user.
                    UserInfo userInfo = new UserInfo();
                    userInfo.setUserNickName(preferences.getString("nickname", ""));
                    userInfo.setUserLogo(preferences.getString("headUrlShort", ""));
                    userInfo.setTotalKm(temp);
                    leftRanking.add(userInfo);
                    // Asks ChildAttachListener to restore focus once the changed rows attach.
                    leftScrollPending = false;
                    leftListAdapter.notifyDataSetChanged();
                    leftRank = 0;
                    leftMileageText.setText(totalDistance);
                    //设置排名
                    leftRankingText.setVisibility(View.INVISIBLE);
                    leftRankingCrown.setVisibility(View.VISIBLE);
                    leftRankingCrown.setImageResource(R.drawable.ranking_crown1);
                } else {
                    // Scans upward from the last row and keeps the highest index whose distance
                    // temp equals or exceeds, stopping at the first larger one. Rows [10, 5, 3]
                    // with temp 4 give 2, and temp 2 leaves -1.
                    for (int i = leftRanking.size() - 1; i >= 0; i--) {
                        if (compareDistance(temp, leftRanking.get(i).getTotalKm()) >= 0) {
                            leftRank = i;
                        } else {
                            break;
                        }
                    }
                    // Still behind every loaded row, so only the header distance changes and the
                    // rank stays -1.
                    if (leftRank == -1) {
                        if (!leftMileageText.getText().equals(totalDistance)) {
                            leftMileageText.setText(totalDistance);
                        }
                    } else {
                        UserInfo userInfo = new UserInfo();
                        userInfo.setUserNickName(preferences.getString("nickname", ""));
                        userInfo.setUserLogo(preferences.getString("headUrlShort", ""));
                        userInfo.setTotalKm(temp);
                        // Inserting at leftRank shifts the overtaken row and every row below it
                        // down one place. [10, 5, 3] with temp 4 becomes [10, 5, user, 3].
                        leftRanking.add(leftRank, userInfo);
                        leftScrollPending = false;
                        leftListAdapter.notifyDataSetChanged();
                        leftMileageText.setText(totalDistance);
                        //设置排名
                        if (leftRank > 2) {
                            leftRankingCrown.setVisibility(View.INVISIBLE);
                            leftRankingText.setVisibility(View.VISIBLE);
                            leftRankingText.setText(String.valueOf(leftRank + 1));
                        } else {
                            leftRankingText.setVisibility(View.INVISIBLE);
                            leftRankingCrown.setVisibility(View.VISIBLE);
                            switch (leftRank) {
                                case 0:
                                    leftRankingCrown.setImageResource(R.drawable.ranking_crown1);
                                    break;
                                case 1:
                                    leftRankingCrown.setImageResource(R.drawable.ranking_crown2);
                                    break;
                                case 2:
                                    leftRankingCrown.setImageResource(R.drawable.ranking_crown3);
                                    break;
                            }
                        }
                    }
                }
            } else {
                // Already first, so only the distance of row 0 changes. Row 0 and its item are
                // touched only when the truncated text differs from what the header shows.
                if (leftRank == 0) {
                    if (!leftMileageText.getText().equals(totalDistance)) {
                        leftMileageText.setText(totalDistance);
                        leftRanking.get(0).setTotalKm(temp);
                        leftListAdapter.notifyItemChanged(0);
                    }
                } else {
                    //移动排名
                    int newRank = leftRank;
                    for (int i = leftRanking.size() - 1; i >= 0; i--) {
                        if (compareDistance(temp, leftRanking.get(i).getTotalKm()) >= 0) {
                            newRank = i;
                        } else {
                            break;
                        }
                    }
                    // No row was overtaken. The user's row gets the new distance when it is
                    // loaded, and when leftRank lies past the loaded rows only the header changes.
                    if (newRank == leftRank) {
                        if (!leftMileageText.getText().equals(totalDistance)) {
                            leftMileageText.setText(totalDistance);
                            if (leftRank < leftRanking.size()) {
                                leftRanking.get(leftRank).setTotalKm(temp);
                                leftListAdapter.notifyItemChanged(leftRank);
                            }
                        }
                    } else {
                        UserInfo userInfo;
                        // Moving an existing row keeps the list size, so a changed range covers
                        // every shifted row.
                        if (leftRank < leftRanking.size()) {
                            userInfo = leftRanking.get(leftRank);
                            leftRanking.remove(leftRank);
                        } else {
                            // The user's row lies past the rows loaded so far, so one is made for
                            // him as when he has none.
                            userInfo = new UserInfo();
                            userInfo.setUserNickName(preferences.getString("nickname", ""));
                            userInfo.setUserLogo(preferences.getString("headUrlShort", ""));
                        }
                        userInfo.setTotalKm(temp);
                        leftRanking.add(newRank, userInfo);
                        // Notifies rows from the new place down to the old one, capped at the last
                        // row. In the [10, 6, user 5, 3] example the user moves from 2 to 1, and
                        // rows 1 and 2 are redrawn.
                        leftListAdapter.notifyItemRangeChanged(newRank, Math.min(leftRank, leftRanking.size() - 1) - newRank + 1);
                        // Updated only after the notify call, which needs the old place.
                        leftRank = newRank;
                        leftMileageText.setText(totalDistance);
                        //设置排名
                        if (leftRank > 2) {
                            leftRankingCrown.setVisibility(View.INVISIBLE);
                            leftRankingText.setVisibility(View.VISIBLE);
                            leftRankingText.setText(String.valueOf(leftRank + 1));
                        } else {
                            leftRankingText.setVisibility(View.INVISIBLE);
                            leftRankingCrown.setVisibility(View.VISIBLE);
                            switch (leftRank) {
                                case 0:
                                    leftRankingCrown.setImageResource(R.drawable.ranking_crown1);
                                    break;
                                case 1:
                                    leftRankingCrown.setImageResource(R.drawable.ranking_crown2);
                                    break;
                                case 2:
                                    leftRankingCrown.setImageResource(R.drawable.ranking_crown3);
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // Same steps as the left side, applied to the right list, its prior distance and its
        // header.
        if (rightLoaded) {
            //添加公里数
            double temp = addDistance(rightDistance, mileage);
            totalDistance = new BigDecimal(temp).setScale(1, RoundingMode.DOWN).toString();
            if (rightRank < 0) {
                if (rightRanking.size() == 0) {
                    UserInfo userInfo = new UserInfo();
                    userInfo.setUserNickName(preferences.getString("nickname", ""));
                    userInfo.setUserLogo(preferences.getString("headUrlShort", ""));
                    userInfo.setTotalKm(temp);
                    rightRanking.add(userInfo);
                    rightScrollPending = false;
                    rightListAdapter.notifyDataSetChanged();
                    rightRank = 0;
                    rightMileageText.setText(totalDistance);
                    //设置排名
                    rightRankingText.setVisibility(View.INVISIBLE);
                    rightRankingCrown.setVisibility(View.VISIBLE);
                    rightRankingCrown.setImageResource(R.drawable.ranking_crown1);
                } else {
                    for (int i = rightRanking.size() - 1; i >= 0; i--) {
                        if (compareDistance(temp, rightRanking.get(i).getTotalKm()) >= 0) {
                            rightRank = i;
                        } else {
                            break;
                        }
                    }
                    if (rightRank == -1) {
                        if (!rightMileageText.getText().equals(totalDistance)) {
                            rightMileageText.setText(totalDistance);
                        }
                    } else {
                        UserInfo userInfo = new UserInfo();
                        userInfo.setUserNickName(preferences.getString("nickname", ""));
                        userInfo.setUserLogo(preferences.getString("headUrlShort", ""));
                        userInfo.setTotalKm(temp);
                        rightRanking.add(rightRank, userInfo);
                        rightScrollPending = false;
                        rightListAdapter.notifyDataSetChanged();
                        rightMileageText.setText(totalDistance);
                        //设置排名
                        if (rightRank > 2) {
                            rightRankingCrown.setVisibility(View.INVISIBLE);
                            rightRankingText.setVisibility(View.VISIBLE);
                            rightRankingText.setText(String.valueOf(rightRank + 1));
                        } else {
                            rightRankingText.setVisibility(View.INVISIBLE);
                            rightRankingCrown.setVisibility(View.VISIBLE);
                            switch (rightRank) {
                                case 0:
                                    rightRankingCrown.setImageResource(R.drawable.ranking_crown1);
                                    break;
                                case 1:
                                    rightRankingCrown.setImageResource(R.drawable.ranking_crown2);
                                    break;
                                case 2:
                                    rightRankingCrown.setImageResource(R.drawable.ranking_crown3);
                                    break;
                            }
                        }
                    }
                }
            } else {
                if (rightRank == 0) {
                    if (!rightMileageText.getText().equals(totalDistance)) {
                        rightMileageText.setText(totalDistance);
                        rightRanking.get(0).setTotalKm(temp);
                        rightListAdapter.notifyItemChanged(0);
                    }
                } else {
                    //移动排名
                    int newRank = rightRank;
                    for (int i = rightRanking.size() - 1; i >= 0; i--) {
                        if (compareDistance(temp, rightRanking.get(i).getTotalKm()) >= 0) {
                            newRank = i;
                        } else {
                            break;
                        }
                    }
                    if (newRank == rightRank) {
                        if (!rightMileageText.getText().equals(totalDistance)) {
                            rightMileageText.setText(totalDistance);
                            if (rightRank < rightRanking.size()) {
                                rightRanking.get(rightRank).setTotalKm(temp);
                                rightListAdapter.notifyItemChanged(rightRank);
                            }
                        }
                    } else {
                        UserInfo userInfo;
                        if (rightRank < rightRanking.size()) {
                            userInfo = rightRanking.get(rightRank);
                            rightRanking.remove(rightRank);
                        } else {
                            // The user's row lies past the rows loaded so far, so one is made for
                            // him as when he has none.
                            userInfo = new UserInfo();
                            userInfo.setUserNickName(preferences.getString("nickname", ""));
                            userInfo.setUserLogo(preferences.getString("headUrlShort", ""));
                        }
                        userInfo.setTotalKm(temp);
                        rightRanking.add(newRank, userInfo);
                        rightListAdapter.notifyItemRangeChanged(newRank, Math.min(rightRank, rightRanking.size() - 1) - newRank + 1);
                        rightRank = newRank;
                        rightMileageText.setText(totalDistance);
                        //设置排名
                        if (rightRank > 2) {
                            rightRankingCrown.setVisibility(View.INVISIBLE);
                            rightRankingText.setVisibility(View.VISIBLE);
                            rightRankingText.setText(String.valueOf(rightRank + 1));
                        } else {
                            rightRankingText.setVisibility(View.INVISIBLE);
                            rightRankingCrown.setVisibility(View.VISIBLE);
                            switch (rightRank) {
                                case 0:
                                    rightRankingCrown.setImageResource(R.drawable.ranking_crown1);
                                    break;
                                case 1:
                                    rightRankingCrown.setImageResource(R.drawable.ranking_crown2);
                                    break;
                                case 2:
                                    rightRankingCrown.setImageResource(R.drawable.ranking_crown3);
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds and shows a five-track popup above the music button. Rows link up and down in a loop,
     * and the focused row is highlighted. Clicking a row other than the playing one replaces
     * musicPlayer with that track, loops it, closes the popup and stores the index. Clicking the
     * playing track does nothing and leaves the popup open.
     */
    private void showMusicPopup() {
        // Inflating into a throwaway LinearLayout attaches the layout to that parent and returns
        // the parent, so the layout's root attributes have a parent to apply to. contentView is
        // the wrapper.
        View contentView = getLayoutInflater().inflate(R.layout.dialog_five_text, new LinearLayout(this));

        final LinearLayout ly1 = (LinearLayout) contentView.findViewById(R.id.ly_one);
        final LinearLayout ly2 = (LinearLayout) contentView.findViewById(R.id.ly_two);
        final LinearLayout ly3 = (LinearLayout) contentView.findViewById(R.id.ly_three);
        final LinearLayout ly4 = (LinearLayout) contentView.findViewById(R.id.ly_four);
        final LinearLayout ly5 = (LinearLayout) contentView.findViewById(R.id.ly_five);

        final TextView text1 = (TextView) contentView.findViewById(R.id.tv_one);
        final TextView text2 = (TextView) contentView.findViewById(R.id.tv_two);
        final TextView text3 = (TextView) contentView.findViewById(R.id.tv_three);
        final TextView text4 = (TextView) contentView.findViewById(R.id.tv_four);
        final TextView text5 = (TextView) contentView.findViewById(R.id.tv_five);

        // Moving down from the last row wraps to the first, and moving up from the first wraps to
        // the last.
        ly1.setNextFocusDownId(R.id.ly_two);
        ly2.setNextFocusDownId(R.id.ly_three);
        ly3.setNextFocusDownId(R.id.ly_four);
        ly4.setNextFocusDownId(R.id.ly_five);
        ly5.setNextFocusDownId(R.id.ly_one);

        ly1.setNextFocusUpId(R.id.ly_five);
        ly2.setNextFocusUpId(R.id.ly_one);
        ly3.setNextFocusUpId(R.id.ly_two);
        ly4.setNextFocusUpId(R.id.ly_three);
        ly5.setNextFocusUpId(R.id.ly_four);

        // Focused rows get the theme text color and a translucent background. Unfocused rows get
        // the plain text color and no background (resource 0).
        View.OnFocusChangeListener focusChange = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switch (v.getId()) {
                        case R.id.ly_one:
                            text1.setTextColor(android.support.v4.content.ContextCompat.getColor(VideoActivity.this, R.color.theme_color));
                            ly1.setBackgroundResource(R.color.theme_transparent_color);
                            break;
                        case R.id.ly_two:
                            text2.setTextColor(android.support.v4.content.ContextCompat.getColor(VideoActivity.this, R.color.theme_color));
                            ly2.setBackgroundResource(R.color.theme_transparent_color);
                            break;
                        case R.id.ly_three:
                            text3.setTextColor(android.support.v4.content.ContextCompat.getColor(VideoActivity.this, R.color.theme_color));
                            ly3.setBackgroundResource(R.color.theme_transparent_color);
                            break;
                        case R.id.ly_four:
                            text4.setTextColor(android.support.v4.content.ContextCompat.getColor(VideoActivity.this, R.color.theme_color));
                            ly4.setBackgroundResource(R.color.theme_transparent_color);
                            break;
                        case R.id.ly_five:
                            text5.setTextColor(android.support.v4.content.ContextCompat.getColor(VideoActivity.this, R.color.theme_color));
                            ly5.setBackgroundResource(R.color.theme_transparent_color);
                            break;
                    }
                } else {
                    switch (v.getId()) {
                        case R.id.ly_one:
                            text1.setTextColor(android.support.v4.content.ContextCompat.getColor(VideoActivity.this, R.color.feedback_text));
                            ly1.setBackgroundResource(0);
                            break;
                        case R.id.ly_two:
                            text2.setTextColor(android.support.v4.content.ContextCompat.getColor(VideoActivity.this, R.color.feedback_text));
                            ly2.setBackgroundResource(0);
                            break;
                        case R.id.ly_three:
                            text3.setTextColor(android.support.v4.content.ContextCompat.getColor(VideoActivity.this, R.color.feedback_text));
                            ly3.setBackgroundResource(0);
                            break;
                        case R.id.ly_four:
                            text4.setTextColor(android.support.v4.content.ContextCompat.getColor(VideoActivity.this, R.color.feedback_text));
                            ly4.setBackgroundResource(0);
                            break;
                        case R.id.ly_five:
                            text5.setTextColor(android.support.v4.content.ContextCompat.getColor(VideoActivity.this, R.color.feedback_text));
                            ly5.setBackgroundResource(0);
                            break;
                    }
                }
            }
        };

        ly1.setOnFocusChangeListener(focusChange);
        ly2.setOnFocusChangeListener(focusChange);
        ly3.setOnFocusChangeListener(focusChange);
        ly4.setOnFocusChangeListener(focusChange);
        ly5.setOnFocusChangeListener(focusChange);

        // Each case stops and releases the old player before it creates, starts and loops the new
        // one, so only one player is kept at a time.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ly_one:
                        if (selectedMusicIndex != 0) {
                            // Release has to follow stop and come before the reassignment, because
                            // nothing can reach the old player afterwards.
                            musicPlayer.stop();
                            musicPlayer.release();
                            // MediaPlayer.create returns a prepared player, so start can follow at
                            // once.
                            musicPlayer = MediaPlayer.create(VideoActivity.this, R.raw.amame);
                            musicPlayer.start();
                            musicPlayer.setLooping(true);
                            // musicPopup is read at click time, so it is the popup built at the
                            // end of this call.
                            musicPopup.dismiss();
                            selectedMusicIndex = 0;
                        }
                        break;
                    case R.id.ly_two:
                        if (selectedMusicIndex != 1) {
                            musicPlayer.stop();
                            musicPlayer.release();
                            musicPlayer = MediaPlayer.create(VideoActivity.this, R.raw.back_2_love);
                            musicPlayer.start();
                            musicPlayer.setLooping(true);
                            musicPopup.dismiss();
                            selectedMusicIndex = 1;
                        }
                        break;
                    case R.id.ly_three:
                        if (selectedMusicIndex != 2) {
                            musicPlayer.stop();
                            musicPlayer.release();
                            musicPlayer = MediaPlayer.create(VideoActivity.this, R.raw.bounce_to_the_beat);
                            musicPlayer.start();
                            musicPlayer.setLooping(true);
                            musicPopup.dismiss();
                            selectedMusicIndex = 2;
                        }
                        break;
                    case R.id.ly_four:
                        if (selectedMusicIndex != 3) {
                            musicPlayer.stop();
                            musicPlayer.release();
                            musicPlayer = MediaPlayer.create(VideoActivity.this, R.raw.break_me_with_you);
                            musicPlayer.start();
                            musicPlayer.setLooping(true);
                            musicPopup.dismiss();
                            selectedMusicIndex = 3;
                        }
                        break;
                    case R.id.ly_five:
                        if (selectedMusicIndex != 4) {
                            musicPlayer.stop();
                            musicPlayer.release();
                            musicPlayer = MediaPlayer.create(VideoActivity.this, R.raw.ekho);
                            musicPlayer.start();
                            musicPlayer.setLooping(true);
                            musicPopup.dismiss();
                            selectedMusicIndex = 4;
                        }
                        break;
                }
            }
        };

        ly1.setOnClickListener(click);
        ly2.setOnClickListener(click);
        ly3.setOnClickListener(click);
        ly4.setOnClickListener(click);
        ly5.setOnClickListener(click);

        // Focus starts on the row of the playing track.
        switch (selectedMusicIndex) {
            case 0:
                ly1.requestFocus();
                break;
            case 1:
                ly2.requestFocus();
                break;
            case 2:
                ly3.requestFocus();
                break;
            case 3:
                ly4.requestFocus();
                break;
            case 4:
                ly5.requestFocus();
                break;
        }

        //弹出菜单所占窗口比例
        int width = getResources().getDisplayMetrics().widthPixels * 16 / 100;
        int height = (int) (getResources().getDisplayMetrics().heightPixels / 10.0F);

        // The true argument makes the popup focusable, so the D-pad drives its rows while it is
        // open.
        musicPopup = new PopupWindow(contentView, width, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        musicPopup.setBackgroundDrawable(android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.shape_stroke_check));
        // Anchored to the bottom-end corner of the window that holds musicButton and lifted by
        // height.
        musicPopup.showAtLocation(musicButton, Gravity.END | Gravity.BOTTOM, 0, height);
    }

    /**
     * Handles ranking responses (request code 55). A timestamp of 0 is taken as the left list,
     * because left requests pass 0L to getRequest and right requests pass 1L. A non-empty page is
     * appended and advances the page count. The first response after a load or type switch also
     * fills the header and sets the prior distance and rank that updateRankings builds on. Both
     * branches clear the side's loading flag.
     */
    @Override
    public void onMessageSuccess(Message msg) {
        switch (msg.what) {
            case 55:
                BaseResponse response1 = (BaseResponse) msg.obj;
                if (response1.getTimestamp() == 0L) {
                    // A null or empty page leaves the page count unchanged, so the next paging
                    // request asks for the same page again.
                    if (response1.getMessage() != null && ((List<UserInfo>) response1.getMessage()).size() > 0) {
                        leftRanking.addAll((Collection<? extends UserInfo>) response1.getMessage());
                        // Only a scroll-triggered load asks for focus to be restored on the rows
                        // it adds.
                        if (leftReloading) {
                            leftScrollPending = false;
                        }
                        leftListAdapter.notifyDataSetChanged();
                        leftPage++;
                    }

                    // The header is filled once per load. Later pages leave it and the prior
                    // distance alone, so session progress is not reset.
                    if (!leftLoaded) {
                        leftLoaded = true;
                        // getUser holds the local user's own standing in this list.
                        UserInfo u = response1.getUser();
                        // A null logo means the user has no ranking row for this type. The header
                        // then falls back to local preferences, shows rank "0" and distance 0, and
                        // sets rank -1 so that updateRankings inserts a row once the user passes
                        // someone.
                        if (u.getUserLogo() == null) {
                            loadImage(preferences.getString("headUrl", ""), leftHead);
                            leftUsernameText.setText(preferences.getString("nickname", ""));
                            leftMileageText.setText("0.0km");
                            leftRankingCrown.setVisibility(View.INVISIBLE);
                            leftRankingText.setVisibility(View.VISIBLE);
                            leftRankingText.setText("0");

                            leftDistance = 0.0D;
                            leftRank = -1;
                        } else {
                            // The logo path is appended to the fixed site prefix to form the head
                            // image URL.
                            loadImage("http://www.vrsport.example/vrbicycle" + u.getUserLogo(), leftHead);
                            leftUsernameText.setText(u.getUserName());
                            leftMileageText.setText(u.getTotalKmStr());
                            // getRowNum is 1-based. Places above 3 are written out, and places 1
                            // to 3 get crowns.
                            if (u.getRowNum() > 3) {
                                leftRankingCrown.setVisibility(View.INVISIBLE);
                                leftRankingText.setVisibility(View.VISIBLE);
                                leftRankingText.setText(String.valueOf(u.getRowNum()));
                            } else {
                                leftRankingText.setVisibility(View.INVISIBLE);
                                leftRankingCrown.setVisibility(View.VISIBLE);
                                switch (u.getRowNum()) {
                                    case 1:
                                        leftRankingCrown.setImageResource(R.drawable.ranking_crown1);
                                        break;
                                    case 2:
                                        leftRankingCrown.setImageResource(R.drawable.ranking_crown2);
                                        break;
                                    case 3:
                                        leftRankingCrown.setImageResource(R.drawable.ranking_crown3);
                                        break;
                                }
                            }

                            leftDistance = u.getTotalKm();
                            // Converts the 1-based server place to the 0-based list index. Place
                            // 36 gives 35, which lies past the 20 rows of a first page.
                            leftRank = u.getRowNum() - 1;
                        }
                    }
                    // Cleared after the list and header change, so the key handlers and paging see
                    // the new state.
                    leftLoading = false;
                } else {
                    //获取返回对象中的排名列表
                    if (response1.getMessage() != null && ((List<UserInfo>) response1.getMessage()).size() > 0) {
                        rightRanking.addAll((Collection<? extends UserInfo>) response1.getMessage());
                        if (rightReloading) {
                            rightScrollPending = false;
                        }
                        rightListAdapter.notifyDataSetChanged();
                        rightPage++;
                    }

                    if (!rightLoaded) {
                        rightLoaded = true;
                        UserInfo u = response1.getUser();
                        if (u.getUserLogo() == null) {
                            loadImage(preferences.getString("headUrl", ""), rightHead);
                            rightUsernameText.setText(preferences.getString("nickname", ""));
                            rightMileageText.setText("0.0km");
                            rightRankingCrown.setVisibility(View.INVISIBLE);
                            rightRankingText.setVisibility(View.VISIBLE);
                            rightRankingText.setText("0");

                            rightDistance = 0.0D;
                            rightRank = -1;
                        } else {
                            loadImage("http://www.vrsport.example/vrbicycle" + u.getUserLogo(), rightHead);
                            rightUsernameText.setText(u.getUserName());
                            rightMileageText.setText(u.getTotalKmStr());
                            if (u.getRowNum() > 3) {
                                rightRankingCrown.setVisibility(View.INVISIBLE);
                                rightRankingText.setVisibility(View.VISIBLE);
                                rightRankingText.setText(String.valueOf(u.getRowNum()));
                            } else {
                                rightRankingText.setVisibility(View.INVISIBLE);
                                rightRankingCrown.setVisibility(View.VISIBLE);
                                switch (u.getRowNum()) {
                                    case 1:
                                        rightRankingCrown.setImageResource(R.drawable.ranking_crown1);
                                        break;
                                    case 2:
                                        rightRankingCrown.setImageResource(R.drawable.ranking_crown2);
                                        break;
                                    case 3:
                                        rightRankingCrown.setImageResource(R.drawable.ranking_crown3);
                                        break;
                                }
                            }

                            rightDistance = u.getTotalKm();
                            rightRank = u.getRowNum() - 1;
                        }
                    }
                    rightLoading = false;
                }
                break;
        }
    }

    /**
     * A failed ranking request only clears the side's loading flag. The page count, loaded flag
     * and rows stay as they were, so a later scroll can ask for the same page again, and
     * updateRankings keeps skipping a side that never loaded.
     */
    @Override
    public void onMessageError(Message msg) {
        switch (msg.what) {
            case 55:
                BaseResponse response = (BaseResponse) msg.obj;
                if (response.getTimestamp() == 0L) {
                    leftLoading = false;
                } else {
                    rightLoading = false;
                }
                break;
        }
    }

    /**
     * Binds and sizes the views, reads the workout parameters, starts the music and sends the
     * first two ranking requests. The recorder itself starts later, in surfaceChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //保持屏幕处于常亮状态
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_video);

        nowSpeedText = (TextView) findViewById(R.id.tv_now_speed);
        nowMileageText = (TextView) findViewById(R.id.tv_now_mileage);
        nowTimeText = (TextView) findViewById(R.id.tv_now_time);
        nowConsumeText = (TextView) findViewById(R.id.tv_now_consume);
        nowHeartRateText = (TextView) findViewById(R.id.tv_now_heart_rate);
        videoTimeText = (TextView) findViewById(R.id.tv_video_time);

        musicButton = (ImageView) findViewById(R.id.img_music);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        //侧边栏布局
        sidebarLeft = (RelativeLayout) findViewById(R.id.ly_sidebar_left);
        sidebarRight = (RelativeLayout) findViewById(R.id.ly_sidebar_right);
        sidebarLeftBg = (ImageView) findViewById(R.id.img_sidebar_left_bg);
        sidebarRightBg = (ImageView) findViewById(R.id.img_sidebar_right_bg);
        sidebarLeftArrow = (ImageView) findViewById(R.id.img_sidebar_left_arrow);
        sidebarRightArrow = (ImageView) findViewById(R.id.img_sidebar_right_arrow);

        //类型选择
        typeChooseLayout = (RelativeLayout) findViewById(R.id.ly_type_choose);
        typeChooseDay = (ImageView) findViewById(R.id.img_type_choose_day);
        typeChooseDayTag = (ImageView) findViewById(R.id.img_type_choose_day_tag);
        typeChooseWeek = (ImageView) findViewById(R.id.img_type_choose_week);
        typeChooseWeekTag = (ImageView) findViewById(R.id.img_type_choose_week_tag);
        typeChooseTotal = (ImageView) findViewById(R.id.img_type_choose_total);
        typeChooseTotalTag = (ImageView) findViewById(R.id.img_type_choose_total_tag);

        //左用户信息
        leftUserLayout = (RelativeLayout) findViewById(R.id.ly_left_user_data);
        leftHead = (ImageView) findViewById(R.id.img_left_head);
        leftRankingCrown = (ImageView) findViewById(R.id.img_left_ranking);
        leftRankingText = (TextView) findViewById(R.id.tv_left_ranking);
        leftMileageText = (TextView) findViewById(R.id.tv_left_mileage);
        leftUsernameText = (TextView) findViewById(R.id.tv_left_username);

        //右用户信息
        rightUserLayout = (RelativeLayout) findViewById(R.id.ly_right_user_data);
        rightHead = (ImageView) findViewById(R.id.img_right_head);
        rightRankingCrown = (ImageView) findViewById(R.id.img_right_ranking);
        rightRankingText = (TextView) findViewById(R.id.tv_right_ranking);
        rightMileageText = (TextView) findViewById(R.id.tv_right_mileage);
        rightUsernameText = (TextView) findViewById(R.id.tv_right_username);

        // Matches the initial focusState of 0.
        sidebarLeft.requestFocus();

        //设置点击事件
        musicButton.setOnClickListener(this);
        sidebarLeft.setOnClickListener(this);
        sidebarRight.setOnClickListener(this);

        //设置焦点事件
        musicButton.setOnFocusChangeListener(this);
        sidebarLeft.setOnFocusChangeListener(this);
        sidebarRight.setOnFocusChangeListener(this);
        typeChooseDay.setOnFocusChangeListener(this);
        typeChooseWeek.setOnFocusChangeListener(this);
        typeChooseTotal.setOnFocusChangeListener(this);

        leftListLayoutManager = new LinearLayoutManager(this);
        rightListLayoutManager = new LinearLayoutManager(this);

        leftListAdapter = new VideoRankingAdapter(this, leftRanking);
        rightListAdapter = new VideoRankingAdapter(this, rightRanking);

        leftListView = (RecyclerView) findViewById(R.id.recycler_view_left);
        rightListView = (RecyclerView) findViewById(R.id.recycler_view_right);

        leftListView.setHasFixedSize(true);
        rightListView.setHasFixedSize(true);

        // Each list gets its own paging listener and focus-restore listener, told apart by the
        // side flag.
        leftListView.addOnScrollListener(new RankingScrollListener(true));
        rightListView.addOnScrollListener(new RankingScrollListener(false));

        leftListView.addOnChildAttachStateChangeListener(new ChildAttachListener(true));
        rightListView.addOnChildAttachStateChangeListener(new ChildAttachListener(false));

        leftListView.setLayoutManager(leftListLayoutManager);
        rightListView.setLayoutManager(rightListLayoutManager);

        leftListView.setAdapter(leftListAdapter);
        rightListView.setAdapter(rightListAdapter);

        //根据分辨率设置头像大小
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.07);

        ImageView leftHeadStroke = (ImageView) findViewById(R.id.img_left_head_stroke);
        ImageView rightHeadStroke = (ImageView) findViewById(R.id.img_right_head_stroke);

        // One LayoutParams object is set on all four head views, so they share the same width and
        // height.
        ViewGroup.LayoutParams params = leftHead.getLayoutParams();

        params.width = width;
        params.height = width;

        leftHead.setLayoutParams(params);
        rightHead.setLayoutParams(params);
        leftHeadStroke.setLayoutParams(params);
        rightHeadStroke.setLayoutParams(params);

        //根据分辨率设置侧边栏大小
        int heightPixels = getResources().getDisplayMetrics().heightPixels;
        // The sidebar width keeps a ratio of 114 px to 1080 px of screen height, so a height of
        // 720 gives 76 px.
        int sidebarWidth = (int) (heightPixels * 114 / 1080.0F);

        ViewGroup.LayoutParams leftParams = sidebarLeft.getLayoutParams();
        leftParams.width = sidebarWidth;
        leftParams.height = heightPixels;
        sidebarLeft.setLayoutParams(leftParams);

        ViewGroup.LayoutParams rightParams = sidebarRight.getLayoutParams();
        rightParams.width = sidebarWidth;
        rightParams.height = heightPixels;
        sidebarRight.setLayoutParams(rightParams);

        // The type buttons are 9% of the height, so a height of 1080 gives 97 px.
        int typeSize = (int) (heightPixels * 0.09);

        RelativeLayout layout1 = (RelativeLayout) findViewById(R.id.ly_type_choose_day);
        ViewGroup.LayoutParams params1 = layout1.getLayoutParams();
        params1.width = typeSize;
        params1.height = typeSize;
        layout1.setLayoutParams(params1);

        RelativeLayout layout2 = (RelativeLayout) findViewById(R.id.ly_type_choose_week);
        ViewGroup.LayoutParams params2 = layout2.getLayoutParams();
        params2.width = typeSize;
        params2.height = typeSize;
        layout2.setLayoutParams(params2);

        RelativeLayout layout3 = (RelativeLayout) findViewById(R.id.ly_type_choose_total);
        ViewGroup.LayoutParams params3 = layout3.getLayoutParams();
        params3.width = typeSize;
        params3.height = typeSize;
        layout3.setLayoutParams(params3);

        //获取本地存储
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        sportTimer = new SportTimer();
        // Start time for the average speed in onDestroy.
        startTime = System.currentTimeMillis();

        //获取传递过来的参数
        vrId = getIntent().getExtras().getString("vrId");
        frameRate = getIntent().getExtras().getFloat("frameRate", 23.0F);
        String fileName = getIntent().getExtras().getString("filename", "");
        float value = getIntent().getExtras().getFloat("playRate", 0.0F);

        // Body weight and height default to 50 and 170 when the user never stored them.
        int weight = preferences.getInt("weight", 50);
        int height = preferences.getInt("height", 170);

        sportRecorder = new SportRecorder(weight, height, frameRate, value, fileName, this);

        TextView timeCountText = (TextView) findViewById(R.id.tv_time_count);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The video is read from the twoScene folder under the external directory, using fileName
        // without its last four characters, so fileName must be at least four characters long.
        retriever.setDataSource(FileUtil.getExternalDir(this) + "twoScene/" + fileName.substring(0, fileName.length() - 4));
        //获取视频时长
        videoSeconds = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Shows the total length next to the running video time, which starts at zero.
        timeCountText.setText(TimeFormatter.formatDuration(videoSeconds));
        videoTimeText.setText(TimeFormatter.formatDuration(0));

        // Starts track 0, which matches the initial selectedMusicIndex.
        musicPlayer = MediaPlayer.create(this, R.raw.amame);
        musicPlayer.start();
        musicPlayer.setLooping(true);

        ((SurfaceView) findViewById(R.id.surface_view)).getHolder().addCallback(this);

        //加载排名列表
        if (NetworkUtil.isNetworkAvailable(this)) {
            // Both lists start at page 0 and are marked as loading before the requests go out, so
            // paging and the scroll keys wait for the first pages.
            leftPage = 0;
            rightPage = 0;
            leftLoading = true;
            rightLoading = true;

            // Request parameters in order: user id, today's date as yyyy-MM-dd, "1", the page
            // number at index 3, the page size, and the ranking type at index 5.
            List<Object> param = new ArrayList<>(6);
            param.add(((BaseApplication) getApplication()).getCurrentUserId());
            param.add(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(System.currentTimeMillis())));
            param.add("1");
            param.add("1");
            param.add(pageSize);
            param.add("1");

            // Left list: type "1", tagged 0L.
            getRequest(55, 0L, param);

            // Only the type changes for the right list, which always shows type "3".
            param.set(5, "3");

            getRequest(55, 1L, param);
        } else {
            // Without a network neither side loads, so updateRankings never touches either list.
            showToast("无可用网络连接！");
        }
    }

    /**
     * Builds and broadcasts the StopSport summary, then stops and releases the music.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("VideoActivity", "The onDestroy() is doing");

        String distance, speed, consume, maxSpeed;
        long endTime = System.currentTimeMillis();

        // Distance is the recorder's value divided by 1000, rounded half-up to one decimal, so
        // 12345 gives 12.3.
        distance = new BigDecimal(sportRecorder.getDistance() / 1000.0F).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
        // Average speed is distance × 3600 divided by the wall-clock milliseconds since onCreate,
        // so 6000 over 1,800,000 ms gives 12.0.
        speed = new BigDecimal(sportRecorder.getDistance() * 3600.0F / (endTime - startTime)).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
        // Calories and top speed are taken from the recorder and rounded half-up to one decimal.
        consume = new BigDecimal(sportRecorder.getCalories()).setScale(1, BigDecimal.ROUND_HALF_UP).toString();
        maxSpeed = new BigDecimal(sportRecorder.getMaxSpeed()).setScale(1, BigDecimal.ROUND_HALF_UP).toString();

        Intent intent = new Intent("com.quasanor.VRSportTV.action.StopSport");
        Bundle bundle = new Bundle();

        bundle.putString("type", "real");
        bundle.putString("vrId", vrId);
        // Time comes from SportTimer's count, not the wall clock, and is sent in milliseconds, so
        // 1 h 2 min 3 s gives 3723000.
        bundle.putString("time", String.valueOf((hours * 3600 + minutes * 60 + seconds) * 1000L)); //毫秒
        bundle.putString("mileage", distance);
        bundle.putString("aveSpeed", speed);
        bundle.putString("consume", consume);
        bundle.putString("maxSpeed", maxSpeed);
        bundle.putString("sportType", sportRecorder.getSportMode());

        intent.putExtras(bundle);
        // The summary goes out as a broadcast with every value as a string.
        sendBroadcast(intent);

        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
        }
    }

    /**
     * Pauses the music while the activity is hidden, and onRestart resumes it. The recorder
     * follows the surface callbacks instead.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (musicPlayer != null) {
            musicPlayer.pause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (musicPlayer != null) {
            musicPlayer.start();
        }
    }

    /**
     * Keeps the surface for surfaceChanged, which the holder calls after creation.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("VideoActivity", "Surface view has created");
        surface = holder.getSurface();
    }

    /**
     * Starts the recorder with a new MessageHandler and posts the first timer run. The handler is
     * built here on the UI thread, so the recorder's messages update the views on that thread.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("VideoActivity", "Surface view has changed");
        MessageHandler handler = new MessageHandler(this);
        sportRecorder.start(surface, handler);
        getHandler().post(sportTimer);
    }

    /**
     * Stops recording and removes the pending timer run, so the elapsed time freezes while no
     * surface exists.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("VideoActivity", "Surface view has destroy");
        sportRecorder.stop();
        getHandler().removeCallbacks(sportTimer);
    }

    @Override
    public int getContainerId() {
        return 0;
    }

    /**
     * Swaps each registered control's image between its selected and unselected drawable.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.ly_sidebar_left:
                if (hasFocus) {
                    sidebarLeftBg.setImageResource(R.drawable.video_sidebar_left_select);
                } else {
                    sidebarLeftBg.setImageResource(R.drawable.video_sidebar_left_no_select);
                }
                break;
            case R.id.ly_sidebar_right:
                if (hasFocus) {
                    sidebarRightBg.setImageResource(R.drawable.video_sidebar_right_select);
                } else {
                    sidebarRightBg.setImageResource(R.drawable.video_sidebar_right_no_select);
                }
                break;
            case R.id.img_type_choose_day:
                if (hasFocus) {
                    typeChooseDay.setImageResource(R.drawable.video_type_choose_select);
                } else {
                    typeChooseDay.setImageResource(R.drawable.video_type_choose_no_select);
                }
                break;
            case R.id.img_type_choose_week:
                if (hasFocus) {
                    typeChooseWeek.setImageResource(R.drawable.video_type_choose_select);
                } else {
                    typeChooseWeek.setImageResource(R.drawable.video_type_choose_no_select);
                }
                break;
            case R.id.img_type_choose_total:
                if (hasFocus) {
                    typeChooseTotal.setImageResource(R.drawable.video_type_choose_select);
                } else {
                    typeChooseTotal.setImageResource(R.drawable.video_type_choose_no_select);
                }
                break;
            case R.id.img_music:
                if (hasFocus) {
                    musicButton.setImageResource(R.drawable.tag_music_check);
                } else {
                    musicButton.setImageResource(R.drawable.tag_music_no_check);
                }
                break;
        }
    }

    /**
     * Moves focus by focusState codes: each case requests focus on a target view and stores its
     * code. Up and down page a focused list or switch the left ranking type. Left and right wrap
     * between the two sidebars and step into an open list or the type buttons. Back and the four
     * directions return true, and other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the activity, and onDestroy then sends the summary.
                finish();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up pages a list, moves the type selection upward, or leaves the music button for
                // the right sidebar. It does nothing on the sidebars or the day button.
                switch (focusState) {
                    case 2:
                        if (!leftLoading) {
                            // Page up. shift is the distance from first to findLastCompletelyVisibleItemPosition(). The target moves
                            // up by shift when index equals first, otherwise by shift + 1, and is
                            // clamped at 0. Example: first 10, findLastCompletelyVisibleItemPosition() 16 gives 4 or 3. Nothing
                            // happens when first is already 0.
                            int index = leftListLayoutManager.findFirstVisibleItemPosition();
                            int first = leftListLayoutManager.findFirstCompletelyVisibleItemPosition();
                            int shift = leftListLayoutManager.findLastCompletelyVisibleItemPosition() - first;
                            if (first > 0) {
                                if (index == first) {
                                    first = first - shift;
                                } else {
                                    first = first - shift - 1;
                                }
                                if (first < 0) {
                                    first = 0;
                                }
                                leftListView.smoothScrollToPosition(first);
                            }
                        }
                        break;
                    // Same page-up for the right list.
                    case focusRightList:
                        if (!rightLoading) {
                            int index = rightListLayoutManager.findFirstVisibleItemPosition();
                            int first = rightListLayoutManager.findFirstCompletelyVisibleItemPosition();
                            int shift = rightListLayoutManager.findLastCompletelyVisibleItemPosition() - first;
                            if (first > 0) {
                                if (index == first) {
                                    first = first - shift;
                                } else {
                                    first = first - shift - 1;
                                }
                                if (first < 0) {
                                    first = 0;
                                }
                                rightListView.smoothScrollToPosition(first);
                            }
                        }
                        break;
                    // Switching the left list type empties it right away. leftLoaded is reset so
                    // the next response re-reads the user header. leftReloading is reset so that
                    // response does not trigger the focus restore. Without a network the list
                    // stays empty and unloaded, and updateRankings skips the left side.
                    case 5:
                        if (!leftLoading) {
                            focusState = focusTypeDay;
                            typeIndex = typeDay;
                            typeChooseWeekTag.setVisibility(View.INVISIBLE);
                            typeChooseDayTag.setVisibility(View.VISIBLE);
                            typeChooseDay.requestFocus();

                            //刷新排名
                            leftRanking.clear();
                            leftListAdapter.notifyDataSetChanged();

                            //加载日排名
                            if (NetworkUtil.isNetworkAvailable(this)) {
                                leftReloading = false;
                                leftLoaded = false;
                                // Paging restarts from page 0 for the new type.
                                leftPage = 0;
                                leftLoading = true;

                                List<Object> param = new ArrayList<>(6);
                                param.add(((BaseApplication) getApplication()).getCurrentUserId());
                                param.add(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(System.currentTimeMillis())));
                                param.add("1");
                                param.add("1");
                                param.add(pageSize);
                                param.add("1");

                                getRequest(55, 0L, param);
                            } else {
                                showToast("无可用网络连接！");
                            }
                        }
                        break;
                    case 6:
                        // Same reload as above, moving from total to week with type "2".
                        if (!leftLoading) {
                            focusState = 5;
                            typeIndex = typeWeek;
                            typeChooseTotalTag.setVisibility(View.INVISIBLE);
                            typeChooseWeekTag.setVisibility(View.VISIBLE);
                            typeChooseWeek.requestFocus();

                            //刷新排名
                            leftRanking.clear();
                            leftListAdapter.notifyDataSetChanged();

                            //加载周排名
                            if (NetworkUtil.isNetworkAvailable(this)) {
                                leftReloading = false;
                                leftLoaded = false;
                                leftPage = 0;
                                leftLoading = true;

                                List<Object> param = new ArrayList<>(6);
                                param.add(((BaseApplication) getApplication()).getCurrentUserId());
                                param.add(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(System.currentTimeMillis())));
                                param.add("1");
                                param.add("1");
                                param.add(pageSize);
                                param.add("2");

                                getRequest(55, 0L, param);
                            } else {
                                showToast("无可用网络连接！");
                            }
                        }
                        break;
                    // The music button goes back up to the right sidebar.
                    case 7:
                        focusState = 1;
                        sidebarRight.requestFocus();
                        break;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Down moves from the right sidebar to the music button, pages a list, or moves
                // the type selection downward. It does nothing on the total button or the music
                // button.
                switch (focusState) {
                    case 1:
                        focusState = 7;
                        musicButton.requestFocus();
                        break;
                    case 2:
                        if (!leftLoading) { //加载中不触发事件
                            // Page down. shift is last minus first of the fully visible rows. The
                            // target moves down by shift when the last visible row is fully
                            // visible, otherwise by shift + 1, capped at the last row. First 4,
                            // last 10 and a half-shown row 11 give 17. Nothing happens once the
                            // last row is fully visible, or on an empty list, where last and size
                            // − 1 are both −1.
                            int index = leftListLayoutManager.findLastVisibleItemPosition();
                            int first = leftListLayoutManager.findFirstCompletelyVisibleItemPosition();
                            int last = leftListLayoutManager.findLastCompletelyVisibleItemPosition();
                            int shift = last - first;
                            if (last != leftRanking.size() - 1) {
                                if (index == last) {
                                    last = last + shift;
                                } else {
                                    last = last + shift + 1;
                                }
                                if (last >= leftRanking.size()) {
                                    last = leftRanking.size() - 1;
                                }
                                leftListView.smoothScrollToPosition(last);
                            }
                        }
                        break;
                    case focusRightList:
                        if (!rightLoading) {
                            // Same paging for the right list.
                            int index = rightListLayoutManager.findLastVisibleItemPosition();
                            int first = rightListLayoutManager.findFirstCompletelyVisibleItemPosition();
                            int last = rightListLayoutManager.findLastCompletelyVisibleItemPosition();
                            int shift = last - first;
                            if (last != rightRanking.size() - 1) {
                                if (index == last) {
                                    last = last + shift;
                                } else {
                                    last = last + shift + 1;
                                }
                                if (last >= rightRanking.size()) {
                                    last = rightRanking.size() - 1;
                                }
                                rightListView.smoothScrollToPosition(last);
                            }
                        }
                        break;
                    case focusTypeDay:
                        // Moves from day to week and reloads the left list with type "2".
                        if (!leftLoading) {
                            focusState = 5;
                            typeIndex = typeWeek;
                            typeChooseDayTag.setVisibility(View.INVISIBLE);
                            typeChooseWeekTag.setVisibility(View.VISIBLE);
                            typeChooseWeek.requestFocus();

                            //刷新排名
                            leftRanking.clear();
                            leftListAdapter.notifyDataSetChanged();

                            //加载周排名
                            if (NetworkUtil.isNetworkAvailable(this)) {
                                leftReloading = false;
                                leftLoaded = false;
                                leftPage = 0;
                                leftLoading = true;

                                List<Object> param = new ArrayList<>(6);
                                param.add(((BaseApplication) getApplication()).getCurrentUserId());
                                param.add(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(System.currentTimeMillis())));
                                param.add("1");
                                param.add("1");
                                param.add(pageSize);
                                param.add("2");

                                getRequest(55, 0L, param);
                            } else {
                                showToast("无可用网络连接！");
                            }
                        }
                        break;
                    case 5:
                        // Moves from week to total and reloads with type "3".
                        if (!leftLoading) {
                            focusState = 6;
                            typeIndex = typeTotal;
                            typeChooseWeekTag.setVisibility(View.INVISIBLE);
                            typeChooseTotalTag.setVisibility(View.VISIBLE);
                            typeChooseTotal.requestFocus();

                            //刷新排名
                            leftRanking.clear();
                            leftListAdapter.notifyDataSetChanged();

                            //加载总排名
                            if (NetworkUtil.isNetworkAvailable(this)) {
                                leftReloading = false;
                                leftLoaded = false;
                                leftPage = 0;
                                leftLoading = true;

                                List<Object> param = new ArrayList<>(6);
                                param.add(((BaseApplication) getApplication()).getCurrentUserId());
                                param.add(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(System.currentTimeMillis())));
                                param.add("1");
                                param.add("1");
                                param.add(pageSize);
                                param.add("3");

                                getRequest(55, 0L, param);
                            } else {
                                showToast("无可用网络连接！");
                            }
                        }
                        break;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left wraps from the left sidebar to the right one. From the right sidebar it
                // enters an open right list that has rows, else an open left list, else the left
                // sidebar. From the left list it goes to the selected type button, and from the
                // right list or a type button it returns to the left sidebar. On the music button
                // it does nothing.
                switch (focusState) {
                    case 0:
                        focusState = 1;
                        sidebarRight.requestFocus();
                        break;
                    case 1:
                        // The right list takes focus only when it is idle and has rows to focus.
                        // Left open implies right closed, so at most one list qualifies.
                        if (rightSidebarOpen && !rightLoading && rightRanking.size() > 0) {
                            focusState = focusRightList;
                            rightListView.requestFocus();
                        } else {
                            if (leftSidebarOpen && !leftLoading) {
                                focusState = 2;
                                leftListView.requestFocus();
                            } else {
                                focusState = 0;
                                sidebarLeft.requestFocus();
                            }
                        }
                        break;
                    case 2:
                        // Focus returns to the type button that matches typeIndex.
                        switch (typeIndex) {
                            case typeDay:
                                focusState = focusTypeDay;
                                typeChooseDay.requestFocus();
                                break;
                            case typeWeek:
                                focusState = 5;
                                typeChooseWeek.requestFocus();
                                break;
                            case typeTotal:
                                focusState = 6;
                                typeChooseTotal.requestFocus();
                                break;
                        }
                        break;
                    case focusRightList:
                    case focusTypeDay:
                    case 5:
                    case 6:
                        focusState = 0;
                        sidebarLeft.requestFocus();
                        break;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right enters the selected type button from the left sidebar when the left panel
                // is open, else the right list or sidebar. It wraps from the right sidebar to the
                // left one, leaves either list for the right sidebar, and enters the left list
                // from a type button.
                switch (focusState) {
                    case 0:
                        if (leftSidebarOpen) {
                            switch (typeIndex) {
                                case typeDay:
                                    focusState = focusTypeDay;
                                    typeChooseDay.requestFocus();
                                    break;
                                case typeWeek:
                                    focusState = 5;
                                    typeChooseWeek.requestFocus();
                                    break;
                                case typeTotal:
                                    focusState = 6;
                                    typeChooseTotal.requestFocus();
                                    break;
                            }
                        } else {
                            // With the left panel closed, focus goes to the right list when it is
                            // open, idle and non-empty, and otherwise to the right sidebar.
                            if (rightSidebarOpen && !rightLoading && rightRanking.size() > 0) {
                                focusState = focusRightList;
                                rightListView.requestFocus();
                            } else {
                                focusState = 1;
                                sidebarRight.requestFocus();
                            }
                        }
                        break;
                    case 1:
                        focusState = 0;
                        sidebarLeft.requestFocus();
                        break;
                    case 2:
                    case focusRightList:
                        focusState = 1;
                        sidebarRight.requestFocus();
                        break;
                    case focusTypeDay:
                    case 5:
                    case 6:
                        // An empty or loading left list cannot take focus, so focus moves on to
                        // the right sidebar.
                        if (leftLoading || leftRanking.size() == 0) {
                            focusState = 1;
                            sidebarRight.requestFocus();
                        } else {
                            focusState = 2;
                            leftListView.requestFocus();
                        }
                        break;
                }
                break;
            default:
                // Other keys return false and get the default handling.
                handle = false;
                break;
        }
        return handle;
    }

    /**
     * Toggles a sidebar panel or opens the music popup. Opening a panel closes the other one, so
     * at most one list is visible.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ly_sidebar_left:
                leftSidebarOpen = !leftSidebarOpen;
                if (leftSidebarOpen) {
                    typeChooseLayout.setVisibility(View.VISIBLE);
                    leftListView.setVisibility(View.VISIBLE);
                    leftUserLayout.setVisibility(View.VISIBLE);
                    sidebarLeftArrow.setImageResource(R.drawable.arrow_left);

                    // Opening the left panel hides the right list and header and clears the right
                    // flag.
                    rightSidebarOpen = false;
                    rightListView.setVisibility(View.INVISIBLE);
                    rightUserLayout.setVisibility(View.INVISIBLE);
                    sidebarRightArrow.setImageResource(R.drawable.arrow_left);
                } else {
                    // Closing also hides the type buttons, which belong to the left panel.
                    typeChooseLayout.setVisibility(View.INVISIBLE);
                    leftListView.setVisibility(View.INVISIBLE);
                    leftUserLayout.setVisibility(View.INVISIBLE);
                    sidebarLeftArrow.setImageResource(R.drawable.arrow_right);
                }
                break;
            case R.id.ly_sidebar_right:
                rightSidebarOpen = !rightSidebarOpen;
                if (rightSidebarOpen) {
                    rightListView.setVisibility(View.VISIBLE);
                    rightUserLayout.setVisibility(View.VISIBLE);
                    sidebarRightArrow.setImageResource(R.drawable.arrow_right);

                    leftSidebarOpen = false;
                    typeChooseLayout.setVisibility(View.INVISIBLE);
                    leftListView.setVisibility(View.INVISIBLE);
                    leftUserLayout.setVisibility(View.INVISIBLE);
                    sidebarLeftArrow.setImageResource(R.drawable.arrow_right);
                } else {
                    rightListView.setVisibility(View.INVISIBLE);
                    rightUserLayout.setVisibility(View.INVISIBLE);
                    sidebarRightArrow.setImageResource(R.drawable.arrow_left);
                }
                break;
            case R.id.img_music:
                showMusicPopup();
                break;
        }
    }

    /**
     * Receives recorder messages on the UI thread. It holds the activity only weakly, so a message
     * handled after the activity has been collected does nothing. what 2 zeroes the visible speed,
     * 3 carries a WorkoutStats snapshot, and 4 sets the time and progress to the full video
     * length.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<VideoActivity> activityRef;

        private MessageHandler(VideoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 2:
                        // Speed is reset only while its view is on screen.
                        if (activity.nowSpeedText.isShown()) {
                            activity.nowSpeedText.setText("0");
                        }
                        break;
                    case 3:
                        WorkoutStats stats = (WorkoutStats) msg.obj;
                        // Video time is frames divided by frameRate seconds, truncated, so 2300
                        // frames at 23 fps shows 100 s.
                        activity.videoTimeText.setText(TimeFormatter.formatDuration((int) (stats.getFrameCount() / activity.frameRate)));
                        // The progress percent is frames × 100 ÷ frameRate ÷ videoSeconds, so 2300
                        // frames at 23 fps of a 200 s video gives 50.
                        activity.progressBar.setProgress((int) (stats.getFrameCount() * 100 / activity.frameRate / activity.videoSeconds));

                        activity.nowSpeedText.setText(stats.getSpeedText());
                        activity.nowMileageText.setText(stats.getDistanceKm());
                        activity.nowConsumeText.setText(stats.getCalories());
                        activity.nowHeartRateText.setText(String.valueOf(stats.getHeartRate()));

                        // The session distance string goes to updateRankings, which adds it to
                        // each side's prior total through BigDecimal, so it must be a plain
                        // decimal.
                        activity.updateRankings(stats.getDistanceKm());
                        break;
                    case 4:
                        activity.videoTimeText.setText(TimeFormatter.formatDuration(activity.videoSeconds));
                        activity.progressBar.setProgress(100);
                        break;
                }
            }
        }
    }

    /**
     * Counts one second per run and shows it as HH:MM:SS. It counts runs instead of reading a
     * clock, and surfaceChanged posts the first run with no delay, so the display reads 00:00:01
     * at once.
     */
    private class SportTimer implements Runnable {

        @Override
        public void run() {
            // Seconds carry into minutes at 60 and minutes into hours, so 00:59:59 becomes
            // 01:00:00.
            seconds++;
            StringBuilder builder = new StringBuilder();

            if (seconds > 59) {
                minutes++;
                seconds = 0;
            }

            if (minutes > 59) {
                hours++;
                minutes = 0;
            }

            // Each field is padded to two digits, and hours of 100 or more print in full.
            if (hours < 10) {
                builder.append("0").append(hours).append(":");
            } else {
                builder.append(hours).append(":");
            }

            if (minutes < 10) {
                builder.append("0").append(minutes).append(":");
            } else {
                builder.append(minutes).append(":");
            }

            if (seconds < 10) {
                builder.append("0").append(seconds);
            } else {
                builder.append(seconds);
            }

            nowTimeText.setText(builder.toString());

            // Reposts itself. surfaceDestroyed removes the pending run to end the loop.
            getHandler().postDelayed(this, 1000L);
        }
    }

    /**
     * Acts only when the scroll state becomes 0. It refocuses the item at findFirstCompletelyVisibleItemPosition() and, when finish is
     * within 10 of total, loads the next page unless that side is already loading. Example: with
     * 20 rows loaded, finish 10 or more triggers a load.
     */
    private class RankingScrollListener extends RecyclerView.OnScrollListener {

        /**
         * True for the left list. It selects the layout manager, loading flags, page count and
         * request tag.
         */
        private boolean isLeft;

        private RankingScrollListener(boolean b) {
            isLeft = b;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            //滚动停止
            if (newState == 0) {
                LinearLayoutManager manager;

                if (isLeft) {
                    manager = leftListLayoutManager;
                } else {
                    manager = rightListLayoutManager;
                }

                // −1 when no row is fully visible, for example on an empty list, and then nothing
                // is refocused or loaded.
                int index = manager.findFirstCompletelyVisibleItemPosition();
                if (index != -1) {
                    // The first fully visible row takes focus after each scroll, so key paging
                    // leaves a row focused.
                    manager.findViewByPosition(index).requestFocus();
                    int total = manager.getItemCount();
                    int finish = manager.findLastVisibleItemPosition();

                    //当到达列表末端时请求数据
                    if (finish >= total - 10) {
                        // The loading flag is checked and set before the request, so further idle
                        // events wait for the response.
                        if (NetworkUtil.isNetworkAvailable(VideoActivity.this) && !(isLeft ? leftLoading : rightLoading)) {
                            if (isLeft) {
                                leftLoading = true;
                                leftReloading = true;
                            } else {
                                rightLoading = true;
                                rightReloading = true;
                            }

                            String type;

                            if (isLeft) {
                                // The left list asks for its selected type, and the right list
                                // always asks for "3".
                                switch (typeIndex) {
                                    case typeDay:
                                        type = "1";
                                        break;
                                    case typeWeek:
                                        type = "2";
                                        break;
                                    default:
                                        type = "3";
                                }
                            } else {
                                type = "3";
                            }

                            List<Object> param = new ArrayList<>(6);
                            param.add(((BaseApplication) getApplication()).getCurrentUserId());
                            param.add(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(System.currentTimeMillis())));
                            param.add("1");
                            // Next page number: one past the count of pages already appended.
                            param.add(String.valueOf((isLeft ? leftPage : rightPage) + 1));
                            param.add(pageSize);
                            param.add(type);

                            // Tagged 0L or 1L so the response reaches the matching side.
                            getRequest(55, isLeft ? 0L : 1L, param);
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores focus after a data change. When a side's scroll-pending flag is false, the next
     * attached child resets the flag and, if that list holds the custom focus (2 left, 3 right),
     * focuses the item at findFirstVisibleItemPosition(). It fires only once per flag reset.
     */
    private class ChildAttachListener implements RecyclerView.OnChildAttachStateChangeListener {

        /**
         * True for the left list. It selects the pending flag, focus code and layout manager
         * checked on attach.
         */
        private boolean isLeft;

        private ChildAttachListener(boolean b) {
            isLeft = b;
        }

        @Override
        public void onChildViewAttachedToWindow(View view) {
            LinearLayoutManager manager;
            if (isLeft) {
                if (!leftScrollPending) {
                    // Reset first so later attaches in the same layout pass do nothing.
                    leftScrollPending = true;
                    // A row is refocused only while the list itself holds the custom focus: 2 for
                    // the left list, focusRightList for the right.
                    if (focusState == 2) {
                        manager = leftListLayoutManager;
                        manager.findViewByPosition(manager.findFirstVisibleItemPosition()).requestFocus();
                    }
                }
            } else {
                if (!rightScrollPending) {
                    rightScrollPending = true;
                    if (focusState == focusRightList) {
                        manager = rightListLayoutManager;
                        manager.findViewByPosition(manager.findFirstVisibleItemPosition()).requestFocus();
                    }
                }
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    }
}
