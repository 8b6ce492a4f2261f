/*
 * Shows one sport scene with a panorama carousel, its details, a ranking list and a start button
 * that either downloads the scene, shows download progress or launches it. loadData reads the
 * VrScene argument, binds it, derives a state byte (0 not downloaded, 1 ready, 2 downloading)
 * through getSceneState, and fires ranking request 50, whose reply returns through
 * onMessageSuccess or onMessageError. The shared SceneDownloader reports progress, failure and
 * completion to DownloadHandler, which updates the same state and views. Remote-control focus is
 * tracked in focusedView so onKeyDown, loadData and onResume can move or restore it. Three
 * broadcast receivers registered in initViews and released in onDestroy refresh the Bluetooth icon
 * and relaunch Unity.
 */
package com.quasanor.VRSportTV.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.util.BindServiceHelper;
import com.quasanor.VRSportTV.util.FileUtil;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.quasanor.VRSportTV.util.SceneDownloader;
import com.quasanor.VRSportTV.activity.UnityActivity;
import com.quasanor.VRSportTV.activity.VideoActivity;
import com.quasanor.VRSportTV.adapter.SceneRankingAdapter;
import com.quasanor.VRSportTV.adapter.ViewPagerAdapter;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.bean.ReadableCount;
import com.quasanor.VRSportTV.bean.ScoreItem;
import com.quasanor.VRSportTV.bean.VrScene;
import com.quasanor.VRSportTV.httpbean.RankingInfo;
import com.quasanor.VRSportTV.service.FITBandConnectService;
import com.solrolin.framework.BaseFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance acts as the listener for page changes, clicks and focus changes on its own views,
 * so each callback switches on the view id or page position to decide what to do.
 */
public class RouteIntroduceFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnFocusChangeListener {

    /**
     * The four focus targets that the arrow-key logic moves between. Up from the start button goes
     * to the Bluetooth icon, right from the Bluetooth icon goes to the download icon, down from
     * either icon goes to the start button, and right from the start button goes to the ranking
     * list.
     */
    private enum CheckView {
        IMG_BT_CONNECT,
        IMG_DOWNLOAD,
        BTN_START,
        RECYCLER_VIEW
    }

    /**
     * The scene on screen. Its mode byte doubles as the button state used by setButtonState: 0
     * offers a download, 1 offers a start, and 2 shows progress. The object is replaced on every
     * loadData.
     */
    private VrScene sceneInfo;
    /**
     * Singleton that is queried for whether the sensor service or any band service is running. Its
     * answers pick the Bluetooth icon and decide whether starting a scene is allowed.
     */
    private BindServiceHelper bandManager;
    private TextView sceneNameText,regionText, useCountText, buttonText, downloadSizeText, slashText, fileSizeText;
    private TextView introduceText;
    private ImageView btConnectImage, downloadImage, startImage;
    private ImageView tagImage1, tagImage2, tagImage3; // 模式标签
    private ProgressBar progressBar;
    private ViewPager viewPager; // 全景图片轮播
    private RecyclerView recyclerView; // 展示排名
    private boolean autoScroll, paused, sceneLoading; // 是否需要自动滚动、是否暂停滚动、是否正在加载Unity
    /**
     * Kept after a 3D scene is launched so that UnityRestartReceiver can start the same activity
     * again with the same extras. It stays null until such a launch happens.
     */
    private Intent launchIntent; // 启动Intent
    private CheckView focusedView; // 当前哪一个View有选中
    private LinearLayoutManager layoutManager;
    private Dialog dialog;
    private UnityRestartReceiver unityRestartReceiver;
    private SharedPreferences prefs;
    /**
     * pageIndex is the carousel page the next autoScrollRunnable tick will show and cycles 0, 1,
     * 2. selectedTagIndex is the tag image that is currently highlighted, which onPageSelected
     * clears before marking the new page.
     */
    private int pageIndex, selectedTagIndex;

    /**
     * Matched in onRequestPermissionsResult. Both the dialog and the Bluetooth icon pass this
     * code, so their permission results are handled the same way.
     */
    private final int permissionRequestCode = 200;
    private final String logTag = "RouteFragment";
    /**
     * The two values showHintDialog switches on to choose the dialog text and whether confirming
     * opens device selection.
     */
    private final int hintTypeNotPaired = 0;
    private final int hintTypeVirtual = 1;

    // 排名请求是否正在加载
    private boolean rankingLoading;
    // 排名列表
    private List<ScoreItem> rankingList = new ArrayList<>(20);
    // 排名Adapter
    private SceneRankingAdapter rankingAdapter;
    // 开启自动滚动
    private Runnable autoScrollRunnable = new Runnable() {
        // Reposts itself every 3000 ms whether or not autoScroll is set, so only removeCallbacks
        // in hideKeyboard or onStop ends the loop. autoScroll becomes true only after the panorama
        // bitmap has loaded and the real adapter is in place.
        @Override
        public void run() {
            if (autoScroll) {
                viewPager.setCurrentItem(pageIndex, true);
                // The carousel is fixed at three pages. Starting from 0, successive ticks show
                // pages 0, 1, 2, then 0 again.
                if(pageIndex == 2) pageIndex = 0;
                else pageIndex ++;
            }  // 设置当前页面
            getHandler().postDelayed(this, 3000);
        }
    };

    // 定义一个静态handler内部类
    private static class DownloadHandler extends Handler {
        //定义一个弱引用的RouteIntroduceFragment
        private WeakReference<RouteIntroduceFragment> fragmentRef;

