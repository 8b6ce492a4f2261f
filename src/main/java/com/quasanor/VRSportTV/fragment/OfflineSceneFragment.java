/*
 * Shows a three-column TV grid of offline scenes and moves focus around it with the D-pad keys.
 * loadData sends a chain of server requests (request 17, then page 1 and page 2 of request 5) and
 * stores each entry in scenesByFileName by file name. loadLocalScenes then matches downloader
 * tasks and files on external storage against that map to fill the scenes list that the adapter
 * shows. positionByFileName maps each shown entry back to its list index, so FragmentHandler can
 * apply downloader messages to the right row. Focus moves between two top buttons and the grid,
 * tracked in focusedView and selectedIndex, and ScrollListener completes any focus move that
 * needed a scroll. Two broadcast receivers keep the connection icon in step with the band and
 * sensor services.
 */
package com.quasanor.VRSportTV.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.util.SceneDownloader;
import com.quasanor.VRSportTV.util.FileUtil;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.quasanor.VRSportTV.util.BindServiceHelper;
import com.quasanor.VRSportTV.adapter.ItemClickListener;
import com.quasanor.VRSportTV.adapter.OfflineSceneAdapter;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.bean.ReadableCount;
import com.quasanor.VRSportTV.bean.VrScene;
import com.quasanor.VRSportTV.httpbean.FitSceneInfo;
import com.quasanor.VRSportTV.httpbean.TwoSceneInfo;
import com.solrolin.framework.BaseFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks and focus changes for both top buttons and for the grid. Key input arrives
 * through onKeyDown, which this class answers itself instead of leaving it to default focus
 * search.
 */
