/*
 * Drives a device-picker screen: a grid of eight sport-device tiles, with a download image reached
 * by Up from the top row and a personal text reached by Down from the bottom row, all navigated
 * with the D-pad. Key presses move focus by hand through a byte state machine, shrinking the tile
 * that loses focus and enlarging the one that gains it, while focus callbacks swap each tile's
 * highlight image. Clicking a tile stores the chosen sport type and opens BTConnectFragment with
 * it. The header shows the user's nickname and avatar from shared preferences, and fetches and
 * caches them through request code 10 when either is missing. Two broadcast receivers are
 * registered in initViews and removed in onDestroy, and they keep the connection status icon in
 * step with band and sensor connection changes.
 */
package com.quasanor.VRSportTV.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.bean.SensorSportType;
import com.quasanor.VRSportTV.httpbean.UserInfo;
import com.quasanor.VRSportTV.util.BindServiceHelper;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click, focus-change and global-layout listener, and each callback switches on a
 * view id, key code or state byte. A new tile therefore needs a case in onKeyDown, loadData,
 * onClick and onFocusChange, plus its listener registration in initViews.
 */
public class DeviceChooseFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    private TextView nicknameText, myText, realText;
    private ImageView headImage, myBgImage, realBgImage, fictitiousBgImage, watchBgImage, rankingBgImage, btConnectImage,
            downloadImage, dynamicBikeImage, exerciseBikeImage, rowingMachineImage, bandImage, ellipseBikeImage,
            abdominalWheelImage, treadmillImage, runningShoesImage;
    /**
     * Its bottom margin is set once in onGlobalLayout from the screen height and the measured
     * height of realText.
     */
    private LinearLayout navigationLayout;
    private RelativeLayout dynamicBikeLayout, exerciseBikeLayout, rowingMachineLayout, bandLayout, ellipseBikeLayout, abdominalWheelLayout,
            treadmillLayout, runningShoesLayout;
    /**
     * Holds the cached profile: nickname, headUrl and the other fields written in
     * onMessageSuccess. loadData reads it to decide between showing the cached values and asking
     * the server.
     */
    private SharedPreferences preferences;
    /**
     * Supplies the current user id that loadData sends with request 10.
     */
    private BaseApplication application;
    /**
     * Tracks which element the key handler treats as focused. onKeyDown and loadData read and
     * write it, but onFocusChange never changes it, so it follows real focus only as far as key
     * handling has moved it.
     */
    private byte focusState;
    /**
     * These are the values of focusState. The top row is 1 to 4 and the bottom row 5 to 8, both in
     * Right-key order, with 0 for the download image and 9 for the personal text. As final fields
     * with constant initializers they are compile-time constants, which is what lets them serve as
     * switch case labels.
     */
    private final byte downloadState = 0, dynamicBikeState = 1, exerciseBikeState = 2, rowingMachineState = 3,
            bandState = 4, ellipseBikeState = 5, abdominalWheelState = 6, treadmillState = 7, runningShoesState = 8,
            myState = 9;
    /**
     * Both receivers are created and registered in initViews and unregistered in onDestroy, so
     * they live exactly as long as this fragment's view setup.
     */
    private BandConnectReceiver bandReceiver;
    private SensorConnectReceiver sensorReceiver;
    /**
     * This shared helper comes from getInstance and is queried for running sensor and band
     * services whenever the status icon is chosen.
     */
    private BindServiceHelper bindServiceHelper;
    @Override
    protected void initViews() {
        setTitleBarHidden(true);
        // Starts on the first top-row tile; loadData later gives that tile focus and enlarges it.
        focusState = dynamicBikeState;
        nicknameText = findView(R.id.tv_nickname);
        myText = findView(R.id.tv_my);
        realText = findView(R.id.tv_real);
        headImage = findView(R.id.img_head);
        myBgImage = findView(R.id.img_my_bg);
        realBgImage = findView(R.id.img_real_bg);
        fictitiousBgImage = findView(R.id.img_fictitious_bg);
        watchBgImage = findView(R.id.img_watch_bg);
        rankingBgImage = findView(R.id.img_ranking_bg);
        btConnectImage = findView(R.id.img_bt_connect);
        downloadImage = findView(R.id.img_download);
        dynamicBikeImage = findView(R.id.img_dynamic_bike);
        exerciseBikeImage = findView(R.id.img_exercise_bike);
        rowingMachineImage = findView(R.id.img_rowing_machine);
        bandImage = findView(R.id.img_band);
        ellipseBikeImage = findView(R.id.img_ellipse_bike);
        abdominalWheelImage = findView(R.id.img_abdominal_wheel);
        treadmillImage = findView(R.id.img_treadmill);
        runningShoesImage = findView(R.id.img_running_shoes);
        navigationLayout = findView(R.id.ly_navigation);
        dynamicBikeLayout = findView(R.id.ly_dynamic_bike);
        exerciseBikeLayout = findView(R.id.ly_exercise_bike);
        rowingMachineLayout = findView(R.id.ly_rowing_machine);
        bandLayout = findView(R.id.ly_band);
        ellipseBikeLayout = findView(R.id.ly_ellipse_bike);
        abdominalWheelLayout = findView(R.id.ly_abdominal_wheel);
        treadmillLayout = findView(R.id.ly_treadmill);
        runningShoesLayout = findView(R.id.ly_running_shoes);
        // Sizing the navigation backgrounds waits until realText has been measured, because its
        // width and height read as zero before the first layout pass.
        realText.getViewTreeObserver().addOnGlobalLayoutListener(this); // add listener
        // Only these ten views report focus changes to onFocusChange; any other view's focus does
        // not alter highlight images.
        myText.setOnFocusChangeListener(this);
        downloadImage.setOnFocusChangeListener(this);
        dynamicBikeLayout.setOnFocusChangeListener(this);
        exerciseBikeLayout.setOnFocusChangeListener(this);
        rowingMachineLayout.setOnFocusChangeListener(this);
        bandLayout.setOnFocusChangeListener(this);
        ellipseBikeLayout.setOnFocusChangeListener(this);
        abdominalWheelLayout.setOnFocusChangeListener(this);
        treadmillLayout.setOnFocusChangeListener(this);
        runningShoesLayout.setOnFocusChangeListener(this);
        // myText gets no click listener; the user leaves it with the Left or Right key, which
        // onKeyDown turns into screen changes.
        downloadImage.setOnClickListener(this);
        dynamicBikeLayout.setOnClickListener(this);
        exerciseBikeLayout.setOnClickListener(this);
        rowingMachineLayout.setOnClickListener(this);
        bandLayout.setOnClickListener(this);
        ellipseBikeLayout.setOnClickListener(this);
        abdominalWheelLayout.setOnClickListener(this);
        treadmillLayout.setOnClickListener(this);
        runningShoesLayout.setOnClickListener(this);
        preferences = getPrefs();
        application = (BaseApplication) getApp();
        bindServiceHelper = BindServiceHelper.getInstance();
        ImageView nicknameIcon = findView(R.id.img_personal);
        // Sizes are taken as thousandths of the screen width, multiplied before dividing so
        // integer division keeps precision. On a 1920-pixel-wide screen the avatar is 35*1920/1000
        // = 67 px square, whereas 1920/1000*35 would give only 35.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int headImageSize = 35 * screenWidth / 1000;
        // Editing the existing params and setting them back keeps the layout's other attributes
        // and requests a new layout with the new size.
        ViewGroup.LayoutParams headImageParams = headImage.getLayoutParams();
        headImageParams.width = headImageSize;
        headImageParams.height = headImageSize;
        headImage.setLayoutParams(headImageParams);
        // The nickname icon uses the same scaling at 28 thousandths: 28*1920/1000 = 53 px square
        // on that screen.
        int nicknameIconSize = 28 * screenWidth / 1000;
        ViewGroup.LayoutParams nicknameIconParams = nicknameIcon.getLayoutParams();
        nicknameIconParams.width = nicknameIconSize;
        nicknameIconParams.height = nicknameIconSize;
        nicknameIcon.setLayoutParams(nicknameIconParams);
        // The icon shows connected when the sensor service runs, or when a pedometer sport is
        // active and any band service runs; otherwise it shows not connected. Both receivers below
        // apply this same rule on each broadcast.
        if (bindServiceHelper.isSensorServiceRunning()) {
            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
        } else {
            if (BaseApplication.isPedometerSport() && bindServiceHelper.isAnyBandServiceRunning()) {
                btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
            } else {
                btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
            }
        }
        bandReceiver = new BandConnectReceiver();
        // Registered on the hosting activity with custom action strings. Senders must attach
        // extras holding an isConnect boolean, which both receivers read.
        activity.registerReceiver(bandReceiver, new IntentFilter("com.quasanor.VRSportTV.action.BandConnect"));
        sensorReceiver = new SensorConnectReceiver();
        activity.registerReceiver(sensorReceiver, new IntentFilter("com.quasanor.VRSportTV.action.SensorConnect"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every D-pad key is reported as handled, even when the current state has no move for it,
        // such as Up from the download image or Down from the personal text, so such presses are
        // swallowed. All other keys return false.
        boolean result = true;
        // A new animation is built on every key press. It grows the view to 130% around its centre
        // over one second, and setFillAfter keeps it at that size afterwards, which is what
        // visibly marks the current tile.
        ScaleAnimation enlargeAnimation = new ScaleAnimation(1.0f, 1.3f, 1.0f,
                1.3f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        enlargeAnimation.setDuration(1000);
        enlargeAnimation.setFillAfter(true);
        // This is the reverse scale, from 130% back to normal size, applied to the tile that is
        // losing focus.
        ScaleAnimation shrinkAnimation = new ScaleAnimation(1.3f, 1.0f, 1.3f,
                1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        shrinkAnimation.setDuration(1000);
        shrinkAnimation.setFillAfter(true);
        switch (keyCode) {
            // Down moves from a top-row tile to the tile below it, from the download image to the
            // first top-row tile, and from any bottom-row tile to the personal text.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switch (focusState) {
                    case dynamicBikeState:
                        ellipseBikeLayout.requestFocus();
                        // clearAnimation before each start cancels whatever scale is still running
                        // on that view, so the new animation begins from its own first frame.
                        dynamicBikeLayout.clearAnimation();
                        dynamicBikeLayout.startAnimation(shrinkAnimation);
                        ellipseBikeLayout.clearAnimation();
                        ellipseBikeLayout.startAnimation(enlargeAnimation);
                        focusState = ellipseBikeState;
                        break;

                    case exerciseBikeState:
                        abdominalWheelLayout.requestFocus();
                        exerciseBikeLayout.clearAnimation();
                        exerciseBikeLayout.startAnimation(shrinkAnimation);
                        abdominalWheelLayout.clearAnimation();
                        abdominalWheelLayout.startAnimation(enlargeAnimation);
                        focusState = abdominalWheelState;
                        break;

                    case rowingMachineState:
                        treadmillLayout.requestFocus();
                        rowingMachineLayout.clearAnimation();
                        rowingMachineLayout.startAnimation(shrinkAnimation);
                        treadmillLayout.clearAnimation();
                        treadmillLayout.startAnimation(enlargeAnimation);
                        focusState = treadmillState;
                        break;

                    case bandState:
                        runningShoesLayout.requestFocus();
                        bandLayout.clearAnimation();
                        bandLayout.startAnimation(shrinkAnimation);
                        runningShoesLayout.clearAnimation();
                        runningShoesLayout.startAnimation(enlargeAnimation);
                        focusState = runningShoesState;
                        break;

                    // The download image is never enlarged, so only the target tile grows here.
                    case downloadState:
                        dynamicBikeLayout.requestFocus();
                        dynamicBikeLayout.clearAnimation();
                        dynamicBikeLayout.startAnimation(enlargeAnimation);
                        focusState = dynamicBikeState;
                        break;

                    case ellipseBikeState:
                        // The personal text is not scaled, so from the bottom row only the leaving
                        // tile shrinks.
                        myText.requestFocus();
                        ellipseBikeLayout.clearAnimation();
                        ellipseBikeLayout.startAnimation(shrinkAnimation);
                        focusState = myState;
                        break;

                    case abdominalWheelState:
                        myText.requestFocus();
                        abdominalWheelLayout.clearAnimation();
                        abdominalWheelLayout.startAnimation(shrinkAnimation);
                        focusState = myState;
                        break;

                    case treadmillState:
                        myText.requestFocus();
                        treadmillLayout.clearAnimation();
                        treadmillLayout.startAnimation(shrinkAnimation);
                        focusState = myState;
                        break;

                    case runningShoesState:
                        myText.requestFocus();
                        runningShoesLayout.clearAnimation();
                        runningShoesLayout.startAnimation(shrinkAnimation);
                        focusState = myState;
                        break;

                    default:
                        break;
                }
                break;

            // Up mirrors Down: top-row tiles go to the download image, bottom-row tiles go to the
            // tile above them. The personal text always returns to ellipse bike (5), so Down from
            // treadmill (7) followed by Up lands on 5, not 7.
            case KeyEvent.KEYCODE_DPAD_UP:
                switch (focusState) {
                    case dynamicBikeState:
                        downloadImage.requestFocus();
                        dynamicBikeLayout.clearAnimation();
                        dynamicBikeLayout.startAnimation(shrinkAnimation);
                        focusState = downloadState;
                        break;

                    case exerciseBikeState:
                        downloadImage.requestFocus();
                        exerciseBikeLayout.clearAnimation();
                        exerciseBikeLayout.startAnimation(shrinkAnimation);
                        focusState = downloadState;
                        break;

                    case rowingMachineState:
                        downloadImage.requestFocus();
                        rowingMachineLayout.clearAnimation();
                        rowingMachineLayout.startAnimation(shrinkAnimation);
                        focusState = downloadState;
                        break;

                    case bandState:
                        downloadImage.requestFocus();
                        bandLayout.clearAnimation();
                        bandLayout.startAnimation(shrinkAnimation);
                        focusState = downloadState;
                        break;

                    case ellipseBikeState:
                        dynamicBikeLayout.requestFocus();
                        ellipseBikeLayout.clearAnimation();
                        ellipseBikeLayout.startAnimation(shrinkAnimation);
                        dynamicBikeLayout.clearAnimation();
                        dynamicBikeLayout.startAnimation(enlargeAnimation);
                        focusState = dynamicBikeState;
                        break;

                    case abdominalWheelState:
                        exerciseBikeLayout.requestFocus();
                        abdominalWheelLayout.clearAnimation();
                        abdominalWheelLayout.startAnimation(shrinkAnimation);
                        exerciseBikeLayout.clearAnimation();
                        exerciseBikeLayout.startAnimation(enlargeAnimation);
                        focusState = exerciseBikeState;
                        break;

                    case treadmillState:
                        rowingMachineLayout.requestFocus();
                        treadmillLayout.clearAnimation();
                        treadmillLayout.startAnimation(shrinkAnimation);
                        rowingMachineLayout.clearAnimation();
                        rowingMachineLayout.startAnimation(enlargeAnimation);
                        focusState = rowingMachineState;
                        break;

                    case runningShoesState:
                        bandLayout.requestFocus();
                        runningShoesLayout.clearAnimation();
                        runningShoesLayout.startAnimation(shrinkAnimation);
                        bandLayout.clearAnimation();
                        bandLayout.startAnimation(enlargeAnimation);
                        focusState = bandState;
                        break;

                    // The personal text itself was never scaled, so only the ellipse bike tile
                    // grows.
                    case myState:
                        ellipseBikeLayout.requestFocus();
                        ellipseBikeLayout.clearAnimation();
                        ellipseBikeLayout.startAnimation(enlargeAnimation);
                        focusState = ellipseBikeState;
                        break;

                    default:
                        break;
                }
                break;

            // Left steps back within a row and wraps from the first tile to the last, so dynamic
            // bike (1) goes to band (4). The download image has no Left move, so the key is
            // swallowed there.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switch (focusState) {
                    case exerciseBikeState:
                        dynamicBikeLayout.requestFocus();
                        exerciseBikeLayout.clearAnimation();
                        exerciseBikeLayout.startAnimation(shrinkAnimation);
                        dynamicBikeLayout.clearAnimation();
                        dynamicBikeLayout.startAnimation(enlargeAnimation);
                        focusState = dynamicBikeState;
                        break;

                    case rowingMachineState:
                        exerciseBikeLayout.requestFocus();
                        rowingMachineLayout.clearAnimation();
                        rowingMachineLayout.startAnimation(shrinkAnimation);
                        exerciseBikeLayout.clearAnimation();
                        exerciseBikeLayout.startAnimation(enlargeAnimation);
                        focusState = exerciseBikeState;
                        break;

                    case bandState:
                        rowingMachineLayout.requestFocus();
                        bandLayout.clearAnimation();
                        bandLayout.startAnimation(shrinkAnimation);
                        rowingMachineLayout.clearAnimation();
                        rowingMachineLayout.startAnimation(enlargeAnimation);
                        focusState = rowingMachineState;
                        break;

                    case dynamicBikeState:
                        bandLayout.requestFocus();
                        dynamicBikeLayout.clearAnimation();
                        dynamicBikeLayout.startAnimation(shrinkAnimation);
                        bandLayout.clearAnimation();
                        bandLayout.startAnimation(enlargeAnimation);
                        focusState = bandState;
                        break;

                    case ellipseBikeState:
                        runningShoesLayout.requestFocus();
                        ellipseBikeLayout.clearAnimation();
                        ellipseBikeLayout.startAnimation(shrinkAnimation);
                        runningShoesLayout.clearAnimation();
                        runningShoesLayout.startAnimation(enlargeAnimation);
                        focusState = runningShoesState;
                        break;

                    case abdominalWheelState:
                        ellipseBikeLayout.requestFocus();
                        abdominalWheelLayout.clearAnimation();
                        abdominalWheelLayout.startAnimation(shrinkAnimation);
                        ellipseBikeLayout.clearAnimation();
                        ellipseBikeLayout.startAnimation(enlargeAnimation);
                        focusState = ellipseBikeState;
                        break;

                    case treadmillState:
                        abdominalWheelLayout.requestFocus();
                        treadmillLayout.clearAnimation();
                        treadmillLayout.startAnimation(shrinkAnimation);
                        abdominalWheelLayout.clearAnimation();
                        abdominalWheelLayout.startAnimation(enlargeAnimation);
                        focusState = abdominalWheelState;
                        break;

                    case runningShoesState:
                        treadmillLayout.requestFocus();
                        runningShoesLayout.clearAnimation();
                        runningShoesLayout.startAnimation(shrinkAnimation);
                        treadmillLayout.clearAnimation();
                        treadmillLayout.startAnimation(enlargeAnimation);
                        focusState = treadmillState;
                        break;

                    // From the personal text, Left opens the ranking screen and leaves focusState
                    // at 9, so a later loadData refocuses myText.
                    case myState:
                        activity.startFragment(RankingFragment.class);
                        break;

                    default:
                        break;
                }
                break;

            // Right steps forward within a row and wraps from the last tile to the first:
            // treadmill (7) goes to running shoes (8), which then goes back to ellipse bike (5).
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switch (focusState) {
                    case dynamicBikeState:
                        exerciseBikeLayout.requestFocus();
                        dynamicBikeLayout.clearAnimation();
                        dynamicBikeLayout.startAnimation(shrinkAnimation);
                        exerciseBikeLayout.clearAnimation();
                        exerciseBikeLayout.startAnimation(enlargeAnimation);
                        focusState = exerciseBikeState;
                        break;

                    case bandState:
                        dynamicBikeLayout.requestFocus();
                        bandLayout.clearAnimation();
                        bandLayout.startAnimation(shrinkAnimation);
                        dynamicBikeLayout.clearAnimation();
                        dynamicBikeLayout.startAnimation(enlargeAnimation);
                        focusState = dynamicBikeState;
                        break;

                    case rowingMachineState:
                        bandLayout.requestFocus();
                        rowingMachineLayout.clearAnimation();
                        rowingMachineLayout.startAnimation(shrinkAnimation);
                        bandLayout.clearAnimation();
                        bandLayout.startAnimation(enlargeAnimation);
                        focusState = bandState;
                        break;

                    case exerciseBikeState:
                        rowingMachineLayout.requestFocus();
                        exerciseBikeLayout.clearAnimation();
                        exerciseBikeLayout.startAnimation(shrinkAnimation);
                        rowingMachineLayout.clearAnimation();
                        rowingMachineLayout.startAnimation(enlargeAnimation);
                        focusState = rowingMachineState;
                        break;

                    case ellipseBikeState:
                        abdominalWheelLayout.requestFocus();
                        ellipseBikeLayout.clearAnimation();
                        ellipseBikeLayout.startAnimation(shrinkAnimation);
                        abdominalWheelLayout.clearAnimation();
                        abdominalWheelLayout.startAnimation(enlargeAnimation);
                        focusState = abdominalWheelState;
                        break;

                    case abdominalWheelState:
                        treadmillLayout.requestFocus();
                        abdominalWheelLayout.clearAnimation();
                        abdominalWheelLayout.startAnimation(shrinkAnimation);
                        treadmillLayout.clearAnimation();
                        treadmillLayout.startAnimation(enlargeAnimation);
                        focusState = treadmillState;
                        break;

                    case runningShoesState:
                        ellipseBikeLayout.requestFocus();
                        runningShoesLayout.clearAnimation();
                        runningShoesLayout.startAnimation(shrinkAnimation);
                        ellipseBikeLayout.clearAnimation();
                        ellipseBikeLayout.startAnimation(enlargeAnimation);
                        focusState = ellipseBikeState;
                        break;

                    case treadmillState:
                        runningShoesLayout.requestFocus();
                        treadmillLayout.clearAnimation();
                        treadmillLayout.startAnimation(shrinkAnimation);
                        runningShoesLayout.clearAnimation();
                        runningShoesLayout.startAnimation(enlargeAnimation);
                        focusState = runningShoesState;
                        break;

                    case myState:
                        // The static page field is set before SceneFragment is started, so the
                        // REAL page is already chosen when that fragment begins.
                        SceneFragment.currentPage = SceneFragment.CurrentPage.REAL;
                        activity.startFragment(SceneFragment.class);
                        break;

                    default:
                        break;
                }
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Restores focus and the enlarged look for whatever focusState holds, then fills the header
     * from the cached profile or asks the server for it.
     */
    @Override
    public void loadData() {
        ScaleAnimation enlargeAnimation = new ScaleAnimation(1.0f, 1.3f, 1.0f,
                1.3f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        enlargeAnimation.setDuration(1000);
        enlargeAnimation.setFillAfter(true);
        switch (focusState) {
            case exerciseBikeState:
                exerciseBikeLayout.requestFocus();
                // Unlike onKeyDown there is no clearAnimation here, so any scale still on the view
                // is replaced by this one.
                exerciseBikeLayout.startAnimation(enlargeAnimation);
                break;

            case rowingMachineState:
                rowingMachineLayout.requestFocus();
                rowingMachineLayout.startAnimation(enlargeAnimation);
                break;

            case bandState:
                bandLayout.requestFocus();
                bandLayout.startAnimation(enlargeAnimation);
                break;

            case ellipseBikeState:
                ellipseBikeLayout.requestFocus();
                ellipseBikeLayout.startAnimation(enlargeAnimation);
                break;

            case abdominalWheelState:
                abdominalWheelLayout.requestFocus();
                abdominalWheelLayout.startAnimation(enlargeAnimation);
                break;

            case treadmillState:
                treadmillLayout.requestFocus();
                treadmillLayout.startAnimation(enlargeAnimation);
                break;

            case runningShoesState:
                runningShoesLayout.requestFocus();
                runningShoesLayout.startAnimation(enlargeAnimation);
                break;

            // The personal text and the download image only get focus; they are never scaled in
            // onKeyDown, so they are not enlarged here either.
            case myState:
                myText.requestFocus();
                break;

            case dynamicBikeState:
                dynamicBikeLayout.requestFocus();
                dynamicBikeLayout.startAnimation(enlargeAnimation);
                break;

            case downloadState:
                downloadImage.requestFocus();
                break;

            default:
                break;
        }
        String nickname = preferences.getString("nickname", "");
        String headUrl = preferences.getString("headUrl", "");
        // If either field is missing the whole profile is fetched. With no network nothing is
        // requested, and the header views keep their current contents until a later call.
        if (nickname.equals("") || headUrl.equals("")) {
            if (NetworkUtil.isNetworkAvailable(activity)) {
                // Request 10 takes one parameter, the current user id, and its reply arrives in
                // onMessageSuccess under the same code.
                List<Object> params = new ArrayList<>(1);
                params.add(application.getCurrentUserId());
                getRequestSimple(10, params);
            }
        } else {
            // Both cached values are present, so the header is filled without any network request.
            nicknameText.setText(nickname);
            loadImage(headUrl, headImage);
        }
    }

    /**
     * Handles the reply to request 10 sent from loadData; any other message code is ignored.
     */
    @Override
    public void onMessageSuccess(Message msg) {
        switch (msg.what) {
            case 10:
                // A null payload leaves both the preferences and the header unchanged.
                if (msg.obj != null) {
                    BaseResponse response = (BaseResponse) msg.obj;
                    UserInfo userInfo = (UserInfo) response.getMessage();
                    // The avatar address is built by appending the returned logo path to a fixed
                    // base address. The bare path is also kept, under headUrlShort.
                    String headImageUrl = "http://www.sportvendor.example/vrbicycle" + userInfo.getUserLogo();
                    // Caching nickname and headUrl here means the next loadData takes the cached
                    // branch, as long as neither came back empty.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("nickname", userInfo.getUserNickName());
                    editor.putString("phone", userInfo.getUserPhone());
                    editor.putString("headUrl", headImageUrl);
                    editor.putString("headUrlShort", userInfo.getUserLogo());
                    editor.putString("sex", userInfo.getUserSex());
                    editor.putString("age", userInfo.getUserAge());
                    editor.putString("signature", userInfo.getUserSignature());
                    editor.putInt("height", userInfo.getUserHeight());
                    editor.putInt("weight", userInfo.getUserWeight());
                    editor.putInt("levelId", userInfo.getLevelId());
                    editor.putInt("currentGrowth", userInfo.getUserGrowthValue());
                    // countGrowth is the total growth needed to reach the next level. For example,
                    // a current growth of 120 plus 80 still needed stores 200.
                    editor.putInt("countGrowth", userInfo.getUserGrowthValue() + userInfo.getNextLevelExp());
                    // apply writes in the background. The header below is updated straight from
                    // userInfo, so it does not wait for that write.
                    editor.apply();
                    loadImage(headImageUrl, headImage);
                    nicknameText.setText(userInfo.getUserNickName());
                }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_choose;
    }

    @Override
    protected int getBackgroundRes() {
        return R.drawable.device_bg;
    }

    /**
     * Each device tile records its sport type and passes it in the bundle under "sensorSportType"
     * to the Bluetooth connect screen.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        BaseApplication baseApplication = (BaseApplication) activity.getApplication();
        switch (v.getId()) {
            // The download image opens the offline scene screen and sets no sport type.
            case R.id.img_download:
                activity.startFragment(OfflineSceneFragment.class);
                break;
            case R.id.ly_dynamic_bike:
                // The sport type is set on the application and also passed in the bundle, so any
                // code that reads the application value sees the newest choice.
                baseApplication.setSportType(SensorSportType.DYNAMIC_BIKE);
                bundle.putSerializable("sensorSportType", SensorSportType.DYNAMIC_BIKE);
                activity.startFragment(BTConnectFragment.class, bundle);
                break;

            case R.id.ly_exercise_bike:
                baseApplication.setSportType(SensorSportType.EXERCISE_BIKE);
                bundle.putSerializable("sensorSportType", SensorSportType.EXERCISE_BIKE);
                activity.startFragment(BTConnectFragment.class, bundle);
                break;

            case R.id.ly_rowing_machine:
                baseApplication.setSportType(SensorSportType.ROWING_MACHINE);
                bundle.putSerializable("sensorSportType", SensorSportType.ROWING_MACHINE);
                activity.startFragment(BTConnectFragment.class, bundle);
                break;

            case R.id.ly_band:
                baseApplication.setSportType(SensorSportType.BAND);
                bundle.putSerializable("sensorSportType", SensorSportType.BAND);
                activity.startFragment(BTConnectFragment.class, bundle);
                break;

            case R.id.ly_ellipse_bike:
                baseApplication.setSportType(SensorSportType.ELLIPSE_BIKE);
                bundle.putSerializable("sensorSportType", SensorSportType.ELLIPSE_BIKE);
                activity.startFragment(BTConnectFragment.class, bundle);
                break;

            case R.id.ly_abdominal_wheel:
                baseApplication.setSportType(SensorSportType.ABDOMINAL_WHEEL);
                bundle.putSerializable("sensorSportType", SensorSportType.ABDOMINAL_WHEEL);
                activity.startFragment(BTConnectFragment.class, bundle);
                break;

            case R.id.ly_treadmill:
                baseApplication.setSportType(SensorSportType.TREADMILL);
                bundle.putSerializable("sensorSportType", SensorSportType.TREADMILL);
                activity.startFragment(BTConnectFragment.class, bundle);
                break;

            case R.id.ly_running_shoes:
                baseApplication.setSportType(SensorSportType.RUNNING_SHOES);
                bundle.putSerializable("sensorSportType", SensorSportType.RUNNING_SHOES);
                activity.startFragment(BTConnectFragment.class, bundle);
                break;

            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        // Unregisters the two receivers that initViews registered. Android throws
        // IllegalArgumentException for a receiver that is not registered, so this relies on
        // initViews having run for this instance.
        super.onDestroy();
        activity.unregisterReceiver(bandReceiver);
        activity.unregisterReceiver(sensorReceiver);
    }

    /**
     * Only swaps images or visibility; focusState is kept by onKeyDown and loadData, not here.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.img_download:
                if (hasFocus) {
                    downloadImage.setImageResource(R.drawable.tag_download_check);
                } else {
                    downloadImage.setImageResource(R.drawable.tag_download_no_check);
                }
                break;

            // Tiles change their background image here, while their size comes from the scale
            // animations in onKeyDown and loadData.
            case R.id.ly_dynamic_bike:
                if (hasFocus) {
                    dynamicBikeImage.setImageResource(R.drawable.device_select_bg);
                } else {
                    dynamicBikeImage.setImageResource(R.drawable.device_no_select_bg);
                }
                break;

            case R.id.ly_exercise_bike:
                if (hasFocus) {
                    exerciseBikeImage.setImageResource(R.drawable.device_select_bg);
                } else {
                    exerciseBikeImage.setImageResource(R.drawable.device_no_select_bg);
                }
                break;

            case R.id.ly_rowing_machine:
                if (hasFocus) {
                    rowingMachineImage.setImageResource(R.drawable.device_select_bg);
                } else {
                    rowingMachineImage.setImageResource(R.drawable.device_no_select_bg);
                }
                break;

            case R.id.ly_band:
                if (hasFocus) {
                    bandImage.setImageResource(R.drawable.device_select_bg);
                } else {
                    bandImage.setImageResource(R.drawable.device_no_select_bg);
                }
                break;

            case R.id.ly_ellipse_bike:
                if (hasFocus) {
                    ellipseBikeImage.setImageResource(R.drawable.device_select_bg);
                } else {
                    ellipseBikeImage.setImageResource(R.drawable.device_no_select_bg);
                }
                break;

            case R.id.ly_abdominal_wheel:
                if (hasFocus) {
                    abdominalWheelImage.setImageResource(R.drawable.device_select_bg);
                } else {
                    abdominalWheelImage.setImageResource(R.drawable.device_no_select_bg);
                }
                break;

            case R.id.ly_treadmill:
                if (hasFocus) {
                    treadmillImage.setImageResource(R.drawable.device_select_bg);
                } else {
                    treadmillImage.setImageResource(R.drawable.device_no_select_bg);
                }
                break;

            case R.id.ly_running_shoes:
                if (hasFocus) {
                    runningShoesImage.setImageResource(R.drawable.device_select_bg);
                } else {
                    runningShoesImage.setImageResource(R.drawable.device_no_select_bg);
                }
                break;

            // INVISIBLE rather than GONE keeps the background's space in the layout, so hiding it
            // does not change where the other views are placed.
            case R.id.tv_my:
                if (hasFocus) {
                    myBgImage.setVisibility(View.VISIBLE);
                } else {
                    myBgImage.setVisibility(View.INVISIBLE);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs after realText is first laid out. It sizes the navigation backgrounds from realText's
     * measured size and sets the navigation bar's bottom margin.
     */
    @Override
    public void onGlobalLayout() {
        // Removing the listener first makes this one-shot; the layout param changes below request
        // another layout, which would otherwise call this method again.
        realText.getViewTreeObserver().removeOnGlobalLayoutListener(this); // 移除监听器
        // The text fills 70% of each background's width and 50% of its height, so a 140x40 px text
        // gives a 200x80 px background.
        RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(100 * realText.getWidth() / 70,
                100 * realText.getHeight() / 50);
        // The personal background uses half the text width: 140/2 = 70 gives a background 100 px
        // wide and 80 px high. The halving happens before scaling, so an odd width such as 141
        // also gives 70.
        RelativeLayout.LayoutParams myBgParams = new RelativeLayout.LayoutParams(
                100 * (realText.getWidth() / 2) / 70, 100 * realText.getHeight() / 50);
        // One params object is shared by four views, so any later change to it affects all of
        // them.
        realBgImage.setLayoutParams(bgParams);
        fictitiousBgImage.setLayoutParams(bgParams);
        watchBgImage.setLayoutParams(bgParams);
        myBgImage.setLayoutParams(myBgParams);
        rankingBgImage.setLayoutParams(bgParams);
        // The margin is 9% of the screen height less half the text height. For example, 9*1080/100
        // = 97, minus 40/2, gives 77 px.
        int bottomMargin = 9 * getResources().getDisplayMetrics().heightPixels / 100 - realText.getHeight() / 2;
        // The cast requires navigationLayout to sit in a PercentRelativeLayout; any other parent
        // would throw ClassCastException.
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) navigationLayout.getLayoutParams();
        params.bottomMargin = bottomMargin;
        navigationLayout.setLayoutParams(params);
    }

    /**
     * Reacts to band connection broadcasts only while a pedometer sport is active; otherwise the
     * icon is left as it is.
     */
    private class BandConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BaseApplication.isPedometerSport()) {
                // getExtras must not be null, and a missing isConnect key reads as false.
                if (intent.getExtras().getBoolean("isConnect")) {
                    btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                } else {
                    // After a band disconnect the icon still shows connected while the sensor
                    // service runs, matching the rule in initViews.
                    if (bindServiceHelper.isSensorServiceRunning()) {
                        btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                    } else {
                        btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                    }
                }
            }
        }
    }

    /**
     * Acts for every sport type: a sensor connect always shows the connected icon.
     */
    private class SensorConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // As in the band receiver, extras must be present, and a missing isConnect key is
            // treated as a disconnect.
            if (intent.getExtras().getBoolean("isConnect")) {
                btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
            } else {
                // After a sensor disconnect, a running band service keeps the connected icon only
                // during a pedometer sport.
                if (BaseApplication.isPedometerSport() && bindServiceHelper.isAnyBandServiceRunning()) {
                    btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                } else {
                    btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                }
            }
        }
    }
}