        /**
         * A weak reference lets the fragment be collected while the shared downloader still holds
         * this handler. Messages that arrive after that are dropped by the null check.
         */
        private DownloadHandler(RouteIntroduceFragment fragment) {
            //创建RouteIntroduceFragment的弱引用
            fragmentRef = new WeakReference<RouteIntroduceFragment>(fragment);
        }

        /**
         * Message codes: 2 carries a ReadableCount for progress, 0 carries the relative path of a
         * failed download, and 1 carries the path of a finished one. The downloader is shared, so
         * each branch compares paths and ignores messages about other scenes.
         */
        @Override
        public void handleMessage(Message msg) {
            final RouteIntroduceFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case 2:
                        // The ReadableCount title holds the relative path of the download it
                        // reports on. getCount feeds the progress bar, and formatTotal becomes the
                        // downloaded-size label.
                        ReadableCount readableCount = (ReadableCount) msg.obj;
                        if (readableCount.getTitle().equals(fragment.sceneInfo.getRelativePath())) {
                            fragment.progressBar.setProgress(readableCount.getCount());
                            fragment.downloadSizeText.setText(readableCount.formatTotal());
                        }
                        break;
                    case 0:
                        String failedPath = (String) msg.obj;
                        if (fragment.sceneInfo.getRelativePath().equals(failedPath)) {
                            // On failure the mode returns to 0 so the button offers the download
                            // again. The hidden progress bar would drop focus, so focus goes back
                            // to the start image when that is where the user was.
                            fragment.sceneInfo.setMode((byte) 0);
                            fragment.setButtonState((byte) 0);
                            if (fragment.focusedView == CheckView.BTN_START) {
                                fragment.startImage.requestFocus();
                            }
                            fragment.showToast("下载失败！");
                        }
                        break;
                    case 1:
                        String finishedPath = (String) msg.obj;
                        if (fragment.sceneInfo.getRelativePath().equals(finishedPath)) {
                            // A finished download moves the scene to mode 1 and shows the start
                            // label. Focus is handed from the now-hidden progress bar to the start
                            // image.
                            fragment.sceneInfo.setMode((byte) 1);
                            fragment.setButtonState((byte) 1);
                            if (fragment.focusedView == CheckView.BTN_START) {
                                fragment.startImage.requestFocus();
                            }
                        }
                        break;
                }
            }
        }
    }

    // 定义一个handler，监听用户下载操作
    private DownloadHandler downloadHandler;
    /**
     * Fetched lazily in setButtonState(2). The download branch of onClick calls setButtonState(2)
     * before startDownload, so this field is set by the time it is used.
     */
    private SceneDownloader downloader;

    /*
     * 设置按钮属性
     */
    private void setButtonState(byte state) {
        // States 0 and 1 both show the start image and hide the progress widgets, differing only
        // in the label. State 2 swaps in the progress bar and size texts. Any other value changes
        // nothing.
        switch (state) {
            case 0:
                startImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                slashText.setVisibility(View.INVISIBLE);
                downloadSizeText.setVisibility(View.INVISIBLE);
                buttonText.setText("下载场景");
                break;
            case 1:
                startImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                slashText.setVisibility(View.INVISIBLE);
                downloadSizeText.setVisibility(View.INVISIBLE);
                buttonText.setText("立即开始");
                break;
            case 2:
                startImage.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                slashText.setVisibility(View.VISIBLE);
                downloadSizeText.setVisibility(View.VISIBLE);
                // The handler is reattached on every entry to state 2. Progress for the shared
                // downloader therefore goes to whichever fragment most recently entered this
                // state.
                if (downloader == null) downloader = SceneDownloader.getInstance();
                if (downloadHandler == null) downloadHandler = new DownloadHandler(this);
                downloader.setHandler(downloadHandler);
                break;
        }
    }

    /*
     * 绑定场景全景图和基础信息
     */
    private void bindScene(final VrScene scene) {
        // A scene-less adapter is set first while the panorama loads. It is replaced once the
        // bitmap's size is known.
        viewPager.setAdapter(new ViewPagerAdapter(activity));
        // The first panorama is loaded as a bitmap only to learn its aspect ratio for sizing the
        // pager.
        Glide.with(this).load(scene.getViewOneUrl())
                .asBitmap().into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(final Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                postToUi(new Runnable() {
                    @Override
                    public void run() {
                        // The pager is 44% of the screen width, and its height follows the
                        // bitmap's ratio. On a 1920 px wide screen with a 2000x1000 bitmap, the
                        // width is 844.8, cast to 844, and the height is 844.8*1000/2000 = 422.4,
                        // cast to 422.
                        double windowWidthRatio = 0.44;
                        double windowWidth = getResources().getDisplayMetrics().widthPixels * windowWidthRatio;
                        ViewGroup.LayoutParams viewPagerParams = viewPager.getLayoutParams();
                        viewPagerParams.width = (int) windowWidth;
                        viewPagerParams.height = (int) (windowWidth * bitmap.getHeight() / bitmap.getWidth());
                        viewPager.setLayoutParams(viewPagerParams);
                        viewPager.setAdapter(new ViewPagerAdapter(activity, scene));
                        // Starts the carousel and allows page changes. loadData also posts this
                        // runnable on each load.
                        getHandler().post(autoScrollRunnable);
                        autoScroll = true;
                        paused = false;
                    }
                });
            }
        });

        // The text views are filled at once, without waiting for the image load.
        useCountText.setText(scene.getTraffic());
        fileSizeText.setText(scene.formatFileSize());
        sceneNameText.setText(scene.getName());
        introduceText.setText(scene.getContent());
        // When the scene has no area, a fixed placeholder label is shown instead of null.
        regionText.setText(scene.getArea() == null ? "虚拟" : scene.getArea());
    }

    /*
     * 展示对话框
     */
    private void showHintDialog(final int type) {
        // 填充对话框的布局
        View view = getLayoutInflater(null).inflate(R.layout.dialog_notify, new LinearLayout(activity));
        // The content text comes from the freshly inflated layout. Each call builds a new view,
        // which replaces the dialog's content further down.
        TextView contentText = (TextView) view.findViewById(R.id.tv_text);
        // 初始化控件
        switch (type) {
            // The type picks the message. A type other than the two known ones leaves the layout's
            // default text.
            case hintTypeNotPaired:
                contentText.setText("未对设备进行配对，前往设置？");
                break;
            case hintTypeVirtual:
                contentText.setText("虚拟场景需连接奇动应用宝方可使用！");
                break;
        }
        // 为按钮绑定事件
        final RelativeLayout confirmLayout = (RelativeLayout) view.findViewById(R.id.ly_confirm);
        final RelativeLayout cancelLayout = (RelativeLayout) view.findViewById(R.id.ly_cancel);
        // Lets left and right presses on the remote move between the two dialog buttons.
        confirmLayout.setNextFocusRightId(R.id.ly_cancel);
        cancelLayout.setNextFocusLeftId(R.id.ly_confirm);

        // Both buttons share this listener, and every click dismisses the dialog. Only confirm on
        // the not-paired hint goes further: it checks the location permission, then either opens
        // device selection or requests the permission, whose answer arrives in
        // onRequestPermissionsResult.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog != null) dialog.dismiss();
                if (type == hintTypeNotPaired && view.getId() == R.id.ly_confirm) { // 跳转设备选择页面
                    int permissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                        activity.startFragment(DeviceChooseFragment.class);
                    } else {
                        // When a rationale should be shown, the code only logs it before
                        // requesting the permission again.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION))
                            Log.i(logTag, "This need some explain");
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                    }
                }
            }
        };
        confirmLayout.setOnClickListener(clickListener);
        cancelLayout.setOnClickListener(clickListener);

        // The focused button gets the theme's transparent color, and losing focus clears the
        // background.
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) { // Focus
                    switch (view.getId()) {
                        case R.id.ly_confirm: // 确认
                            confirmLayout.setBackgroundColor(getColor(R.color.theme_transparent_color));
                            break;
                        case R.id.ly_cancel: // 取消
                            cancelLayout.setBackgroundColor(getColor(R.color.theme_transparent_color));
                            break;
                    }
                } else { // Not Focus
                    switch (view.getId()) {
                        case R.id.ly_confirm: // 确认
                            confirmLayout.setBackground(null);
                            break;
                        case R.id.ly_cancel: // 取消
                            cancelLayout.setBackground(null);
                            break;
                    }
                }
            }
        };
        confirmLayout.setOnFocusChangeListener(focusChangeListener);
        cancelLayout.setOnFocusChangeListener(focusChangeListener);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The dialog is created once and then reused. On first creation the window is made
        // fullscreen and centered at 40% of the screen width and 30% of its height, so a 1920x1080
        // screen gives 768x324. Later calls dismiss it and swap in the new content view, keeping
        // those window settings.
        if (dialog == null) {
            // 创建出自定义样式的dialog
            dialog = new Dialog(activity, R.style.DialogStyle);
            dialog.setContentView(view);
            if (dialog.getWindow() == null) {
                Log.w(logTag, "Dialog getWindow() return null!");
            } else {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
                attributes.gravity = Gravity.CENTER;
                attributes.width = displayMetrics.widthPixels * 4 / 10;
                attributes.height = displayMetrics.heightPixels * 3 / 10;
                // The changed attributes are pushed to the window through the dialog's own
                // attribute callback.
                dialog.onWindowAttributesChanged(attributes);
            }
        } else {
            dialog.dismiss();
            dialog.setContentView(view);
        }
        // 显示dialog
        dialog.show();
    }

    /*
     * 获取场景按钮状态
     */
    private byte getSceneState() {
        // A scene with a task in SceneDownloader's map, keyed by relative path, counts as
        // downloading. Otherwise the local file decides the state. VR scenes are looked up by
        // relative path, and 2D scenes by file stem.
        int sceneState;
        if (SceneDownloader.getTaskMap().containsKey(sceneInfo.getRelativePath())) { // 如果进行着下载
            sceneState = 2;
        } else { // 否则按文件大小判断
            File sceneFile = null;
            if (sceneInfo.isVr()) {
                sceneFile = FileUtil.getSceneFile(activity, sceneInfo.getRelativePath());
            } else {
                sceneFile = FileUtil.getTwoSceneFile(activity, sceneInfo.getFileStem());
            }
            if (sceneFile != null && sceneFile.exists()) { // 文件是否存在
                // Only an exact byte length equal to getFileSize counts as ready. Any other
                // length, such as a partial download, deletes the file and reports 0. This makes
                // calling the method a possible deletion.
                if (sceneFile.length() == sceneInfo.getFileSize()) { // 判断文件大小是否相等
                    sceneState = 1;
                } else { // 删除原旧的文件
                    Log.w(logTag, "The real file size is " + sceneFile.length() + " and right file size is " + sceneInfo.getFileSize());
                    FileUtil.deleteRecursively(sceneFile);
                    sceneState = 0;
                }
            } else {
                sceneState = 0;
            }
        }
        return (byte) sceneState;
    }

    /**
     * Looks up the views, sizes several of them from the screen metrics, picks the initial
     * Bluetooth icon and registers the three receivers that onDestroy unregisters.
     */
    @Override
    protected void initViews() {
        setTitleBarHidden(true);
        // 设置当前选中的是开始按钮
        focusedView = CheckView.BTN_START;
        btConnectImage = findView(R.id.img_bt_connect);
        downloadImage = findView(R.id.img_download);
        startImage = findView(R.id.img_start);
        tagImage1 = findView(R.id.img_tag1);
        tagImage2 = findView(R.id.img_tag2);
        tagImage3 = findView(R.id.img_tag3);

        sceneNameText = findView(R.id.tv_scene_name);
        introduceText = findView(R.id.tv_introduce);
        regionText = findView(R.id.tv_region);
        useCountText = findView(R.id.tv_use_count);
        buttonText = findView(R.id.tv_btn_text);
        downloadSizeText = findView(R.id.tv_download_size);
        slashText = findView(R.id.tv_slash);
        fileSizeText = findView(R.id.tv_file_size);
        progressBar = findView(R.id.progressBar);
        viewPager = findView(R.id.viewPager);
        recyclerView = findView(R.id.recyclerView);

        rankingAdapter = new SceneRankingAdapter(activity, rankingList);
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(rankingAdapter);

        // The ranking list gets a focus listener so it can pass focus on to its first attached
        // row.
        btConnectImage.setOnFocusChangeListener(this);
        downloadImage.setOnFocusChangeListener(this);
        startImage.setOnFocusChangeListener(this);
        recyclerView.setOnFocusChangeListener(this);

        btConnectImage.setOnClickListener(this);
        downloadImage.setOnClickListener(this);
        startImage.setOnClickListener(this);

        progressBar.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);

        // The three tag dots are squares with a side of one hundredth of the screen height, so a
        // 1080 px tall screen gives 10 px. All three share the same params object.
        int height = getResources().getDisplayMetrics().heightPixels;
        int width = getResources().getDisplayMetrics().widthPixels;
        int length = height / 100;
        ViewGroup.LayoutParams params = tagImage1.getLayoutParams();
        params.width = length;
        params.height = length;
        tagImage1.setLayoutParams(params);
        tagImage2.setLayoutParams(params);
        tagImage3.setLayoutParams(params);

        params = progressBar.getLayoutParams();
        // The progress bar is 39/145 of the screen width, with height at an 82:515 ratio. A 1920
        // px wide screen gives 1920*39/145 = 516.4, cast to 516, and a height of 516*82/515 =
        // 82.2, cast to 82.
        length = (int) (width * 39 / 145f);
        int barHeight = (int) (length * 82 / 515f);
        params.width = length;
        params.height = barHeight;

        progressBar.setLayoutParams(params);
        params = startImage.getLayoutParams();
        // The start image scales from the bar: width times 543/515 and height times 55/41. With
        // the bar above, that is 544 by 110 px.
        params.width = (int) (length * 543 / 515f);
        params.height = (int) (barHeight * 55 / 41f);
        startImage.setLayoutParams(params);

        Space headSpace = findView(R.id.space_head);
        params = headSpace.getLayoutParams();
        // The head space is 6% of the screen height wide, so 1080 px gives 64.8, cast to 64.
        params.width = (int) (6 * height / 100f);
        headSpace.setLayoutParams(params);

        // The cast requires fileSizeText to sit in a PercentRelativeLayout.
        PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) fileSizeText.getLayoutParams();
        // The right margin is 51% of the width plus half the gap between 44% of the width and the
        // bar width. At 1920 px wide that is 979.2 + (844.8 - 516) / 2 = 1143.6, cast to 1143.
        layoutParams.rightMargin = (int) (51 * width / 100f + (44 * width / 100f - length) / 2f);
        fileSizeText.setLayoutParams(layoutParams);

        prefs = getPrefs();

        bandManager = BindServiceHelper.getInstance();
        // The icon shows connected when the sensor service runs, or when in pedometer mode with
        // any band service running. The unfocused icon variants are used here because focus has
        // not been placed yet.
        if (bandManager.isSensorServiceRunning()) {
            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
        } else if (BaseApplication.isPedometerSport() && bandManager.isAnyBandServiceRunning()) {
            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
        } else {
            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
        }

        unityRestartReceiver = new UnityRestartReceiver();
        // Each receiver is registered on the host activity for one custom action and must be
        // unregistered on that activity in onDestroy.
        activity.registerReceiver(unityRestartReceiver, new IntentFilter("com.quasanor.VRSportTV.action.UnityRestart.One"));
        bandConnectReceiver = new BandConnectReceiver();
        activity.registerReceiver(bandConnectReceiver, new IntentFilter("com.quasanor.VRSportTV.action.BandConnect"));
        sensorConnectReceiver = new ConnectReceiver();
        activity.registerReceiver(sensorConnectReceiver, new IntentFilter("com.quasanor.VRSportTV.action.SensorConnect"));
    }

    // 监听当前页面变化，更新模式标签
    @Override
    public void onPageSelected(final int position) {
        // 重置之前选中模式
        switch (selectedTagIndex) {
            // Clears the previously highlighted dot, then highlights the dot for the new page. A
            // position above 2 highlights nothing but is still stored.
            case 0:
                tagImage1.setImageResource(R.drawable.tag_no_check);
                break;
            case 1:
                tagImage2.setImageResource(R.drawable.tag_no_check);
                break;
            case 2:
                tagImage3.setImageResource(R.drawable.tag_no_check);
                break;
        }
        // 设置选中的模式
        switch (position) {
            case 0:
                tagImage1.setImageResource(R.drawable.tag_check);
                break;
            case 1:
                tagImage2.setImageResource(R.drawable.tag_check);
                break;
            case 2:
                tagImage3.setImageResource(R.drawable.tag_check);
                break;
        }
        selectedTagIndex = position;
    }

    /**
     * Needed by the interface. Only page selection matters here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Needed by the interface and intentionally left empty.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /* *************************************************************
     *                          消息处理回调
     * *************************************************************
     */

    @Override
    protected void onMessageError(Message msg) {
        switch (msg.what) {
            // A failed request 50 ends a ranking load. Clearing the flag lets the ranking request
            // and list paging run again.
            case 50:
                rankingLoading = false;
                break;
        }
    }

    @Override
    protected void onMessageSuccess(Message msg) {
        switch (msg.what) {
            // Rows for request 50 are appended to rankingList, each with a head URL from a logo path
            // under the app server.
            case 50:
                // A null response or null message skips adding rows. The loading flag is still
                // cleared below, so the list is usable again.
                BaseResponse rankingResponse = (BaseResponse) msg.obj;
                if (rankingResponse != null && rankingResponse.getMessage() != null) {
                    // The message is cast without a check and is expected to hold a list of
                    // RankingInfo.
                    List<RankingInfo> rankingInfos = (List<RankingInfo>) rankingResponse.getMessage();
                    ScoreItem scoreItem;
                    for (RankingInfo info : rankingInfos) {
                        scoreItem = new ScoreItem();
                        // Each row shows the user's cycling distance as its score and the user
                        // name as its label.
                        scoreItem.setScore(info.getCyclingDistance());
                        scoreItem.setLabel(info.getUserName());
                        scoreItem.setHeadUrl("http://www.app-server.example/vrbicycle" + info.getUserLogo());
                        rankingList.add(scoreItem);
                    }
                    rankingAdapter.notifyDataSetChanged();
                }
                rankingLoading = false;
                // If focus was on the list while it loaded, it is requested again. onFocusChange
                // then passes it to the first row that now exists.
                if (focusedView == CheckView.RECYCLER_VIEW) recyclerView.requestFocus();
                break;
        }
    }

    /*
     * 获取当前类的xml资源
     */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_route_introduce;
    }

    /**
     * Hiding the keyboard also stops the carousel and marks it paused, so onResume restarts it.
     */
    @Override
    public void hideKeyboard() {
        super.hideKeyboard();
        getHandler().removeCallbacks(autoScrollRunnable);
        paused = true;
    }

    /*
     * 获取背景xml
     */
    @Override
    protected int getBackgroundRes() {
        return R.color.sport_bg;
    }

    /*
     * 加载数据
     */
    @Override
    public void loadData() {
        // 获取当前的场景数据
        Bundle bundle = getArgs();
        // The scene must be passed under the "sceneInfo" key. Without it, loading fails at once
        // with a NullPointerException.
        VrScene vrSceneBean = bundle.getParcelable("sceneInfo");
        if (vrSceneBean == null) {
            throw new NullPointerException("The sceneInfoBean is null!");
        }
        // The first load always binds because sceneInfo starts null. Later loads rebind, with a
        // new adapter and image fetch, only when the scene id or VR flag differs. The same scene
        // just refreshes its state.
        if (sceneInfo == null || vrSceneBean.isVr() != sceneInfo.isVr() || !vrSceneBean.getSceneId().equals(sceneInfo.getSceneId())) {
            bindScene(vrSceneBean);
        }
        // The field takes the new parcel even when nothing is rebound, so the mode set next lives
        // on the fresh object.
        sceneInfo = vrSceneBean;
        // The state is recomputed on every load. This can delete a local file whose size does not
        // match.
        sceneInfo.setMode(getSceneState());
        setButtonState(sceneInfo.getMode());

        // Restarts the carousel on each load.
        getHandler().post(autoScrollRunnable);
        paused = false;

        // 请求排名
        if (!rankingLoading && NetworkUtil.isNetworkAvailable(activity)) {
            // The flag blocks a second request and freezes list paging until the reply or error
            // clears it. The list is emptied first so old rows do not mix with new ones.
            rankingLoading = true;
            rankingList.clear();
            rankingAdapter.notifyDataSetChanged();

            // The request body is the scene kind, "vr" or "2d", followed by the scene id, sent as
            // request 50.
            List<Object> msgBody = new ArrayList<>(2);
            msgBody.add(sceneInfo.isVr() ? "vr" : "2d");
            msgBody.add(sceneInfo.getSceneId());
            getRequestSimple(50, msgBody);
        }

        switch (focusedView) {
            case IMG_BT_CONNECT:
                btConnectImage.requestFocus();
                break;
            case IMG_DOWNLOAD:
                downloadImage.requestFocus();
                break;
            case BTN_START:
                // While downloading, the start image is gone, so focus is given to the progress
                // bar.
                if (sceneInfo.getMode() == 2) {
                    progressBar.requestFocus();
                } else {
                    startImage.requestFocus();
                }
                break;
        }
    }

    /*
     * 重载事件，处理手机按键点击事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The four arrow keys are always reported as consumed, even when focus does not move. Any
        // other key is passed on. Each focus move also updates focusedView so later keys start
        // from the right place.
        boolean consumed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                switch (focusedView) {
                    case RECYCLER_VIEW: // 当前RecyclerView，改变选择项
                        if (!rankingLoading) {
                            // Paging up works on rows that are already laid out. While the ranking
                            // request is loading, up does nothing in the list.
                            int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
                            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                            // Step size is findLastCompletelyVisibleItemPosition() minus
                            // findFirstCompletelyVisibleItemPosition(). When the latter is 0, up leaves the
                            // list for the Bluetooth button.
                            int position = layoutManager.findLastCompletelyVisibleItemPosition() - firstItemIndex;
                            if (firstItemIndex == 0) {
                                btConnectImage.requestFocus();
                                focusedView = CheckView.IMG_BT_CONNECT;
                            } else {
                                // One more row is stepped back when a partly visible row sits
                                // above the first full one. For first visible 7, first full 8 and
                                // last full 12, the step is 4 and the target is 8-4-1 = 3. If the
                                // first visible row were also 8, the target would be 4.
                                position = firstVisibleIndex == firstItemIndex
                                        ? firstItemIndex - position : firstItemIndex - position - 1;
                                // A page larger than the rows above clamps at the top of the list.
                                if (position < 0) position = 0;
                                recyclerView.scrollToPosition(position);
                                // Focus goes to the view that was first visible before the scroll,
                                // looked up from the current layout since scrollToPosition only
                                // schedules the move.
                                layoutManager.findViewByPosition(firstVisibleIndex).requestFocus();
                            }
                        }
                        break;
                    case BTN_START:
                        // Up from the start button goes to the Bluetooth icon. Up from either icon
                        // is left to the default branch and does nothing.
                        btConnectImage.requestFocus();
                        focusedView = CheckView.IMG_BT_CONNECT;
                        break;
                    default:
                        break;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switch (focusedView) {
                    case IMG_BT_CONNECT:
                    case IMG_DOWNLOAD:
                        // During a download the start button is hidden, so down goes straight to
                        // the ranking list.
                        if (sceneInfo.getMode() == 2) {
                            recyclerView.requestFocus();
                            focusedView = CheckView.RECYCLER_VIEW;
                        } else {
                            startImage.requestFocus();
                            focusedView = CheckView.BTN_START;
                        }
                        break;
                    case RECYCLER_VIEW:
                        if (!rankingLoading) {
                            int lastItemIndex = layoutManager.findLastVisibleItemPosition();
                            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                            int position = layoutManager.findLastCompletelyVisibleItemPosition();
                            // Moves forward by pageSize from findLastCompletelyVisibleItemPosition(), plus one
                            // unless findLastVisibleItemPosition() equals it. For example, first and last completely
                            // visible 0 and 4 with last visible 4 move to 8. Past the end, the position is clamped
                            // to the last row.
                            int pageSize = position - firstItemIndex;
                            // Nothing happens when findLastCompletelyVisibleItemPosition() is already the last row.
                            if (position != rankingList.size() - 1) { // 不是最后一个元素
                                // When the last visible row is only partly shown, the jump adds
                                // one more row. For first full 0, last full 4 and last visible 5,
                                // the target is 4+4+1 = 9, and with 8 rows it clamps to 7.
                                position = lastItemIndex == position
                                        ? pageSize + position :
                                        pageSize + position + 1;
                                if (position >= rankingList.size()) { // 要超过最大值
                                    position = rankingList.size() - 1;
                                }
                                recyclerView.scrollToPosition(position);
                                // Focus goes to the row that was last visible before the scroll,
                                // found in the layout that is still current.
                                layoutManager.findViewByPosition(lastItemIndex).requestFocus();
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switch (focusedView) {
                    case RECYCLER_VIEW:
                        // Left from the list returns to the start button only when it is visible,
                        // that is, when not downloading.
                        if (sceneInfo.getMode() != 2) {
                            startImage.requestFocus();
                            focusedView = CheckView.BTN_START;
                        }
                        break;
                    case IMG_DOWNLOAD:
                        btConnectImage.requestFocus();
                        focusedView = CheckView.IMG_BT_CONNECT;
                        break;
                    default:
                        break;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switch (focusedView) {
                    // Right from the start button enters the list, and right from the Bluetooth
                    // icon moves to the download icon.
                    case BTN_START:
                        recyclerView.requestFocus();
                        focusedView = CheckView.RECYCLER_VIEW;
                        break;
                    case IMG_BT_CONNECT:
                        downloadImage.requestFocus();
                        focusedView = CheckView.IMG_DOWNLOAD;
                        break;
                    default:
                        break;
                }
                break;
            default:
                consumed = false;
                break;
        }
        return consumed;
    }

    // 获取Band绑定的回调
    private BandConnectReceiver bandConnectReceiver;
    // 获取Sensor自行车绑定的回调
    private ConnectReceiver sensorConnectReceiver;

    /*
     * Sensor连接状态改变，更新图标
     */
    private class ConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "isConnect" extra reports the sensor's state and is read without a null check on
            // the extras. A lost sensor still counts as connected in pedometer mode while a band
            // service runs. The focused or unfocused variant follows focusedView.
            if (intent.getExtras().getBoolean("isConnect")) {
                if (focusedView == CheckView.IMG_BT_CONNECT) {
                    btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                } else {
                    btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                }
            } else if (BaseApplication.isPedometerSport() && bandManager.isAnyBandServiceRunning()) {
                if (focusedView == CheckView.IMG_BT_CONNECT) {
                    btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                } else {
                    btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                }
            } else {
                if (focusedView == CheckView.IMG_BT_CONNECT) {
                    btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_check);
                } else {
                    btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                }
            }
        }
    }

    /*
     * 手环连接状态改变，更新图标
     */
    private class BandConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Band broadcasts matter only in pedometer mode and are ignored otherwise. When the
            // band drops, a running sensor service still keeps the connected icon.
            if (BaseApplication.isPedometerSport()) {
                if (intent.getExtras().getBoolean("isConnect")) { // 是否连接
                    if (focusedView == CheckView.IMG_BT_CONNECT) {
                        btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                    } else {
                        btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                    }
                } else if (bandManager.isSensorServiceRunning()) {
                    if (focusedView == CheckView.IMG_BT_CONNECT) {
                        btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                    } else {
                        btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                    }
                } else {
                    if (focusedView == CheckView.IMG_BT_CONNECT) {
                        btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_check);
                    } else {
                        btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                    }
                }
            }
        }
    }

    /*
     * 主线程事件，处理Unity切换
     */
    private class UnityRestartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Restarts whatever launchIntent was last built in onClick, 2000 ms after the
            // broadcast arrives.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(launchIntent);
                }
            }, 2000);
        }
    }

    /*
     * 获取申请权限结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this fragment's code is handled. A grant opens device selection, and a denial does
        // nothing.
        switch (requestCode) {
            case permissionRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    activity.startFragment(DeviceChooseFragment.class);
                }
                break;
        }
    }

    /*
     * 根据按钮点击事件，处理相关业务逻辑
     */
    @Override
    public void onClick(View view) {
        // The download icon opens the offline scene list, and the Bluetooth icon opens device
        // selection after the location permission check. The start image either starts a download
        // in mode 0 or launches the scene.
        switch (view.getId()) {
            case R.id.img_download:
                activity.startFragment(OfflineSceneFragment.class);
                break;
            case R.id.img_bt_connect:
                int permissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                    activity.startFragment(DeviceChooseFragment.class);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION))
                        Log.i(logTag, "This need some explain");
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                }
                break;
            case R.id.img_start:
                // Any mode other than 0 takes the launch path, after the device checks below.
                if (sceneInfo.getMode() != 0) {
                    // Pedometer mode needs a running band service and turns VR scenes away with
                    // the virtual hint. Other modes need the sensor service. In each failing case
                    // a dialog is shown and the method returns.
                    if (BaseApplication.isPedometerSport()) {
                        if (!bandManager.isAnyBandServiceRunning()) {
                            showHintDialog(hintTypeNotPaired);
                            return;
                        } else if (sceneInfo.isVr()) {
                            showHintDialog(hintTypeVirtual);
                            return;
                        }
                    } else if (!bandManager.isSensorServiceRunning()) {
                        showHintDialog(hintTypeNotPaired);
                        return;
                    }
                    // Guards against a second launch while one is starting. The flag is reset
                    // right after startActivity, or when the scene file is missing.
                    if (sceneLoading) {
                        showToast("场景加载中……");
                    } else {
                        sceneLoading = true;
                        if (sceneInfo.isVr()) { // 加载3D场景
                            // Only existence is checked here. Size validation happens in
                            // getSceneState.
                            File sceneFile = FileUtil.getSceneFile(activity, sceneInfo.getRelativePath());
                            if (sceneFile == null || !sceneFile.exists()) {
                                showToast("请先下载场景文件！");
                                sceneLoading = false;
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("type", "one");
                                bundle.putString("sceneId", sceneInfo.getSceneId());
                                bundle.putString("sceneName", sceneInfo.getName());
                                // Profile values come from preferences. Missing ones default to
                                // empty strings, weight 45 and height 170.
                                bundle.putString("nickname", prefs.getString("nickname", ""));
                                bundle.putString("headUrl", prefs.getString("headUrl", ""));
                                bundle.putInt("weight", prefs.getInt("weight", 45));
                                bundle.putInt("height", prefs.getInt("height", 170));
                                bundle.putSerializable("deviceType", BaseApplication.getCurrentSportType());
                                // dataFrom is "all" with both sensor and band running, "sensor"
                                // with only the sensor, and "band" otherwise. bandType follows
                                // FITBandConnectService.isConnected whenever a band is involved.
                                if (bandManager.isSensorServiceRunning()) {
                                    if (bandManager.isAnyBandServiceRunning()) {
                                        bundle.putString("dataFrom", "all");
                                        if (FITBandConnectService.isConnected) {
                                            bundle.putString("bandType", "fit");
                                        } else {
                                            bundle.putString("bandType", "r5s");
                                        }
                                    } else {
                                        bundle.putString("dataFrom", "sensor");
                                    }
                                } else {
                                    bundle.putString("dataFrom", "band");
                                    if (FITBandConnectService.isConnected) {
                                        bundle.putString("bandType", "fit");
                                    } else {
                                        bundle.putString("bandType", "r5s");
                                    }
                                }
                                // The configure string joins fields with "@" in a fixed order:
                                // scene id, then file URLs for the unity3D asset, the two-D asset
                                // and the scene file, then the scene name, then the exploded-view
                                // image URL, and finally five constant values. The receiver reads
                                // these fields by position.
                                StringBuilder stringBuilder = new StringBuilder();
                                stringBuilder.append(sceneInfo.getSceneId()).append("@");
                                File file = new File(FileUtil.getExternalDir(activity) + "vrScene/unity3D/", sceneInfo.getUnity3DPath());
                                stringBuilder.append("file://").append(file.getAbsolutePath()).append("@");
                                file = new File(FileUtil.getExternalDir(activity) + "vrScene/two/", sceneInfo.getUnity2DPath());
                                stringBuilder.append("file://").append(file.getAbsolutePath()).append("@");
                                // The absolute File is appended directly, and its toString gives
                                // the same path text as the getAbsolutePath calls beside it.
                                stringBuilder.append("file://").append(sceneFile.getAbsoluteFile()).append("@");
                                stringBuilder.append(sceneInfo.getName()).append("@");
                                file = new File(FileUtil.getExternalDir(activity) + "pic/", sceneInfo.getExplodedViewPath());
                                stringBuilder.append("file://").append(file.getAbsoluteFile()).append("@");
                                stringBuilder.append("0@").append("1@").append("0@").append("10@").append("0");
                                bundle.putString("configure", stringBuilder.toString());
                                // A vrType of "2" selects Rowing, and any other value selects
                                // Riding.
                                if (sceneInfo.getVrType().equals("2")) {
                                    bundle.putString("raceType", "Rowing");
                                } else {
                                    bundle.putString("raceType", "Riding");
                                }
                                // Saved in the field so UnityRestartReceiver can repeat this
                                // launch.
                                launchIntent = new Intent(activity, UnityActivity.class);
                                launchIntent.putExtras(bundle);
                                startActivity(launchIntent);
                                sceneLoading = false; // 加载成功，重置数据正在加载的状态
                            }
                        } else { // 加载2D场景
                            Bundle bundle = new Bundle();
                            // The frame rate is stored as text and parsed here. A non-numeric
                            // value throws NumberFormatException before the activity starts.
                            bundle.putFloat("frameRate", Float.valueOf(sceneInfo.getFrameRate()));
                            bundle.putFloat("playRate", sceneInfo.getRatio());
                            bundle.putString("vrId", sceneInfo.getSceneId());
                            bundle.putString("filename", sceneInfo.getRelativePath());
                            Intent intent = new Intent(activity, VideoActivity.class);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            sceneLoading = false; // 加载成功，重置数据正在加载的状态
                        }
                    }
                } else {
                    // setButtonState(2) must run before startDownload because it fetches the
                    // downloader and attaches the handler. Progress is reset and focus moves to
                    // the bar that replaced the hidden start image.
                    sceneInfo.setMode((byte) 2);
                    setButtonState((byte) 2);
                    downloader.startDownload(activity, sceneInfo);
                    progressBar.setProgress(0);
                    progressBar.requestFocus();
                }
                break;
        }
    }

    /*
     * 重载界面销毁事件
     */
    @Override
    public void onDestroy() {
        // Pairs with the three registrations in initViews. Unregistering a receiver that is not
        // registered makes the platform throw.
        super.onDestroy();
        // 释放广播监听
        activity.unregisterReceiver(unityRestartReceiver);
        activity.unregisterReceiver(bandConnectReceiver);
        activity.unregisterReceiver(sensorConnectReceiver);
    }

    /*
     * 组件Focus监听改变事件，处理图标选中效果
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // In pedometer mode a running band or sensor service counts as connected. Otherwise only
        // the sensor service does. Gaining or losing focus picks the checked or unchecked variant
        // of the same icon.
        switch (view.getId()) {
            case R.id.img_bt_connect:
                if (hasFocus) { // Focus
                    if (BaseApplication.isPedometerSport()) {
                        if (bandManager.isAnyBandServiceRunning() || bandManager.isSensorServiceRunning()) {
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                        } else {
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_check);
                        }
                    } else {
                        if (bandManager.isSensorServiceRunning()) {
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                        } else {
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_check);
                        }
                    }
                } else { // Not focus
                    if (BaseApplication.isPedometerSport()) {
                        if (bandManager.isAnyBandServiceRunning() || bandManager.isSensorServiceRunning()) {
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                        } else {
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                        }
                    } else {
                        if (bandManager.isSensorServiceRunning()) {
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                        } else {
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                        }
                    }
                }
                break;
            case R.id.img_download:
                if (hasFocus) { // Focus
                    downloadImage.setImageResource(R.drawable.tag_download_check);
                } else { // Not focus
                    downloadImage.setImageResource(R.drawable.tag_download_no_check);
                }
                break;
            case R.id.img_start: // 开始界面或者下载按钮
                if (hasFocus) { // Focus
                    startImage.setImageResource(R.drawable.route_btn_check_bg);
                } else { // Not focus
                    startImage.setImageResource(R.drawable.route_btn_no_check_bg);
                }
                break;
            case R.id.recyclerView: // 焦点交给第一个子项
                // Focus passes to the first attached child, which is the topmost row currently
                // laid out, not necessarily the list's first item.
                if (hasFocus && recyclerView.getChildAt(0) != null) {
                    recyclerView.getChildAt(0).requestFocus();
                }
                break;
        }
    }

    /*
     * 恢复页面后获取当前fragment，重置处理相关图标显示操作
     */
    @Override
    public void onResume() {
        // When another fragment is current, nothing here runs, so a hidden instance neither
        // restarts the carousel nor takes focus.
        super.onResume();
        if (!(activity.getCurrentFragment() instanceof RouteIntroduceFragment)) return;
        if (paused) {
            getHandler().post(autoScrollRunnable);
            paused = false;
        }

        switch (focusedView) {
            case IMG_BT_CONNECT:
                btConnectImage.requestFocus();
                break;
            case IMG_DOWNLOAD:
                downloadImage.requestFocus();
                break;
            case BTN_START:
                // The start image and progress bar are reset to match the mode before focus is
                // restored. A download may have finished or failed while the fragment was away.
                if (sceneInfo.getMode() == 2) {
                    progressBar.setVisibility(View.VISIBLE);
                    startImage.setVisibility(View.GONE);
                    progressBar.requestFocus();
                } else {
                    startImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    startImage.requestFocus();
                }
                break;
            case RECYCLER_VIEW:
                recyclerView.requestFocus();
                break;
        }
    }

    /*
     * 停止UI组件
     */
    @Override
    public void onStop() {
        // Stopping removes the carousel callbacks and marks them paused, so onResume posts them
        // again.
        super.onStop();
        getHandler().removeCallbacks(autoScrollRunnable);
        paused = true;
    }
}