public class OfflineSceneFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * The three focus targets that onKeyDown moves between: the two buttons form the top row and
     * RECYCLER_VIEW is the grid below them.
     */
    private enum CheckView {IMG_BT_CONNECT, IMG_DOWNLOAD, RECYCLER_VIEW}

    private ImageView btConnectView, downloadView, arrowView;
    private RecyclerView recyclerView;
    /**
     * Set in code next to each requestFocus call, not from onFocusChange. Each key's behavior in
     * onKeyDown depends on it, and the receivers read it to choose between the check and no_check
     * icon variants.
     */
    private CheckView focusedView;
    private GridLayoutManager layoutManager;
    private BindServiceHelper bluetoothManager;
    private BandReceiver bandReceiver;
    private SensorReceiver sensorReceiver;

    private OfflineSceneAdapter adapter;
    /**
     * Adapter position of the focused grid item. With 3 columns, index / 3 is the row and index %
     * 3 is the column, so 7 is row 2, column 1. During a smooth scroll it can point ahead of the
     * real focus until ScrollListener focuses it.
     */
    private int selectedIndex;
    /**
     * The same code is passed to requestPermissions in onClick, which lets
     * onRequestPermissionsResult recognise its own result.
     */
    private final int permissionRequestCode = 200;
    /**
     * Server metadata filled across the request chain and read by loadLocalScenes. Only
     * onMessageError clears it, so entries carry over from one load to the next.
     */
    private Map<String, VrScene> scenesByFileName = new HashMap<>();
    /**
     * Maps a key for each shown scene to its index in scenes. Downloader tasks and twoScene
     * entries use getRelativePath, and vrScene entries use the folder entry's name.
     * FragmentHandler looks up downloader file names here, so a row gets updates only when its key
     * equals the name the downloader sends.
     */
    private Map<String, Integer> positionByFileName = new HashMap<>();
    private Map<String, TextView> downloadSizeViews = new HashMap<>();   //保存下载条目的实时显示的下载大小的view
    private Map<String, ProgressBar> progressBars = new HashMap<>();      //保存条目的进度条
    /**
     * Backing list shared with the adapter. It is changed in place and followed by notify calls,
     * so the adapter must keep this same instance.
     */
    private List<VrScene> scenes = new ArrayList<>();
    /**
     * Both are created lazily on the first load that finds downloader tasks, then reused, so
     * setHandler gets the same handler on every reload.
     */
    private SceneDownloader sceneManager;
    private FragmentHandler downloadHandler;
    /**
     * Once true, later loads skip the server requests and rescan local storage against the cached
     * scenesByFileName.
     */
    private boolean listLoaded;   //加载服务器场景列表
    private boolean loading;    //加载可用场景到列表中

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_offline_scene;
    }

    @Override
    protected int getBackgroundRes() {
        return R.color.sport_bg;
    }

    @Override
    protected void initViews() {
        setTitleBarHidden(true);
        focusedView = CheckView.IMG_BT_CONNECT;
        btConnectView = findView(R.id.img_bt_connect);
        downloadView = findView(R.id.img_download);
        arrowView = findView(R.id.img_down_arrow);
        recyclerView = findView(R.id.recyclerView);

        btConnectView.setOnFocusChangeListener(this);
        downloadView.setOnFocusChangeListener(this);
        recyclerView.setOnFocusChangeListener(this);

        btConnectView.setOnClickListener(this);
        downloadView.setOnClickListener(this);
        recyclerView.setOnClickListener(this);

        adapter = new OfflineSceneAdapter(activity, scenes);
        adapter.setOnItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Bundle bundle = new Bundle();
                // The position comes from the adapter and indexes scenes directly. The chosen
                // VrScene is passed to RouteIntroduceFragment as a Parcelable under the key
                // sceneInfo.
                bundle.putParcelable("sceneInfo", scenes.get(position));
                activity.startFragment(RouteIntroduceFragment.class, bundle);
            }
        });
        // The span count of 3 must match the 3 used in onKeyDown's row arithmetic. Changing one
        // without the other would break up/down and edge handling.
        layoutManager = new GridLayoutManager(activity, 3);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Needed both to restore focus after the smooth scrolls that onKeyDown starts and to drop
        // the cached download views whenever the grid moves.
        recyclerView.addOnScrollListener(new ScrollListener());        //recyclerview滚动监听

        bluetoothManager = BindServiceHelper.getInstance();

        bandReceiver = new BandReceiver();
        // Registered on the activity and paired with the unregisterReceiver calls in onDestroy.
        activity.registerReceiver(bandReceiver, new IntentFilter("com.quasanor.VRSportTV.action.BandConnect"));

        sensorReceiver = new SensorReceiver();
        activity.registerReceiver(sensorReceiver, new IntentFilter("com.quasanor.VRSportTV.action.SensorConnect"));
    }

    @Override
    public void loadData() {
        // Every load starts with focus on the connect button and the selection reset to the first
        // grid item.
        focusedView = CheckView.IMG_BT_CONNECT;
        btConnectView.requestFocus();
        selectedIndex = 0;

        // The loading flag stops a second load from running while one is in progress. It is
        // cleared when the local scan ends, when there is no network, and in onMessageError.
        // Down-key entry into the grid waits for it to clear.
        if (!loading) {
            loading = true;
            scenes.clear();            //每次重新加载调用该方法，所以之前的数据需要重新处理
            positionByFileName.clear();
            downloadSizeViews.clear();
            progressBars.clear();
            // Notifying right after the clear empties the grid while new data loads, so no stale
            // rows show with positions that no longer match the maps.
            adapter.notifyDataSetChanged();
            if (listLoaded) {   //之前已加载过服务器场景列表
                loadLocalScenes();
            } else if (NetworkUtil.isNetworkAvailable(activity)) {  //通过webservice加载场景信息
                // The argument list goes to getRequestSimple, and the reply is handled by case 17
                // of onMessageSuccess.
                List<Object> objectList = new ArrayList<>(1);
                objectList.add("2");
                getRequestSimple(17, objectList);
            } else {
                loading = false;
                showToast("网络连接不可用！");
            }
        }
    }

    @Override
    protected void onMessageSuccess(Message msg) {
        switch (msg.what) {
            // First step of the chain. TwoSceneInfo entries go into scenesByFileName, then page 1
            // of request 5 is sent with timestamp 1.
            case 17:
                BaseResponse response = (BaseResponse) msg.obj;
                // A null message ends the chain here. No further request is made and
                // loadLocalScenes does not run.
                if (response.getMessage() != null) {
                    for (TwoSceneInfo sceneInfo : (List<TwoSceneInfo>) response.getMessage()) {
                        scenesByFileName.put(sceneInfo.getFileName(), new VrScene(sceneInfo));   //存放在map里以在loadLocalScenes方法里对比时得到相关信息
                    }
                    // If the network has dropped since loadData, the chain also ends at this
                    // point.
                    if (NetworkUtil.isNetworkAvailable(activity)) {   //获取体感场景列表
                        List<Object> lists = new ArrayList<>(2);
                        lists.add("1");
                        lists.add("2");
                        getRequest(5, 1L, lists);
                    }
                }
                break;
            case 5:
                response = (BaseResponse) msg.obj;
                // The timestamp passed to getRequest comes back on the response and tells the
                // pages apart. A value of 1 triggers the page 2 request, and any other value ends
                // the chain.
                if (response.getTimestamp() == 1L) {   //第一页返回后继续请求第二页
                    if (response.getMessage() != null) {
                        for (FitSceneInfo sceneInfo : (List<FitSceneInfo>) response.getMessage()) {
                            // A later put with the same file name replaces an earlier one, so a
                            // FitSceneInfo entry wins over a TwoSceneInfo entry with that name.
                            scenesByFileName.put(sceneInfo.getFileName(), new VrScene(sceneInfo));
                        }
                    }
                    List<Object> objectList = new ArrayList<>(2); //加载第二页的体感场景列表
                    objectList.add("2");
                    objectList.add("2");
                    getRequest(5, 2L, objectList);
                } else {
                    if (response.getMessage() != null) {
                        for (FitSceneInfo sceneInfo : (List<FitSceneInfo>) response.getMessage()) {
                            scenesByFileName.put(sceneInfo.getFileName(), new VrScene(sceneInfo));
                        }
                    }
                    // Set only after page 2, so a failure on either page makes the next loadData
                    // run the whole chain again from the start.
                    listLoaded = true;
                    loadLocalScenes();   //加载场景列表完成后加载本地场景
                }
                break;
        }
    }

    @Override
    public void onMessageError(Message msg) {
        switch (msg.what) {
            case 5:
            case 17:
                // Dropping the partial map along with the flag means the next loadData restarts
                // from request 17 with no entries left over from a half-finished run.
                scenesByFileName.clear();
                loading = false;
                break;
        }
    }

    /**
     * 加载本地可用的场景直接根据文件名来从服务器匹配场景信息
     */
    private void loadLocalScenes() {
        if (SceneDownloader.hasTasks()) {   //正在下载的任务也加入列表
            if (sceneManager == null) {
                sceneManager = SceneDownloader.getInstance();
            }
            if (downloadHandler == null) {
                downloadHandler = new FragmentHandler(this);
            }
            // Set again on every load that finds tasks, so downloader messages are applied to the
            // maps rebuilt by this load.
            sceneManager.setHandler(downloadHandler);

            // Tasks are appended before any local file, so they take the lowest grid positions and
            // get mode 2. Each key's index is scenes.size() - 1 right after its add.
            for (VrScene sceneInfo : SceneDownloader.getTaskMap().values()) {
                sceneInfo.setMode((byte) 2);
                scenes.add(sceneInfo);
                positionByFileName.put(sceneInfo.getRelativePath(), scenes.size() - 1);
            }
        }

        // With no external directory, only the downloader tasks added above are shown.
        if (FileUtil.getExternalDir(activity) == null) {
            adapter.notifyDataSetChanged();
            return;
        }
        // Each entry under vrScene/ is looked up by its own name. Names with no server entry are
        // skipped.
        File[] files = new File(FileUtil.getExternalDir(activity) + "vrScene/").listFiles();
        if (files != null) {
            for (File file : files) {
                VrScene scene = scenesByFileName.get(file.getName());
                // Entries that are still downloader tasks were already added above. Skipping them
                // here keeps a scene from appearing twice.
                if (!SceneDownloader.getTaskMap().containsKey(file.getName()) && scene != null) {
                    // A length that differs from the server's getFileSize counts as incomplete.
                    // The scene path and its 2D and 3D companion paths are deleted and the scene
                    // is left out. For example, a 100-byte entry whose server size is 120 is
                    // removed.
                    if (file.length() != scene.getFileSize()) {  //文件不完整
                        File sceneFile = new File(FileUtil.getExternalDir(activity) + "/vrScene", scene.getRelativePath());
                        File unity2DFile = new File(FileUtil.getExternalDir(activity) + "/vrScene/two", scene.getUnity2DPath());
                        File unity3DFile = new File(FileUtil.getExternalDir(activity) + "/vrScene/unity3D", scene.getUnity3DPath());
                        FileUtil.deleteRecursively(sceneFile);  //删除对应资源文件
                        FileUtil.deleteRecursively(unity2DFile);
                        FileUtil.deleteRecursively(unity3DFile);
                    } else {
                        // A complete entry gets mode 1 and uses its folder entry name as the
                        // position key.
                        scene.setMode((byte) 1);
                        scenes.add(scene);
                        positionByFileName.put(file.getName(), scenes.size() - 1);
                    }
                }
            }
        }

        files = new File(FileUtil.getExternalDir(activity) + "twoScene/").listFiles();
        if (files != null) {
            for (File file : files) {
                // Files here are named without the extension, so ".mp4" is appended to match the
                // server file name. The positions map is keyed by getRelativePath instead of the
                // folder name.
                VrScene scene = scenesByFileName.get(file.getName() + ".mp4");
                if (!SceneDownloader.getTaskMap().containsKey(file.getName() + ".mp4") && scene != null) {
                    if (file.length() != scene.getFileSize()) {   //文件不完整
                        // For twoScene entries, only the folder named by getFileStem is deleted,
                        // since these entries have no companion paths.
                        File sceneFile = new File(FileUtil.getExternalDir(activity) + "/twoScene", scene.getFileStem());
                        FileUtil.deleteRecursively(sceneFile);
                    } else {
                        scene.setMode((byte) 1);
                        scenes.add(scene);
                        positionByFileName.put(scene.getRelativePath(), scenes.size() - 1);
                    }
                }
            }
        }
        // One notify after both scans redraws the whole grid. The flag is cleared only after the
        // list is filled.
        adapter.notifyDataSetChanged();
        loading = false;
    }

    /**
     * Returns true for all four D-pad keys, consuming them even when focusedView has no case for
     * that key, and returns false for every other key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                switch (focusedView) {
                    case RECYCLER_VIEW:
                        // Index 3 and above is below the first row, and the target is three
                        // positions back: 7 moves to 4.
                        if (selectedIndex >= 3) {  //第一行下面的行
                            int firstIndex = layoutManager.findFirstVisibleItemPosition();
                            int lastIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                            // A target before the first visible position is off screen. The grid
                            // scrolls and ScrollListener focuses selectedIndex once it stops.
                            // Otherwise the target view exists and gets focus at once.
                            if (selectedIndex - 3 < firstIndex) {
                                selectedIndex = selectedIndex - 3;
                                recyclerView.smoothScrollToPosition(selectedIndex);   //滚动到目标位置，滚动停止后再获取焦点
                            } else {
                                selectedIndex = selectedIndex - 3;
                                layoutManager.findViewByPosition(selectedIndex).requestFocus();
                            }
                            // The arrow is shown when the last completely visible item is not the
                            // final scene, measured before any scroll starts.
                            if (lastIndex < scenes.size() - 1) {
                                arrowView.setVisibility(View.VISIBLE);   //箭头显示
                            }
                        } else { //第一行
                            // Up from the first row returns to the connect button and resets
                            // selectedIndex to 0, the same index onFocusChange uses when the grid
                            // gains focus.
                            btConnectView.requestFocus();
                            focusedView = CheckView.IMG_BT_CONNECT;
                            selectedIndex = 0;
                        }
                        break;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                switch (focusedView) {
                    case IMG_BT_CONNECT:
                    case IMG_DOWNLOAD:
                        // Focusing the RecyclerView fires onFocusChange, which passes focus on to
                        // item 0.
                        if (!loading) {   //加载完成后才能进入列表
                            focusedView = CheckView.RECYCLER_VIEW;
                            recyclerView.requestFocus();
                        }
                        break;
                    case RECYCLER_VIEW:
                        int lastIndex = layoutManager.findLastVisibleItemPosition();
                        // A full row below exists while index + 3 is inside the list. With 8
                        // scenes, index 4 moves to 7, while index 5 falls through to the
                        // partial-row branch.
                        if (selectedIndex + 3 < scenes.size()) {    //下一行在可见范围内则直接移动焦点，否则滚动到相应位置
                            // This is the same pattern for moving down. When the target row is at or past
                            // findLastVisibleItemPosition(), the new index is stored and the focus is left to
                            // the ScrollListener. Otherwise the item is focused directly.
                            if (selectedIndex + 3 >= lastIndex) {
                                selectedIndex = selectedIndex + 3;
                                recyclerView.smoothScrollToPosition(selectedIndex);
                            } else {
                                selectedIndex = selectedIndex + 3;
                                layoutManager.findViewByPosition(selectedIndex).requestFocus();
                            }
                        } else {   //最后一行可能不满
                            // When the row below is partial, columns 1 and 2 jump to the last
                            // scene. With 8 scenes, index 5 is column 2 and 5 + 1 = 6 < 8, so it
                            // moves to 7. With 7 scenes, index 4 is column 1 and 4 + 2 = 6 < 7, so
                            // it moves to 6. Column 0 has no case here.
                            if (selectedIndex != scenes.size() - 1) {  //若不是将会自动走到最后一个位置
                                switch (selectedIndex % 3) {
                                    case 1:
                                        if (selectedIndex + 2 < scenes.size()) {
                                            selectedIndex = scenes.size() - 1;
                                            // lastIndex comes from findLastVisibleItemPosition, so
                                            // a last item that is only partly visible is focused
                                            // directly, without scrolling.
                                            if (lastIndex < scenes.size() - 1) {
                                                recyclerView.smoothScrollToPosition(scenes.size() - 1);
                                            } else {
                                                layoutManager.findViewByPosition(scenes.size() - 1).requestFocus();
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (selectedIndex + 1 < scenes.size()) {
                                            selectedIndex = scenes.size() - 1;
                                            if (lastIndex < scenes.size() - 1) {
                                                recyclerView.smoothScrollToPosition(scenes.size() - 1);
                                            } else {
                                                layoutManager.findViewByPosition(scenes.size() - 1).requestFocus();
                                            }
                                        }
                                        break;
                                }
                                // Hidden on any Down press in the last rows unless the last scene
                                // is already selected, even when the index did not change.
                                arrowView.setVisibility(View.INVISIBLE);
                            }
                        }
                        break;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                switch (focusedView) {
                    case IMG_DOWNLOAD:
                        // Left from the download button goes back to connect. Left on connect is
                        // consumed with no effect.
                        btConnectView.requestFocus();
                        focusedView = CheckView.IMG_BT_CONNECT;
                        break;
                    case RECYCLER_VIEW:
                        // Left is ignored in column 0, so focus never wraps to the end of the
                        // previous row.
                        if (selectedIndex != 0 && selectedIndex % 3 != 0) {    //第一个和每行的第一个不动
                            layoutManager.findViewByPosition(selectedIndex - 1).requestFocus();
                            selectedIndex = selectedIndex - 1;
                        }
                        break;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switch (focusedView) {
                    case IMG_BT_CONNECT:
                        downloadView.requestFocus();
                        focusedView = CheckView.IMG_DOWNLOAD;
                        break;
                    case RECYCLER_VIEW:
                        // Right stops at column 2 and at the last scene, so focus never wraps or
                        // moves past the end of a partial row.
                        if (selectedIndex != scenes.size() - 1 && selectedIndex % 3 != 2 && scenes.size() > 1) {
                            layoutManager.findViewByPosition(selectedIndex + 1).requestFocus();
                            selectedIndex = selectedIndex + 1;
                        }
                        break;
                }
                return true;
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Icons are chosen by view id. The check variants apply while the view is focused and the
        // no_check variants otherwise, and both use the same service test.
        switch (v.getId()) {
            case R.id.img_bt_connect:
                if (hasFocus) {   //根据连接状态切换图标
                    // For pedometer sport, either a band or the sensor connection shows the connected
                    // icon. Otherwise only the sensor counts.
                    if (BaseApplication.isPedometerSport()) {
                        if (bluetoothManager.isAnyBandServiceRunning() || bluetoothManager.isSensorServiceRunning()) {
                            btConnectView.setImageResource(R.drawable.tag_bt_connect_check);
                        } else {
                            btConnectView.setImageResource(R.drawable.tag_bt_no_connect_check);
                        }
                    } else {
                        if (bluetoothManager.isSensorServiceRunning()) {
                            btConnectView.setImageResource(R.drawable.tag_bt_connect_check);
                        } else {
                            btConnectView.setImageResource(R.drawable.tag_bt_no_connect_check);
                        }
                    }
                } else {
                    if (BaseApplication.isPedometerSport()) {
                        if (bluetoothManager.isAnyBandServiceRunning() || bluetoothManager.isSensorServiceRunning()) {
                            btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
                        } else {
                            btConnectView.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                        }
                    } else {
                        if (bluetoothManager.isSensorServiceRunning()) {
                            btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
                        } else {
                            btConnectView.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                        }
                    }
                }
                break;
            case R.id.img_download:
                if (hasFocus) {
                    downloadView.setImageResource(R.drawable.tag_download_check);
                } else {
                    downloadView.setImageResource(R.drawable.tag_download_no_check);
                }
                break;
            case R.id.recyclerView:
                // The grid keeps focus only briefly and hands it to item 0 when that view is laid
                // out. If item 0 is not attached, focus stays on the RecyclerView and
                // selectedIndex is not changed.
                if (hasFocus && scenes.size() > 0) {
                    View view = layoutManager.findViewByPosition(0);
                    if (view != null) {
                        view.requestFocus();
                        selectedIndex = 0;
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            // Only the first result is checked because onClick asks for one permission. On a
            // denial nothing happens and the user stays on this screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //判断权限是否已经开启
                activity.startFragment(DeviceChooseFragment.class); //点击允许跳转到这里
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_bt_connect:
                // Opening DeviceChooseFragment needs coarse location. When it is missing,
                // navigation waits for onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {   //请求定位权限
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        // The rationale check only logs, and the request is made either way.
                        Log.i("OfflineSceneFragment", "This need some explain");
                    }
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                } else {
                    activity.startFragment(DeviceChooseFragment.class);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the two registerReceiver calls in initViews.
        activity.unregisterReceiver(bandReceiver);
        activity.unregisterReceiver(sensorReceiver);
    }

    /**
     * Handles downloader messages by their what value. 0 removes a row, 1 sets a row's mode to 1,
     * and 2 writes progress into a row. Each finds its row through positionByFileName by file
     * name, and unknown names are ignored.
     */
    private static class FragmentHandler extends Handler {
        //弱引用处理，防止handler发送的消息不能被处理后在handler里保持对Activity/Fragment的引用，当Fragment/Activity结束时不能被垃圾回收用
        private WeakReference<OfflineSceneFragment> fragmentRef;

        private FragmentHandler(OfflineSceneFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            OfflineSceneFragment fragment = fragmentRef.get();
            // Messages that arrive after the fragment has been collected are dropped here.
            if (fragment != null) {
                switch (msg.what) {
                    case 0:   //删除任务
                        String fileName = (String) msg.obj;
                        if (fragment.positionByFileName.get(fileName) != null) {
                            int position = fragment.positionByFileName.get(fileName);
                            // Removing a row shifts every later row up by one, so the map is
                            // rebuilt from getRelativePath for all rows. After the rebuild,
                            // vrScene rows are keyed by getRelativePath instead of their folder
                            // name.
                            fragment.scenes.remove(position);   //由于数据变化更新数据展示
                            fragment.adapter.notifyItemRemoved(position);
                            // The count covers every row from the removed position to the end.
                            // With 6 scenes and position 2, 5 remain and rows 2 to 4 are
                            // refreshed.
                            fragment.adapter.notifyItemRangeChanged(position, fragment.scenes.size() - position);
                            fragment.positionByFileName.clear();
                            for (int i = 0; i < fragment.scenes.size(); i++) {
                                VrScene scene = fragment.scenes.get(i);
                                fragment.positionByFileName.put(scene.getRelativePath(), i);
                            }
                        }
                        break;
                    case 1:   //下载完成
                        fileName = (String) msg.obj;
                        if (fragment.positionByFileName.get(fileName) != null) {
                            int position = fragment.positionByFileName.get(fileName);
                            VrScene scene = fragment.scenes.get(position);
                            // Uses the same mode 1 that loadLocalScenes gives to complete local
                            // files. notifyItemChanged rebinds only this row.
                            scene.setMode((byte) 1);
                            fragment.adapter.notifyItemChanged(position);
                        }
                        break;
                    case 2:   //下载进度更新
                        ReadableCount count = (ReadableCount) msg.obj;
                        fileName = count.getTitle();
                        if (fragment.positionByFileName.get(fileName) != null) {
                            int position = fragment.positionByFileName.get(fileName);
                            VrScene scene = fragment.scenes.get(position);
                            // Stored on the scene before the visibility check, so rows that are
                            // off screen still keep the latest numbers.
                            scene.setProgress(count.getCount());
                            scene.setDownloads(count.getTotal());
                            int firstVisibleItem = fragment.layoutManager.findFirstVisibleItemPosition();  //只更新可见范围内的条目
                            int lastItemPosition = fragment.layoutManager.findLastVisibleItemPosition();
                            if (position >= firstVisibleItem && position <= lastItemPosition) {
                                // The TextView and ProgressBar are cached per file name after the
                                // first lookup. Later updates for the same file skip findViewById
                                // until the list scrolls.
                                if (fragment.downloadSizeViews.containsKey(fileName)) {    //已缓存该条目的view
                                    fragment.downloadSizeViews.get(fileName).setText(scene.formatDownloads());
                                    // Both caches are written together and cleared together, so a
                                    // hit in downloadSizeViews means a progress bar is cached
                                    // under the same name.
                                    fragment.progressBars.get(fileName).setProgress(count.getCount());
                                } else {
                                    View view = fragment.layoutManager.findViewByPosition(position);
                                    TextView textView = (TextView) view.findViewById(R.id.tv_download_size);
                                    ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                                    textView.setText(scene.formatDownloads());
                                    progressBar.setProgress(count.getCount());
                                    fragment.downloadSizeViews.put(fileName, textView);
                                    fragment.progressBars.put(fileName, progressBar);
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Picks one of four icons from the isConnect extra, the sensor service state, and whether
     * focusedView is the connect button.
     */
    private class BandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Band broadcasts change the icon only for pedometer sport.
            if (BaseApplication.isPedometerSport()) {
                boolean isConnect = intent.getExtras().getBoolean("isConnect");
                if (isConnect) {
                    if (focusedView == CheckView.IMG_BT_CONNECT) {
                        btConnectView.setImageResource(R.drawable.tag_bt_connect_check);
                    } else {
                        btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
                    }
                } else {
                    // After a band disconnects, a running sensor service still counts as
                    // connected, matching the test in onFocusChange.
                    if (bluetoothManager.isSensorServiceRunning()) {
                        if (focusedView == CheckView.IMG_BT_CONNECT) {
                            btConnectView.setImageResource(R.drawable.tag_bt_connect_check);
                        } else {
                            btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
                        }
                    } else {
                        if (focusedView == CheckView.IMG_BT_CONNECT) {
                            btConnectView.setImageResource(R.drawable.tag_bt_no_connect_check);
                        } else {
                            btConnectView.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike BandReceiver, this applies whether or not pedometer sport is on, because the sensor
     * counts as a connection in both branches of onFocusChange.
     */
    private class SensorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnect = intent.getExtras().getBoolean("isConnect");
            if (isConnect) {
                if (focusedView == CheckView.IMG_BT_CONNECT) {
                    btConnectView.setImageResource(R.drawable.tag_bt_connect_check);
                } else {
                    btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
                }
            } else {
                // On a disconnect, the icon still shows connected if pedometer sport is on and a
                // band remains connected.
                if (BaseApplication.isPedometerSport() && bluetoothManager.isAnyBandServiceRunning()) {
                    if (focusedView == CheckView.IMG_BT_CONNECT) {
                        btConnectView.setImageResource(R.drawable.tag_bt_connect_check);
                    } else {
                        btConnectView.setImageResource(R.drawable.tag_bt_connect_no_check);
                    }
                } else {
                    if (focusedView == CheckView.IMG_BT_CONNECT) {
                        btConnectView.setImageResource(R.drawable.tag_bt_no_connect_check);
                    } else {
                        btConnectView.setImageResource(R.drawable.tag_bt_no_connect_no_check);
                    }
                }
            }
        }
    }

    /**
     * onScrolled drops the view caches on every scroll step. onScrollStateChanged restores focus
     * and the arrow state once scrolling stops.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Scrolling recycles item views for other entries, so the cached download views are
            // dropped and looked up again by position.
            downloadSizeViews.clear();
            progressBars.clear();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {  //静止
                int lastIndex;
                // This keeps the focus in step with selectedIndex after any scroll. If no view
                // exists for that index, selectedIndex is replaced by
                // findFirstCompletelyVisibleItemPosition() before it is focused.
                View view = layoutManager.findViewByPosition(selectedIndex);  //这个方法找不到view的时候会返回null
                if (view == null) {
                    // Updating selectedIndex along with focus makes the next D-pad move count from
                    // the item that actually has focus.
                    selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                    layoutManager.findViewByPosition(selectedIndex).requestFocus();
                } else {
                    view.requestFocus();
                }
                // The down arrow stays visible while findLastCompletelyVisibleItemPosition() is
                // before the last scene index.
                lastIndex = layoutManager.findLastCompletelyVisibleItemPosition();
                if (lastIndex < scenes.size() - 1) {
                    arrowView.setVisibility(View.VISIBLE);
                } else {
                    arrowView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
