/*
 * Drives a remote-control home screen with a five-slot scene carousel, split into a real page
 * (riding, rowing, treadmill categories) and a fictitious page (riding, rowing), plus a Bluetooth
 * button whose icon follows connection broadcasts. initViews sizes views from the screen width and
 * registers two receivers that onDestroy unregisters. loadData restores focus, applies any page
 * change found in the static currentPage, and requests user info and, while loadPending holds, the
 * scene lists. onMessageSuccess sorts replies into five lists and calls bindScenes. onKeyDown
 * moves the hand-tracked focusedView, switches category or page, and rotates the carousel index,
 * gated by loading and loadCount.
 */
package com.quasanor.VRSportTV.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.bean.VrScene;
import com.quasanor.VRSportTV.httpbean.FitSceneInfo;
import com.quasanor.VRSportTV.httpbean.SceneType;
import com.quasanor.VRSportTV.httpbean.TwoSceneInfo;
import com.quasanor.VRSportTV.httpbean.UserInfo;
import com.quasanor.VRSportTV.util.BindServiceHelper;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.solrolin.framework.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class SceneFragment extends BaseFragment implements View.OnClickListener,
        View.OnFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Highlight backgrounds for the page tabs and other navigation items; onGlobalLayout sizes
     * them from realView's measured size, and onFocusChange shows or hides the real and fictitious
     * ones.
     */
    private ImageView myBgImage;
    private ImageView realBgImage;
    private ImageView fictitiousBgImage;
    private ImageView watchBgImage;
    private ImageView rankingBgImage;
    /**
     * Swapped among four drawables: connected or not, each in a focused ("check") and an unfocused
     * ("no_check") variant. The choice comes from service state and focusedView.
     */
    private ImageView btConnectImage;
    private ImageView downloadImage;
    private ImageView headImage;
    /**
     * Category highlights, made visible only while the matching category tab holds focus.
     */
    private ImageView ridingImage;
    private ImageView rowingImage;
    private ImageView treadmillImage;
    private LinearLayout navigationLayout;
    /**
     * Show the name and traffic value of the centred scene; bindScenes updates them together with
     * scene3Image.
     */
    private TextView sceneNameView;
    private TextView useCountView;
    /**
     * Carousel slots from left to right; scene3Image is the centre and the only focusable,
     * clickable slot. bindScenes loads the two neighbours on each side.
     */
    private ImageView scene1Image;
    private ImageView scene2Image;
    private ImageView scene3Image;
    private ImageView scene4Image;
    private ImageView scene5Image;
    /**
     * Wraps the centre image; its background serves as the focus frame for scene3Image and is
     * cleared when focus leaves.
     */
    private RelativeLayout scene3Layout;
    private SharedPreferences prefs;
    private BaseApplication app;
    /**
     * Shared helper queried for whether the sensor or band services run; it decides which
     * Bluetooth icon is shown at start, on focus change and on broadcasts.
     */
    private BindServiceHelper connectionManager;
    private BandConnectReceiver bandReceiver;
    private SensorConnectReceiver sensorReceiver;
    /**
     * Tags the location permission request so onRequestPermissionsResult can tell its own result
     * apart from others.
     */
    private final int requestCode = 200;

    /**
     * Real-page lists are rebuilt from reply 17 and fictitious-page lists from replies to request
     * 5. A type 4 item from reply 17 is added to both the riding and the treadmill list.
     */
    private List<VrScene> ridingRealScenes = new ArrayList<>();
    private List<VrScene> rowingRealScenes = new ArrayList<>();
    private List<VrScene> treadmillRealScenes = new ArrayList<>();
    private List<VrScene> ridingFictitiousScenes = new ArrayList<>();
    private List<VrScene> rowingFictitiousScenes = new ArrayList<>();
    /**
     * Position of the centred scene. One index serves all three real lists and another serves both
     * fictitious lists, and each is reset to 0 whenever the category on its page changes.
     */
    private int realIndex;
    private int fictitiousIndex;
    //已加载完成的虚拟场景类型数
    private int loadCount;
    //标记加载网络是否完成，防止此时点击场景，切换场景时出现读null异常
    private boolean loading;

    /**
     * The fictitious page only ever uses RIDING and ROWING; its treadmill tab is hidden, so
     * switches on fictitiousType omit TREADMILL.
     */
    private enum CurrentType {
        RIDING, ROWING, TREADMILL
    }

    /**
     * Each page keeps its own category, so switching pages restores the category last chosen
     * there.
     */
    private CurrentType realType;
    private CurrentType fictitiousType;

    /**
     * Which tab page is shown; together with the category it selects the list the carousel draws
     * from.
     */
    enum CurrentPage {
        REAL, FICTITIOUS
    }

    /**
     * lastPage mirrors currentPage after every switch made here. currentPage is public and static,
     * so if the two differ when loadData runs, loadData applies that page switch itself.
     */
    private CurrentPage lastPage;
    public static CurrentPage currentPage;
    /**
     * Logical focus tracked by hand. onKeyDown routes every D-pad key by this value rather than by
     * the framework's focused view, so each requestFocus call is paired with an update here.
     */
    private enum CheckView {
        IMG_BT_CONNECT, IMG_DOWNLOAD, IMG_SCENE3, TV_RIDING_CATEGORY, TV_ROWING_CATEGORY,
        TV_TREADMILL, TV_REAL, TV_FICTITIOUS
    }
    private CheckView focusedView;
    /**
     * Tabs whose text colour marks state: theme_color for the focused or currently selected tab,
     * feedback_text otherwise.
     */
    private TextView nicknameView;
    private TextView ridingCategoryView;
    private TextView rowingCategoryView;
    private TextView treadmillView;
    private TextView realView;
    private TextView fictitiousView;

    /**
     * Stays true until a non-empty scene reply arrives. Being static, one value is shared by every
     * instance of this class.
     */
    public static boolean loadPending = true;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_scene;
    }

    @Override
    protected int getBackgroundRes() {
        return R.color.sport_bg;
    }

    @Override
    protected void initViews() {
        setTitleBarHidden(true);
        // Start state: focus on the centre scene, riding selected on both pages, real page shown,
        // and lastPage equal to currentPage, so loadData sees no pending page switch.
        focusedView = CheckView.IMG_SCENE3;
        realType = CurrentType.RIDING;
        fictitiousType = CurrentType.RIDING;
        currentPage = CurrentPage.REAL;
        lastPage = currentPage;
        nicknameView = findView(R.id.tv_nickname);
        ridingCategoryView = findView(R.id.tv_riding_category);
        rowingCategoryView = findView(R.id.tv_rowing_category);
        treadmillView = findView(R.id.tv_treadmill);
        realView = findView(R.id.tv_real);
        fictitiousView = findView(R.id.tv_fictitious);
        ridingImage = findView(R.id.img_riding_category);
        rowingImage = findView(R.id.img_rowing_category);
        treadmillImage = findView(R.id.img_treadmill);
        myBgImage = findView(R.id.img_my_bg);
        realBgImage = findView(R.id.img_real_bg);
        fictitiousBgImage = findView(R.id.img_fictitious_bg);
        watchBgImage = findView(R.id.img_watch_bg);
        rankingBgImage = findView(R.id.img_ranking_bg);
        btConnectImage = findView(R.id.img_bt_connect);
        downloadImage = findView(R.id.img_download);
        headImage = findView(R.id.img_head);
        navigationLayout = findView(R.id.ly_navigation);
        sceneNameView = findView(R.id.tv_scene_name);
        useCountView = findView(R.id.tv_use_count);
        scene1Image = findView(R.id.img_scene1);
        scene2Image = findView(R.id.img_scene2);
        scene3Image = findView(R.id.img_scene3);
        scene4Image = findView(R.id.img_scene4);
        scene5Image = findView(R.id.img_scene5);
        scene3Layout = findView(R.id.ly_scene3);
        // Tab background sizes depend on realView's measured size, which exists only after layout;
        // onGlobalLayout detaches this listener on its first call.
        realView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // Focus listeners only recolour or show highlights; navigation is done in onKeyDown. Just
        // the three image buttons get click listeners, for the confirm key.
        ridingCategoryView.setOnFocusChangeListener(this);
        rowingCategoryView.setOnFocusChangeListener(this);
        treadmillView.setOnFocusChangeListener(this);
        realView.setOnFocusChangeListener(this);
        fictitiousView.setOnFocusChangeListener(this);
        btConnectImage.setOnFocusChangeListener(this);
        downloadImage.setOnFocusChangeListener(this);
        scene3Image.setOnFocusChangeListener(this);
        btConnectImage.setOnClickListener(this);
        downloadImage.setOnClickListener(this);
        scene3Image.setOnClickListener(this);
        ImageView personalImage = findView(R.id.img_personal);
        View lineView1 = findView(R.id.view_line1);
        View lineView2 = findView(R.id.view_line2);
        View lineView4 = findView(R.id.view_line4);
        View lineView5 = findView(R.id.view_line5);
        prefs = getPrefs();
        app = (BaseApplication) getApp();
        connectionManager = BindServiceHelper.getInstance();

        // Sizes are integer fractions of the screen width, truncated. At 1920 px: head
        // 1920*35/1000 = 67 px, personal 1920*28/1000 = 53 px, side slots 1920*30/100 = 576 px.
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        //设置首页原点头像的大小
        int headSize = screenWidth * 35 / 1000;
        ViewGroup.LayoutParams layoutParams = headImage.getLayoutParams();
        layoutParams.width = layoutParams.height = headSize;
        headImage.setLayoutParams(layoutParams);
        int personalSize = screenWidth * 28 / 1000;
        layoutParams = personalImage.getLayoutParams();
        layoutParams.width = layoutParams.height = personalSize;
        personalImage.setLayoutParams(layoutParams);
        //设置场景布局的大小和位置
        int smallSize = screenWidth * 30 / 100;
        layoutParams = scene1Image.getLayoutParams();
        layoutParams.width = layoutParams.height = smallSize;
        scene1Image.setLayoutParams(layoutParams);
        layoutParams = scene2Image.getLayoutParams();
        layoutParams.width = layoutParams.height = smallSize;
        scene2Image.setLayoutParams(layoutParams);
        // Centre slot at 1920 px: 1920*329/1000 = 631 px square, left margin 1920*336/1000 = 645
        // px, bottom margin -(631*32/1000) = -20 px, which pushes it slightly below its anchor.
        int normalSize = screenWidth * 329 / 1000;
        PercentRelativeLayout.LayoutParams percentLayoutParams = (PercentRelativeLayout.LayoutParams)
                scene3Layout.getLayoutParams();
        percentLayoutParams.width = percentLayoutParams.height = normalSize;
        percentLayoutParams.leftMargin = screenWidth * 336 / 1000;
        percentLayoutParams.bottomMargin = -(normalSize * 32 / 1000);
        scene3Layout.setLayoutParams(percentLayoutParams);
        // Inset of 631*31/1000 = 19 px at 1920 px width. The image is inset on all sides by this
        // amount so the scene3Layout focus background stays visible around it.
        int padding = normalSize * 31 / 1000;
        RelativeLayout.LayoutParams scene3ImageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        scene3ImageParams.topMargin = scene3ImageParams.bottomMargin = padding;
        scene3ImageParams.leftMargin = scene3ImageParams.rightMargin = padding;
        scene3Image.setLayoutParams(scene3ImageParams);
        layoutParams = scene4Image.getLayoutParams();
        layoutParams.width = layoutParams.height = smallSize;
        scene4Image.setLayoutParams(layoutParams);
        layoutParams = scene5Image.getLayoutParams();
        layoutParams.width = layoutParams.height = smallSize;
        scene5Image.setLayoutParams(layoutParams);
        //调整场景的分隔符
        int width = screenWidth * 8 / 1000;
        int margin = -(smallSize / 2);
        percentLayoutParams = (PercentRelativeLayout.LayoutParams) lineView1.getLayoutParams();
        percentLayoutParams.width = width;
        percentLayoutParams.height = smallSize;
        percentLayoutParams.leftMargin = margin;
        percentLayoutParams = (PercentRelativeLayout.LayoutParams) lineView2.getLayoutParams();
        percentLayoutParams.width =  width;
        percentLayoutParams.height = smallSize;
        percentLayoutParams.leftMargin = margin;
        percentLayoutParams = (PercentRelativeLayout.LayoutParams) lineView4.getLayoutParams();
        percentLayoutParams.width = width;
        percentLayoutParams.height = smallSize;
        percentLayoutParams.rightMargin = margin;
        lineView4.setLayoutParams(percentLayoutParams);
        percentLayoutParams = (PercentRelativeLayout.LayoutParams) lineView5.getLayoutParams();
        percentLayoutParams.width = width;
        percentLayoutParams.height = smallSize;
        percentLayoutParams.rightMargin = margin;
        lineView5.setLayoutParams(percentLayoutParams);

        // Initial icon in its unfocused variant, since focus starts on the centre scene. A running
        // sensor service always counts as connected; a band service counts only in pedometer mode.
        if (connectionManager.isSensorServiceRunning()) {
            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
        } else if (BaseApplication.isPedometerSport() && connectionManager.isAnyBandServiceRunning()) {
            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
        } else {
            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
        }
        // Both receivers are registered on the activity with this fragment's own actions and are
        // unregistered in onDestroy; each expects an "isConnect" boolean extra.
        bandReceiver = new BandConnectReceiver();
        activity.registerReceiver(bandReceiver, new IntentFilter("com.quasanor.VRSportTV.action.BandConnect"));
        sensorReceiver = new SensorConnectReceiver();
        activity.registerReceiver(sensorReceiver, new IntentFilter("com.quasanor.VRSportTV.action.SensorConnect"));
    }

    @Override
    public void loadData() {
        // Gives framework focus back to the view recorded in focusedView. Both page tab values map
        // to whichever tab belongs to the current page.
        switch (focusedView) {
            case IMG_BT_CONNECT:
                btConnectImage.requestFocus();
                break;
            case IMG_DOWNLOAD:
                downloadImage.requestFocus();
                break;
            case IMG_SCENE3:
                scene3Image.requestFocus();
                break;
            case TV_RIDING_CATEGORY:
                ridingCategoryView.requestFocus();
                break;
            case TV_ROWING_CATEGORY:
                rowingCategoryView.requestFocus();
                break;
            case TV_TREADMILL:
                treadmillView.requestFocus();
                break;
            case TV_REAL:
            case TV_FICTITIOUS:
                if (currentPage == CurrentPage.REAL) {
                    realView.requestFocus();
                } else {
                    fictitiousView.requestFocus();
                }
                break;
        }
        // Applies a page switch detected through the static currentPage, using the same steps as
        // the left and right keys on the page tabs: focus the new tab, recolour, rebind the
        // carousel.
        if (lastPage != currentPage) {
            switch (currentPage) {
                case REAL:
                    focusedView = CheckView.TV_REAL;
                    currentPage = CurrentPage.REAL;
                    lastPage = currentPage;
                    treadmillView.setVisibility(View.VISIBLE);
                    // Category colours only need swapping when the two pages have different
                    // categories; with equal ones the same tab stays highlighted. The fictitious
                    // page has no treadmill, so that case is absent from the fictitiousType
                    // switch.
                    if (realType != fictitiousType) {
                        switch (fictitiousType) {
                            case RIDING:
                                ridingCategoryView.setTextColor(getColor(R.color.feedback_text));
                                break;
                            case ROWING:
                                rowingCategoryView.setTextColor(getColor(R.color.feedback_text));
                                break;
                        }
                        switch (realType) {
                            case RIDING:
                                ridingCategoryView.setTextColor(getColor(R.color.theme_color));
                                break;
                            case ROWING:
                                rowingCategoryView.setTextColor(getColor(R.color.theme_color));
                                break;
                            case TREADMILL:
                                treadmillView.setTextColor(getColor(R.color.theme_color));
                                break;
                        }
                    }
                    // The tab of the page being left goes back to the unselected colour; the new
                    // page's tab is coloured by its own focus listener when requestFocus succeeds.
                    fictitiousView.setTextColor(getColor(R.color.feedback_text));
                    realView.requestFocus();
                    // Keeps realIndex from before, so returning to a page shows the scene last
                    // centred there.
                    switch (realType) {
                        case RIDING:
                            bindScenes(realIndex, ridingRealScenes);
                            break;
                        case ROWING:
                            bindScenes(realIndex, rowingRealScenes);
                            break;
                        case TREADMILL:
                            bindScenes(realIndex, treadmillRealScenes);
                            break;
                    }
                    break;
                case FICTITIOUS:
                    focusedView = CheckView.TV_FICTITIOUS;
                    currentPage = CurrentPage.FICTITIOUS;
                    lastPage = currentPage;
                    // Treadmill exists only on the real page, so its tab is hidden here while
                    // keeping its space in the layout.
                    treadmillView.setVisibility(View.INVISIBLE);
                    if (realType != fictitiousType) {
                        switch (realType) {
                            case RIDING:
                                ridingCategoryView.setTextColor(getColor(R.color.feedback_text));
                                break;
                            case ROWING:
                                rowingCategoryView.setTextColor(getColor(R.color.feedback_text));
                                break;
                            case TREADMILL:
                                treadmillView.setTextColor(getColor(R.color.feedback_text));
                                break;
                        }
                        switch (fictitiousType) {
                            case RIDING:
                                ridingCategoryView.setTextColor(getColor(R.color.theme_color));
                                break;
                            case ROWING:
                                rowingCategoryView.setTextColor(getColor(R.color.theme_color));
                                break;
                        }
                    }
                    realView.setTextColor(getColor(R.color.feedback_text));
                    fictitiousView.requestFocus();
                    switch (fictitiousType) {
                        case RIDING:
                            bindScenes(fictitiousIndex, ridingFictitiousScenes);
                            break;
                        case ROWING:
                            bindScenes(fictitiousIndex, rowingFictitiousScenes);
                            break;
                    }
                    break;
            }
            lastPage = currentPage;
        }

        // With a network, user info is requested as request 51 with the user id, "3" and the app's
        // versionName. If the own package cannot be looked up, it falls back to request 10 with
        // only the id. Both replies take the same path in onMessageSuccess.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            //有网络直接用网络请求获取用户信息
            PackageManager packageManager = activity.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
                List<Object> paramList = new ArrayList<>(3);
                paramList.add(app.getCurrentUserId());
                paramList.add("3");
                paramList.add(packageInfo.versionName);
                getRequestSimple(51, paramList);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                List<Object> paramList = new ArrayList<>(1);
                paramList.add(app.getCurrentUserId());
                getRequestSimple(10, paramList);
            }
        } else if (app.isLoggedIn()) {
            //无网络用登录时保存在sharedpreferences中的信息
            String nickname = prefs.getString("nickname", "");
            // Offline fallback reads values stored by an earlier user reply; an empty string means
            // nothing was stored, and the matching view is then left unchanged.
            String headUrl = prefs.getString("headUrl", "");
            if (!nickname.equals("")) {
                nicknameView.setText(nickname);
            }
            if (!headUrl.equals("")) {
                loadImage(headUrl, headImage);
            }
        }

        // Resets loadCount and sets loading before sending requests 17 and 3 with the same
        // parameter list. Reply 17 clears loading, reply 3 sends one request 5 per scene type, and
        // each non-empty reply 5 raises loadCount. Without a network only a toast is shown and
        // loadPending stays true, so the next loadData tries again.
        if (loadPending) {
            if (NetworkUtil.isNetworkAvailable(activity)) {
                loadCount = 0;
                loading = true;
                List<Object> paramList = new ArrayList<>(1);
                paramList.add("2");
                getRequestSimple(17, paramList);
                getRequestSimple(3, paramList);
            } else {
                showToast("请连接网络");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The download button opens the offline scene screen. The Bluetooth button needs coarse
        // location permission first, and the centre scene opens its route introduction.
        switch (v.getId()) {
            case R.id.img_download:
                activity.startFragment(OfflineSceneFragment.class);
                break;
            case R.id.img_bt_connect:
                // If permission is already granted the device chooser opens at once. Otherwise the
                // rationale case is only logged, the permission is requested, and the chooser
                // opens later from onRequestPermissionsResult if the user grants it.
                int permissionResult = ContextCompat.checkSelfPermission(activity,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION);
                if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                    activity.startFragment(DeviceChooseFragment.class);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        Log.i("SceneFragment", "This need some explain");
                    }
                    ActivityCompat.requestPermissions(activity,
                            new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                            requestCode);
                }
                break;
            case R.id.img_scene3:
                // Passes the centred scene of the current page and category. The index is the one
                // shared by all lists on that page. As for the keys, nothing opens while that
                // page's lists are still loading.
                if (loading && currentPage == CurrentPage.REAL || loadCount < 2 && currentPage == CurrentPage.FICTITIOUS) {
                    break;
                }
                // Since && binds tighter than ||, the guard above reads as (loading on REAL) or
                // (fewer than two lists loaded on FICTITIOUS). It relies on the current list being
                // non-empty; an empty list makes get throw IndexOutOfBoundsException. The scene
                // travels under the key "sceneInfo".
                Bundle bundle = new Bundle();
                if (currentPage == CurrentPage.REAL) {
                    switch (realType) {
                        case RIDING:
                            bundle.putParcelable("sceneInfo", ridingRealScenes.get(realIndex));
                            break;
                        case ROWING:
                            bundle.putParcelable("sceneInfo", rowingRealScenes.get(realIndex));
                            break;
                        case TREADMILL:
                            bundle.putParcelable("sceneInfo", treadmillRealScenes.get(realIndex));
                            break;
                    }
                } else {
                    switch (fictitiousType) {
                        case RIDING:
                            bundle.putParcelable("sceneInfo", ridingFictitiousScenes.get(fictitiousIndex));
                            break;
                        case ROWING:
                            bundle.putParcelable("sceneInfo", rowingFictitiousScenes.get(fictitiousIndex));
                            break;
                    }
                }
                activity.startFragment(RouteIntroduceFragment.class, bundle);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the two registerReceiver calls in initViews; without this the activity would
        // keep delivering broadcasts to receivers that touch this fragment's views.
        activity.unregisterReceiver(bandReceiver);
        activity.unregisterReceiver(sensorReceiver);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Each case swaps a focused and an unfocused look. On focus loss a tab keeps theme_color
        // if it still marks the selected category or page.
        switch (v.getId()) {
            case R.id.img_download:
                if (hasFocus) {
                    downloadImage.setImageResource(R.drawable.tag_download_check);
                } else {
                    downloadImage.setImageResource(R.drawable.tag_download_no_check);
                }
                break;
            case R.id.img_bt_connect:
                // In pedometer mode a running band or sensor service counts as connected;
                // otherwise only the sensor service does. The same rule picks the unfocused icon
                // below.
                if (hasFocus) {
                    if (BaseApplication.isPedometerSport()) {
                        if (connectionManager.isAnyBandServiceRunning() ||
                                connectionManager.isSensorServiceRunning()) {
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                        } else {
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_check);
                        }
                    } else {
                        if (connectionManager.isSensorServiceRunning()) {
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                        } else {
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_check);
                        }
                    }
                } else {
                    if (BaseApplication.isPedometerSport()) {
                        if (connectionManager.isAnyBandServiceRunning() ||
                                connectionManager.isSensorServiceRunning()) {
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                        } else {
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                        }
                    } else {
                        if (connectionManager.isSensorServiceRunning()) {
                            btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                        } else {
                            btConnectImage.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                        }
                    }
                }
                break;
            case R.id.tv_treadmill:
                if (hasFocus) {
                    treadmillView.setTextColor(getColor(R.color.theme_color));
                    treadmillImage.setVisibility(View.VISIBLE);
                } else {
                    // Treadmill is only selectable on the real page, so only realType is checked
                    // here.
                    if (realType != CurrentType.TREADMILL) {
                        treadmillView.setTextColor(getColor(R.color.feedback_text));
                    }
                    treadmillImage.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.tv_real:
                if (hasFocus) {
                    realView.setTextColor(getColor(R.color.theme_color));
                    realBgImage.setVisibility(View.VISIBLE);
                } else {
                    if (currentPage != CurrentPage.REAL) {
                        realView.setTextColor(getColor(R.color.feedback_text));
                    }
                    realBgImage.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.tv_fictitious:
                if (hasFocus) {
                    fictitiousView.setTextColor(getColor(R.color.theme_color));
                    fictitiousBgImage.setVisibility(View.VISIBLE);
                } else {
                    if (currentPage != CurrentPage.FICTITIOUS) {
                        fictitiousView.setTextColor(getColor(R.color.feedback_text));
                    }
                    fictitiousBgImage.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.tv_riding_category:
                if (hasFocus) {
                    ridingCategoryView.setTextColor(getColor(R.color.theme_color));
                    ridingImage.setVisibility(View.VISIBLE);
                } else {
                    // The category being kept is the one of the shown page, so riding stays
                    // coloured on the fictitious page only if fictitiousType is RIDING.
                    CurrentType currentType = currentPage == CurrentPage.REAL ? realType : fictitiousType;
                    if (currentType != CurrentType.RIDING) {
                        ridingCategoryView.setTextColor(getColor(R.color.feedback_text));
                    }
                    ridingImage.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.tv_rowing_category:
                if (hasFocus) {
                    rowingCategoryView.setTextColor(getColor(R.color.theme_color));
                    rowingImage.setVisibility(View.VISIBLE);
                } else {
                    CurrentType currentType = currentPage == CurrentPage.REAL ? realType : fictitiousType;
                    if (currentType != CurrentType.ROWING) {
                        rowingCategoryView.setTextColor(getColor(R.color.feedback_text));
                    }
                    rowingImage.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.img_scene3:
                if (hasFocus) {
                    scene3Layout.setBackgroundResource(R.drawable.scene_choose_bg);
                } else {
                    scene3Layout.setBackground(null);
                }
                break;
        }
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so the sizing runs once; later layout passes would otherwise repeat it.
        realView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // A tab fills 70% of its background's width and 50% of its height. Example with realView
        // 140x60: backgrounds 140*100/70 = 200 by 120; category highlights 140*3/4 = 105, then
        // 105*100/70 = 150 by 120; myBg 140/2 = 70, then 100 by 120.
        RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(
                realView.getWidth() * 100 / 70, realView.getHeight() * 100 / 50);
        RelativeLayout.LayoutParams categoryBgParams = new RelativeLayout.LayoutParams(
                realView.getWidth() * 3 / 4 * 100 / 70, realView.getHeight() * 100 / 50);
        RelativeLayout.LayoutParams myBgParams = new RelativeLayout.LayoutParams(
                realView.getWidth() / 2 * 100 / 70, realView.getHeight() * 100 / 50);
        // One LayoutParams object, bgParams, is set on four views, so a later change to it affects
        // all four.
        realBgImage.setLayoutParams(bgParams);
        fictitiousBgImage.setLayoutParams(bgParams);
        watchBgImage.setLayoutParams(bgParams);
        ridingImage.setLayoutParams(categoryBgParams);
        rowingImage.setLayoutParams(categoryBgParams);
        treadmillImage.setLayoutParams(categoryBgParams);
        myBgImage.setLayoutParams(myBgParams);
        rankingBgImage.setLayoutParams(bgParams);

        //调整底部导航箭头的高度
        int height = getResources().getDisplayMetrics().heightPixels;
        // Puts the navigation row so that realView's centre sits at 9% of screen height from the
        // bottom: at 1080 px with a 60 px tall tab, 1080*9/100 - 30 = 97 - 30 = 67 px.
        int bottomMargin = height * 9 / 100 - realView.getHeight() / 2;
        PercentRelativeLayout.LayoutParams navigationParams = (PercentRelativeLayout.LayoutParams)
                navigationLayout.getLayoutParams();
        navigationParams.bottomMargin = bottomMargin;
        navigationLayout.setLayoutParams(navigationParams);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request from onClick is handled; a denial or an empty result leaves the screen
        // unchanged.
        if (requestCode == this.requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                activity.startFragment(DeviceChooseFragment.class);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for the four D-pad keys and Back, including cases that do nothing, so the
        // framework never moves focus on its own; other keys return false.
        boolean eventProcessed = false;
        switch(keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Screen layout implied by the moves: Bluetooth and download buttons on top,
                // category tabs below, the centre scene below that, and the page tabs at the
                // bottom.
                switch (focusedView) {
                    case IMG_BT_CONNECT:
                        break;
                    case IMG_DOWNLOAD:
                        btConnectImage.requestFocus();
                        focusedView = CheckView.IMG_BT_CONNECT;
                        break;
                    case IMG_SCENE3:
                        // Carousel keys are swallowed while the current page's lists may still be
                        // loading, matching the click guard in onClick.
                        if (loading && currentPage == CurrentPage.REAL) {
                            eventProcessed = true;
                            break;
                        }
                        if (loadCount < 2 && currentPage == CurrentPage.FICTITIOUS) {
                            eventProcessed = true;
                            break;
                        } else {
                            switch (currentPage) {
                                case REAL:
                                    switch (realType) {
                                        case RIDING:
                                            // Left rotates backwards with wrap-around: with six
                                            // scenes, index 0 becomes 5, and 3 becomes 2.
                                            // bindScenes then redraws all five slots.
                                            if (realIndex == 0) {
                                                realIndex = ridingRealScenes.size() - 1;
                                            } else {
                                                realIndex--;
                                            }
                                            bindScenes(realIndex, ridingRealScenes);
                                            break;
                                        case ROWING:
                                            if (realIndex == 0) {
                                                realIndex = rowingRealScenes.size() - 1;
                                            } else {
                                                realIndex--;
                                            }
                                            bindScenes(realIndex, rowingRealScenes);
                                            break;
                                        case TREADMILL:
                                            if (realIndex == 0) {
                                                realIndex = treadmillRealScenes.size() - 1;
                                            } else {
                                                realIndex--;
                                            }
                                            bindScenes(realIndex, treadmillRealScenes);
                                            break;
                                    }
                                    break;
                                case FICTITIOUS:
                                    switch (fictitiousType) {
                                        case RIDING:
                                            if (fictitiousIndex == 0) {
                                                fictitiousIndex = ridingFictitiousScenes.size() - 1;
                                            } else {
                                                fictitiousIndex--;
                                            }
                                            bindScenes(fictitiousIndex, ridingFictitiousScenes);
                                            break;
                                        case ROWING:
                                            if (fictitiousIndex == 0) {
                                                fictitiousIndex = rowingFictitiousScenes.size() - 1;
                                            } else {
                                                fictitiousIndex--;
                                            }
                                            bindScenes(fictitiousIndex, rowingFictitiousScenes);
                                            break;
                                    }
                                    break;
                            }
                        }
                        break;
                    // Left from the first tab wraps to the last one: treadmill on the real page,
                    // rowing on the fictitious page, which has only two tabs. Changing category
                    // resets the index to 0.
                    case TV_RIDING_CATEGORY:
                        switch (currentPage) {
                            case REAL:
                                focusedView = CheckView.TV_TREADMILL;
                                realType = CurrentType.TREADMILL;
                                treadmillView.requestFocus();
                                realIndex = 0;
                                bindScenes(realIndex, treadmillRealScenes);
                                break;
                            case FICTITIOUS:
                                focusedView = CheckView.TV_ROWING_CATEGORY;
                                fictitiousType = CurrentType.ROWING;
                                rowingCategoryView.requestFocus();
                                fictitiousIndex = 0;
                                bindScenes(fictitiousIndex, rowingFictitiousScenes);
                                break;
                        }
                        break;
                    case TV_ROWING_CATEGORY:
                        focusedView = CheckView.TV_RIDING_CATEGORY;
                        switch (currentPage) {
                            case REAL:
                                realType = CurrentType.RIDING;
                                ridingCategoryView.requestFocus();
                                realIndex = 0;
                                bindScenes(realIndex, ridingRealScenes);
                                break;
                            case FICTITIOUS:
                                fictitiousType = CurrentType.RIDING;
                                ridingCategoryView.requestFocus();
                                fictitiousIndex = 0;
                                bindScenes(fictitiousIndex, ridingFictitiousScenes);
                                break;
                        }
                        break;
                    // Treadmill is only reachable on the real page, so realType is changed without
                    // checking currentPage.
                    case TV_TREADMILL:
                        focusedView = CheckView.TV_ROWING_CATEGORY;
                        realType = CurrentType.ROWING;
                        rowingCategoryView.requestFocus();
                        realIndex = 0;
                        bindScenes(realIndex, rowingRealScenes);
                        break;
                    // Left of the real tab leaves this screen for the personal screen. Left of the
                    // fictitious tab switches to the real page with the same steps loadData uses.
                    case TV_REAL:
                        activity.startFragment(PersonalFragment.class);
                        break;
                    case TV_FICTITIOUS:
                        focusedView = CheckView.TV_REAL;
                        currentPage = CurrentPage.REAL;
                        lastPage = currentPage;
                        treadmillView.setVisibility(View.VISIBLE);
                        if (realType != fictitiousType) {
                            switch (fictitiousType) {
                                case RIDING:
                                    ridingCategoryView.setTextColor(getColor(R.color.feedback_text));
                                    break;
                                case ROWING:
                                    rowingCategoryView.setTextColor(getColor(R.color.feedback_text));
                                    break;
                            }
                            switch (realType) {
                                case RIDING:
                                    ridingCategoryView.setTextColor(getColor(R.color.theme_color));
                                    break;
                                case ROWING:
                                    rowingCategoryView.setTextColor(getColor(R.color.theme_color));
                                    break;
                                case TREADMILL:
                                    treadmillView.setTextColor(getColor(R.color.theme_color));
                                    break;
                            }
                        }
                        realView.requestFocus();
                        switch (realType) {
                            case RIDING:
                                bindScenes(realIndex, ridingRealScenes);
                                break;
                            case ROWING:
                                bindScenes(realIndex, rowingRealScenes);
                                break;
                            case TREADMILL:
                                bindScenes(realIndex, treadmillRealScenes);
                                break;
                        }
                        break;
                }
                eventProcessed = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switch (focusedView) {
                    case IMG_BT_CONNECT:
                        downloadImage.requestFocus();
                        focusedView = CheckView.IMG_DOWNLOAD;
                        break;
                    case IMG_DOWNLOAD:
                        break;
                    case IMG_SCENE3:
                        if (loading && currentPage == CurrentPage.REAL) {
                            eventProcessed = true;
                            break;
                        }
                        if (loadCount < 2 && currentPage == CurrentPage.FICTITIOUS) {
                            eventProcessed = true;
                            break;
                        } else {
                            switch (currentPage) {
                                case REAL:
                                    switch (realType) {
                                        case RIDING:
                                            // Right rotates forwards with wrap-around: with six
                                            // scenes, index 5 becomes 0.
                                            if (realIndex == ridingRealScenes.size() - 1) {
                                                realIndex = 0;
                                            } else {
                                                realIndex++;
                                            }
                                            bindScenes(realIndex, ridingRealScenes);
                                            break;
                                        case ROWING:
                                            if (realIndex == rowingRealScenes.size() - 1) {
                                                realIndex = 0;
                                            } else {
                                                realIndex++;
                                            }
                                            bindScenes(realIndex, rowingRealScenes);
                                            break;
                                        case TREADMILL:
                                            if (realIndex == treadmillRealScenes.size() - 1) {
                                                realIndex = 0;
                                            } else {
                                                realIndex++;
                                            }
                                            bindScenes(realIndex, treadmillRealScenes);
                                            break;
                                    }
                                    break;
                                case FICTITIOUS:
                                    switch (fictitiousType) {
                                        case RIDING:
                                            if (fictitiousIndex == ridingFictitiousScenes.size() - 1) {
                                                fictitiousIndex = 0;
                                            } else {
                                                fictitiousIndex++;
                                            }
                                            bindScenes(fictitiousIndex, ridingFictitiousScenes);
                                            break;
                                        case ROWING:
                                            if (fictitiousIndex == rowingFictitiousScenes.size() - 1) {
                                                fictitiousIndex = 0;
                                            } else {
                                                fictitiousIndex++;
                                            }
                                            bindScenes(fictitiousIndex, rowingFictitiousScenes);
                                            break;
                                    }
                                    break;
                            }
                        }
                        break;
                    // Right moves riding to rowing, then rowing to treadmill on the real page, or
                    // back to riding on the fictitious page, where only two tabs exist.
                    case TV_RIDING_CATEGORY:
                        focusedView = CheckView.TV_ROWING_CATEGORY;
                        switch (currentPage) {
                            case REAL:
                                realType = CurrentType.ROWING;
                                rowingCategoryView.requestFocus();
                                realIndex = 0;
                                bindScenes(realIndex, rowingRealScenes);
                                break;
                            case FICTITIOUS:
                                fictitiousType = CurrentType.ROWING;
                                rowingCategoryView.requestFocus();
                                fictitiousIndex = 0;
                                bindScenes(fictitiousIndex, rowingFictitiousScenes);
                                break;
                        }
                        break;
                    case TV_ROWING_CATEGORY:
                        switch (currentPage) {
                            case REAL:
                                focusedView = CheckView.TV_TREADMILL;
                                realType = CurrentType.TREADMILL;
                                treadmillView.requestFocus();
                                realIndex = 0;
                                bindScenes(realIndex, treadmillRealScenes);
                                break;
                            case FICTITIOUS:
                                focusedView = CheckView.TV_RIDING_CATEGORY;
                                fictitiousType = CurrentType.RIDING;
                                ridingCategoryView.requestFocus();
                                fictitiousIndex = 0;
                                bindScenes(fictitiousIndex, ridingFictitiousScenes);
                                break;
                        }
                        break;
                    case TV_TREADMILL:
                        focusedView = CheckView.TV_RIDING_CATEGORY;
                        realType = CurrentType.RIDING;
                        ridingCategoryView.requestFocus();
                        realIndex = 0;
                        bindScenes(realIndex, ridingRealScenes);
                        break;
                    // Right of the real tab switches to the fictitious page; right of the
                    // fictitious tab opens the watch screen.
                    case TV_REAL:
                        focusedView = CheckView.TV_FICTITIOUS;
                        currentPage = CurrentPage.FICTITIOUS;
                        lastPage = currentPage;
                        treadmillView.setVisibility(View.INVISIBLE);
                        if (realType != fictitiousType) {
                            switch (realType) {
                                case RIDING:
                                    ridingCategoryView.setTextColor(getColor(R.color.feedback_text));
                                    break;
                                case ROWING:
                                    rowingCategoryView.setTextColor(getColor(R.color.feedback_text));
                                    break;
                                case TREADMILL:
                                    treadmillView.setTextColor(getColor(R.color.feedback_text));
                                    break;
                            }
                            switch (fictitiousType) {
                                case RIDING:
                                    ridingCategoryView.setTextColor(getColor(R.color.theme_color));
                                    break;
                                case ROWING:
                                    rowingCategoryView.setTextColor(getColor(R.color.theme_color));
                                    break;
                            }
                        }
                        fictitiousView.requestFocus();
                        switch (fictitiousType) {
                            case RIDING:
                                bindScenes(fictitiousIndex, ridingFictitiousScenes);
                                break;
                            case ROWING:
                                bindScenes(fictitiousIndex, rowingFictitiousScenes);
                                break;
                        }
                        break;
                    case TV_FICTITIOUS:
                        activity.startFragment(WatchFragment.class);
                        break;
                }
                eventProcessed = true;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                switch (focusedView) {
                    case IMG_BT_CONNECT:
                        break;
                    case IMG_DOWNLOAD:
                        break;
                    case IMG_SCENE3:
                        // Up from the centre scene goes to the tab of the shown page's current
                        // category, not to a fixed tab.
                        CurrentType currentType = currentPage == CurrentPage.REAL ? realType : fictitiousType;
                        switch (currentType) {
                            case RIDING:
                                ridingCategoryView.requestFocus();
                                focusedView = CheckView.TV_RIDING_CATEGORY;
                                break;
                            case ROWING:
                                rowingCategoryView.requestFocus();
                                focusedView = CheckView.TV_ROWING_CATEGORY;
                                break;
                            case TREADMILL:
                                treadmillView.requestFocus();
                                focusedView = CheckView.TV_TREADMILL;
                                break;
                        }
                        break;
                    case TV_RIDING_CATEGORY:
                    case TV_ROWING_CATEGORY:
                    case TV_TREADMILL:
                        btConnectImage.requestFocus();
                        focusedView = CheckView.IMG_BT_CONNECT;
                        break;
                    case TV_REAL:
                    case TV_FICTITIOUS:
                        scene3Image.requestFocus();
                        focusedView = CheckView.IMG_SCENE3;
                        break;
                }
                eventProcessed = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switch (focusedView) {
                    case IMG_BT_CONNECT:
                    case IMG_DOWNLOAD:
                        // Down from either top button also lands on the current category's tab.
                        CurrentType currentType = currentPage == CurrentPage.REAL ? realType : fictitiousType;
                        switch (currentType) {
                            case RIDING:
                                ridingCategoryView.requestFocus();
                                focusedView = CheckView.TV_RIDING_CATEGORY;
                                break;
                            case ROWING:
                                rowingCategoryView.requestFocus();
                                focusedView = CheckView.TV_ROWING_CATEGORY;
                                break;
                            case TREADMILL:
                                treadmillView.requestFocus();
                                focusedView = CheckView.TV_TREADMILL;
                                break;
                        }
                        break;
                    case IMG_SCENE3:
                        switch (currentPage) {
                            case REAL:
                                realView.requestFocus();
                                focusedView = CheckView.TV_REAL;
                                break;
                            case FICTITIOUS:
                                fictitiousView.requestFocus();
                                focusedView = CheckView.TV_FICTITIOUS;
                                break;
                        }
                        break;
                    case TV_RIDING_CATEGORY:
                    case TV_ROWING_CATEGORY:
                    case TV_TREADMILL:
                        scene3Image.requestFocus();
                        focusedView = CheckView.IMG_SCENE3;
                        break;
                    // The page tabs are the bottom row, so down does nothing there but is still
                    // consumed.
                    case TV_REAL:
                        break;
                    case TV_FICTITIOUS:
                        break;
                }
                eventProcessed = true;
                break;
            case KeyEvent.KEYCODE_BACK://back
                // Back does not pop this fragment; it starts the login screen and consumes the
                // key.
                activity.startFragment(LoginFragment.class);
                eventProcessed = true;
                break;
        }
        return eventProcessed;
    }

    @Override
    public void onMessageError(Message msg) {
        // Only a failed request 17 is handled; clearing loading unlocks the real page's carousel
        // keys even though its lists stay empty. Other failures leave the state as it was.
        switch (msg.what) {
            case 17:
                loading = false;
                break;
        }
    }

    @Override
    public void onMessageSuccess(Message msg) {
        switch (msg.what) {
            case 3:
                // Sends one request 5 per scene type with that type's id; each reply arrives
                // separately in the case 5 below.
                BaseResponse<List<SceneType>> baseResponse = (BaseResponse<List<SceneType>>) msg.obj;
                if (baseResponse.getMessage() != null) {
                    for (SceneType sceneType : baseResponse.getMessage()) {
                        List<Object> paramList = new ArrayList<>(2);
                        paramList.add(sceneType.getTypeId());
                        paramList.add("2");
                        getRequestSimple(5, paramList);
                    }
                }
                break;
            case 10:
            case 51:
                // The reply is stored in the preferences that loadData reads when offline. headUrl
                // prefixes a fixed server base to the logo path, which is also kept alone as
                // headUrlShort. countGrowth adds next-level experience to current growth, e.g. 120
                // + 80 = 200.
                BaseResponse<UserInfo> userResponse = (BaseResponse<UserInfo>) msg.obj;
                if (userResponse != null) {
                    UserInfo userInfo = userResponse.getMessage();
                    String headUrl = "http://www.sceneserver.example/vrbicycle" + userInfo.getUserLogo();
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("nickname", userInfo.getUserNickName());
                    editor.putString("phone", userInfo.getUserPhone());
                    editor.putString("headUrl", headUrl);
                    editor.putString("headUrlShort", userInfo.getUserLogo());
                    editor.putString("sex", userInfo.getUserSex());
                    editor.putString("age", userInfo.getUserAge());
                    editor.putString("signature", userInfo.getUserSignature());
                    editor.putInt("height", userInfo.getUserHeight());
                    editor.putInt("weight", userInfo.getUserWeight());
                    editor.putInt("levelId", userInfo.getLevelId());
                    editor.putInt("currentGrowth", userInfo.getUserGrowthValue());
                    editor.putInt("countGrowth", userInfo.getUserGrowthValue() + userInfo.getNextLevelExp());
                    editor.apply();
                    // Marks the app as logged in, which lets loadData use the stored nickname and
                    // head image when there is no network.
                    app.setLoggedIn(true);
                    loadImage(headUrl, headImage);
                    nicknameView.setText(userInfo.getUserNickName());
                }
                break;
            case 5:
                BaseResponse<List<FitSceneInfo>> fitSceneResponse = (BaseResponse<List<FitSceneInfo>>) msg.obj;
                if (fitSceneResponse.getMessage() != null && fitSceneResponse.getMessage().size() > 0) {
                    // The first item's vrType decides which list is cleared: "1" clears riding,
                    // any other value clears rowing. A reply for one type therefore leaves the
                    // other type's list intact, while each item is still routed by its own vrType.
                    if (fitSceneResponse.getMessage().get(0).getVrType().equals("1")) {
                        ridingFictitiousScenes.clear();
                    } else {
                        rowingFictitiousScenes.clear();
                    }
                    for (FitSceneInfo fitSceneInfo : fitSceneResponse.getMessage()) {
                        if (fitSceneInfo.getVrType().equals("1")) {
                            ridingFictitiousScenes.add(new VrScene(fitSceneInfo));
                        } else {
                            rowingFictitiousScenes.add(new VrScene(fitSceneInfo));
                        }
                    }
                    // The default branch is needed so currentScenes is definitely assigned for the
                    // compiler.
                    List<VrScene> currentScenes;
                    switch (fictitiousType) {
                        case RIDING:
                            currentScenes = ridingFictitiousScenes;
                            break;
                        case ROWING:
                        default:
                            currentScenes = rowingFictitiousScenes;
                            break;
                    }
                    // The carousel is redrawn on arrival only if the shown list holds more than
                    // four scenes and the fictitious page is showing; otherwise it is drawn on the
                    // next key press or page switch.
                    if (currentScenes.size() > 4 && currentPage == CurrentPage.FICTITIOUS) {
                        bindScenes(fictitiousIndex, currentScenes);
                    }
                    loadPending = false;
                    // Counts non-empty replies only; the fictitious page unlocks when this reaches
                    // 2, so an empty reply never counts toward it.
                    loadCount++;
                }
                break;
            case 17:
                // All three real lists are cleared and rebuilt from the reply. Types other than 1
                // to 4 are dropped, and type 4 lands in both the riding and the treadmill list.
                BaseResponse<List<TwoSceneInfo>> twoSceneResponse = (BaseResponse<List<TwoSceneInfo>>) msg.obj;
                if (twoSceneResponse.getMessage() != null && twoSceneResponse.getMessage().size() > 0) {
                    ridingRealScenes.clear();
                    rowingRealScenes.clear();
                    treadmillRealScenes.clear();
                    for (TwoSceneInfo twoSceneInfo : twoSceneResponse.getMessage()) {
                        VrScene vrScene = new VrScene(twoSceneInfo);
                        switch (twoSceneInfo.getType()) {
                            case 1://Riding
                                ridingRealScenes.add(vrScene);
                                break;
                            case 2://Rowing
                                rowingRealScenes.add(vrScene);
                                break;
                            case 3://Treadmill
                                treadmillRealScenes.add(vrScene);
                                break;
                            case 4://Riding & Treadmill
                                ridingRealScenes.add(vrScene);
                                treadmillRealScenes.add(vrScene);
                                break;
                        }
                    }
                    List<VrScene> currentScenes;
                    switch (realType) {
                        case RIDING:
                            currentScenes = ridingRealScenes;
                            break;
                        case ROWING:
                            currentScenes = rowingRealScenes;
                            break;
                        case TREADMILL:
                        default:
                            currentScenes = treadmillRealScenes;
                            break;
                    }
                    if (currentScenes.size() > 4 && currentPage == CurrentPage.REAL) {
                        bindScenes(realIndex, currentScenes);
                    }
                    loadPending = false;
                }
                // Cleared whether or not the reply held scenes, so an empty reply still unlocks
                // the real page's keys and clicks.
                loading = false;
                break;
        }
    }

    /**
     * Fills the five carousel slots around index, which must lie in 0..size-1. An empty list
     * leaves every slot as it was.
     */
    private void bindScenes(int index, List<VrScene> scenes) {
        if (scenes.size() == 0) {
            return;
        }
        // With exactly two scenes, a ring would show the other scene on both sides, so only one
        // neighbour is drawn, on the side where it sits in the list. A single scene has none.
        if (scenes.size() <= 2) {
            //只有两个场景时，两侧最外的位置留空
            scene1Image.setImageDrawable(null);
            scene5Image.setImageDrawable(null);
            if (scenes.size() == 1) {
                scene2Image.setImageDrawable(null);
                scene4Image.setImageDrawable(null);
            } else if (index == 0) {
                scene2Image.setImageDrawable(null);
                loadImage(scenes.get(1).getExplodedViewUrl(), scene4Image);
            } else {
                scene4Image.setImageDrawable(null);
                loadImage(scenes.get(0).getExplodedViewUrl(), scene2Image);
            }
            // The centre slot, name and traffic are always set from index, whatever the list size.
            loadImage(scenes.get(index).getExplodedViewUrl(), scene3Image);
            sceneNameView.setText(scenes.get(index).getName());
            useCountView.setText(scenes.get(index).getTraffic());
        } else {
            // From three scenes up, the slots form a ring two deep on each side. Example with six
            // scenes: index 0 gives 4,5,[0],1,2; index 5 gives 3,4,[5],0,1. With three scenes,
            // index 0 gives 1,2,[0],1,2, so items repeat.
            loadImage(scenes.get(index).getExplodedViewUrl(), scene3Image);
            sceneNameView.setText(scenes.get(index).getName());
            useCountView.setText(scenes.get(index).getTraffic());
            // Index 0 and 1 need their left neighbours taken from the end of the list, because
            // index-1 or index-2 would be negative.
            if (index == 0) {
                loadImage(scenes.get(scenes.size() - 1).getExplodedViewUrl(), scene2Image);
                loadImage(scenes.get(scenes.size() - 2).getExplodedViewUrl(), scene1Image);
            } else if (index == 1) {
                loadImage(scenes.get(0).getExplodedViewUrl(), scene2Image);
                loadImage(scenes.get(scenes.size() - 1).getExplodedViewUrl(), scene1Image);
            } else {
                loadImage(scenes.get(index - 1).getExplodedViewUrl(), scene2Image);
                loadImage(scenes.get(index - 2).getExplodedViewUrl(), scene1Image);
            }
            // The last and second-to-last positions take their right neighbours from the start of
            // the list, because index+1 or index+2 would run past the end.
            if (index == scenes.size() - 1) {
                loadImage(scenes.get(0).getExplodedViewUrl(), scene4Image);
                loadImage(scenes.get(1).getExplodedViewUrl(), scene5Image);
            } else if (index == scenes.size() - 2) {
                loadImage(scenes.get(index + 1).getExplodedViewUrl(), scene4Image);
                loadImage(scenes.get(0).getExplodedViewUrl(), scene5Image);
            } else {
                loadImage(scenes.get(index + 1).getExplodedViewUrl(), scene4Image);
                loadImage(scenes.get(index + 2).getExplodedViewUrl(), scene5Image);
            }
        }
    }

    /**
     * Acts only in pedometer mode, where a band also counts as a connection. On disconnect the
     * icon still reads connected while the sensor service runs; the focused or unfocused variant
     * follows focusedView.
     */
    private class BandConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BaseApplication.isPedometerSport()) {
                boolean isConnect = intent.getExtras().getBoolean("isConnect");
                if (isConnect) {
                    if (focusedView == CheckView.IMG_BT_CONNECT) {
                        btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                    } else {
                        btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                    }
                } else {
                    if (connectionManager.isSensorServiceRunning()) {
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
    }

    /**
     * Reacts in every mode. On disconnect the icon still reads connected if a band service runs in
     * pedometer mode, the rule that initViews and onFocusChange also use.
     */
    private class SensorConnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnect = intent.getExtras().getBoolean("isConnect");
            if (isConnect) {
                if (focusedView == CheckView.IMG_BT_CONNECT) {
                    btConnectImage.setImageResource(R.drawable.tag_bt_connect_check);
                } else {
                    btConnectImage.setImageResource(R.drawable.tag_bt_connect_no_check);
                }
            } else {
                if (BaseApplication.isPedometerSport() && connectionManager.isAnyBandServiceRunning()) {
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
}
