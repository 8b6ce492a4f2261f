/*
 * Shows the list of VR scenes in a three-column grid that is driven by the remote's D-pad, and
 * tracks each scene's download state. The scene list is fetched once with request 17 and kept
 * across reloads. Each load then reorders the list from local files and active SceneDownloader
 * tasks. Mode 0 is not downloaded, 1 is downloaded and 2 is downloading. Focus is moved by hand
 * through selectedIndex, both in onKeyDown and after each scroll settles. FragmentHandler receives
 * download state and progress messages and moves items. Every reorder must update both scenes and
 * sceneIndexByFileName and then notify the adapter.
 */
package com.quasanor.VRSportTV.fragment;

import android.Manifest;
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
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.util.BluetoothHelper;
import com.quasanor.VRSportTV.util.FileUtil;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.quasanor.VRSportTV.util.SceneDownloader;
import com.quasanor.VRSportTV.adapter.SceneSelectAdapter;
import com.quasanor.VRSportTV.adapter.ItemClickListener;
import com.quasanor.VRSportTV.bean.ReadableCount;
import com.quasanor.VRSportTV.bean.VrScene;
import com.quasanor.VRSportTV.httpbean.TwoSceneInfo;
import com.solrolin.framework.BaseFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class SceneSelectFragment extends BaseFragment {
    private List<VrScene> scenes;
    private RecyclerView recyclerView;
    private ImageView downArrow;
    private SceneSelectAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Makes the first child attach request focus on item 0 only once, not on every later attach.
     */
    private boolean hasRequestedFocus;

    // 当前选中的item位置
    private int selectedIndex;
    // 定位权限请求编号
    private final int permissionRequestCode = 200;
    // Scenes中每个Scene文件名对应的集合中的位置
    private Map<String, Integer> sceneIndexByFileName = new HashMap<>();
    /**
     * Set after the first successful fetch, so later loadData calls only re-sort the existing list
     * instead of requesting and appending it again.
     */
    private boolean dataLoaded;
    /**
     * Created lazily, either on the first download click or in refreshSceneList when tasks are
     * already running.
     */
    private SceneDownloader downloadManager;
    private FragmentHandler downloadHandler;
    // 防止用户在刷新列表时操作
    private boolean loading;

    /**
     * The list is created here and handed to the adapter in initViews, so every later add, remove
     * or move on it is what the grid shows once notified.
     */
    public SceneSelectFragment() {
        scenes = new ArrayList<>();
    }

    @Override
    protected void initViews() {
        setTitleBarHidden(true);
        downArrow = findView(R.id.img_down_arrow);
        recyclerView = findView(R.id.recyclerView);
        adapter = new SceneSelectAdapter(activity, scenes);
        adapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                VrScene vrScene = scenes.get(position);
                switch (vrScene.getMode()) {
                    // 未下载：开始下载并置顶
                    case 0:
                        // Marked as downloading before the move, so the rebound rows at the top
                        // show the new state.
                        vrScene.setMode((byte) 2);
                        scenes.remove(position);
                        scenes.add(0, vrScene);
                        // Only indices 0..position shift when an item moves to the top; for
                        // example, moving position 4 renumbers entries 0 to 4 and leaves the rest
                        // as they were.
                        for (int i = 0; i < position + 1; i++)
                            sceneIndexByFileName.put(scenes.get(i).getRelativePath(), i);
                        // If the top row is already fully on screen, item 0 is focused at once;
                        // otherwise the scroll runs and ScrollListener focuses selectedIndex (0)
                        // when it goes idle.
                        if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                            selectedIndex = 0;
                            layoutManager.findViewByPosition(0).requestFocus();
                        } else {
                            selectedIndex = 0;
                            recyclerView.smoothScrollToPosition(0);
                        }
                        adapter.notifyItemRangeChanged(0, position + 1);

                        if (downloadManager == null)
                            downloadManager = SceneDownloader.getInstance();
                        if (downloadHandler == null)
                            downloadHandler = new FragmentHandler(SceneSelectFragment.this);
                        // The handler is set again before every download so progress and state
                        // messages are routed to this fragment's handler.
                        downloadManager.setHandler(downloadHandler);
                        downloadManager.startDownload(activity, vrScene);
                        break;
                    // 已下载：检查定位权限后进入场景
                    case 1:
                        // Entering a scene needs coarse location granted and Bluetooth on; if
                        // Bluetooth is off, only the enable request is made and the item must be
                        // clicked again.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) {
                            if (!BluetoothHelper.isEnabled())
                                BluetoothHelper.requestEnable(activity);
                            else {
                                Bundle sceneInfo = new Bundle();
                                sceneInfo.putParcelable("sceneInfo", vrScene);
                                activity.startFragment(ContestMoreFragment.class, sceneInfo);
                            }
                        } else {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION))
                                Log.i("SceneSelectFragment", "This need some explain");
                            // The answer arrives in onRequestPermissionsResult with this request
                            // code.
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                        }
                        break;
                    // 正在下载
                    case 2:
                        showToast("该场景正在下载中！");
                        break;
                    default:
                        break;
                }
            }
        });
        // The column count of 3 is the width that the modulo-3 arithmetic in onKeyDown depends on.
        layoutManager = new GridLayoutManager(activity, 3);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new ScrollListener());
        recyclerView.addOnChildAttachStateChangeListener(new ChildAttachListener());
    }

    private class ChildAttachListener implements RecyclerView.OnChildAttachStateChangeListener {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            if (!hasRequestedFocus) {
                hasRequestedFocus = true;
                // Item 0 gets initial focus as soon as the grid lays out its first child.
                layoutManager.findViewByPosition(0).requestFocus();
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // The focused position can scroll out of view; in that case focus falls back to
                // the first fully visible item, and selectedIndex is updated to match.
                View childView = layoutManager.findViewByPosition(selectedIndex);
                if (null == childView) {
                    selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                    layoutManager.findViewByPosition(selectedIndex).requestFocus();
                } else
                    childView.requestFocus();
                // The down arrow is shown only while the last scene is not fully visible.
                if (layoutManager.findLastCompletelyVisibleItemPosition() < scenes.size() - 1)
                    downArrow.setVisibility(View.VISIBLE);
                else
                    downArrow.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_scene_select;
    }

    @Override
    protected int getBackgroundRes() {
        return R.color.sport_bg;
    }

    @Override
    public void loadData() {
        // Key handling is ignored from here until refreshSceneList clears the flag at its end.
        loading = true;
        if (dataLoaded)
            refreshSceneList(false);
        else {
            if (NetworkUtil.isNetworkAvailable(activity)) {
                List<Object> param = new ArrayList<>(1);
                // The same request code, 17, is matched as msg.what in onMessageSuccess.
                param.add("2");
                getRequestSimple(17, param);
            } else
                showToast("网络连接不可用！");
        }
    }

    @Override
    public void onMessageError(Message msg) {

    }

    @Override
    protected void onMessageSuccess(Message msg) {
        switch (msg.what) {
            case 17:
                BaseResponse resp = (BaseResponse) msg.obj;
                if (resp == null || resp.getMessage() == null)
                    return;
                // Only types 1 and 4 are kept, and each one is indexed at the position where it
                // was appended. These keys come from getFileName, while later re-indexing uses
                // getRelativePath, so lookups depend on both giving the same key.
                for (TwoSceneInfo sceneInfo : (List<TwoSceneInfo>) resp.getMessage())
                    if (sceneInfo.getType() == 1 || sceneInfo.getType() == 4) {
                        scenes.add(new VrScene(sceneInfo));
                        sceneIndexByFileName.put(sceneInfo.getFileName(), scenes.size() - 1);
                    }
                dataLoaded = true;
                // Passing true makes the refresh rebind the whole grid and leave the focus alone.
                refreshSceneList(true);
                break;
            default:
                break;
        }
    }

    // 根据本地文件和下载任务刷新列表：本地已有文件的场景改为已下载并置顶；正在下载的场景置顶
    private void refreshSceneList(boolean hasJustLoaded) {
        boolean listChanged = false;
        File[] files;
        // Looks in the twoScene folder of the external directory; a missing directory or a null
        // listing skips the local pass.
        if (FileUtil.getExternalDir(activity) != null && (files = new File(FileUtil.getExternalDir(activity) + "twoScene/").listFiles()) != null)
            for (File file : files)
                if (!SceneDownloader.getTaskMap().containsKey(file.getName() + ".mp4") && sceneIndexByFileName.get(file.getName() + ".mp4") != null) {
                    VrScene scene = scenes.get(sceneIndexByFileName.get(file.getName() + ".mp4"));
                    if (scene.getMode() != 1) {
                        listChanged = true;
                        scene.setMode((byte) 1);
                        scenes.remove((int) sceneIndexByFileName.get(file.getName() + ".mp4"));
                        scenes.add(0, scene);
                        // The whole map is rebuilt after each move to the top, because every item
                        // before the old position shifts down by one.
                        for (int i = 0; i < scenes.size(); i++)
                            sceneIndexByFileName.put(scenes.get(i).getRelativePath(), i);
                    }
                }
        if (SceneDownloader.hasTasks()) {
            if (downloadManager == null)
                downloadManager = SceneDownloader.getInstance();
            if (downloadHandler == null)
                downloadHandler = new FragmentHandler(this);
            downloadManager.setHandler(downloadHandler);
            for (VrScene scene : SceneDownloader.getTaskMap().values()) {
                scene.setMode((byte) 2);
                // A task counts as new only if the list's copy is not already in mode 2. It is
                // then replaced by the task map's own object at the top, so progress updates
                // change the object the task holds.
                if (scenes.get(sceneIndexByFileName.get(scene.getRelativePath())).getMode() != 2) {
                    listChanged = true;
                    scenes.remove((int) sceneIndexByFileName.get(scene.getRelativePath()));
                    scenes.add(0, scene);
                    for (int i = 0; i < scenes.size(); i++)
                        sceneIndexByFileName.put(scenes.get(i).getRelativePath(), i);
                }
            }
        }
        // After a fresh load the entire dataset is rebound. A reload only touches the rows and
        // focus when an item actually moved.
        if (hasJustLoaded)
            adapter.notifyDataSetChanged();
        else if (listChanged) {
            if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                selectedIndex = 0;
                layoutManager.findViewByPosition(0).requestFocus();
            } else {
                selectedIndex = 0;
                recyclerView.smoothScrollToPosition(0);
            }
            adapter.notifyItemRangeChanged(0, scenes.size());
        }
        int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
        int firstCompleteItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        // On a reload, if the first visible item is fully on screen, focus resets to it; -1 means
        // no items are laid out.
        if (!hasJustLoaded && firstItemPosition == firstCompleteItemPosition && firstItemPosition != -1) {
            selectedIndex = firstItemPosition;
            layoutManager.findViewByPosition(selectedIndex).requestFocus();
        }
        // The flag is cleared only here, so key input stays blocked until a refresh has run.
        loading = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (!loading)
                    if (selectedIndex != 0 && selectedIndex % 3 != 0) {
                        layoutManager.findViewByPosition(selectedIndex - 1).requestFocus();
                        selectedIndex--;
                    }
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!loading)
                    if (selectedIndex != scenes.size() - 1 && selectedIndex % 3 != 2 && scenes.size() > 1) {
                        layoutManager.findViewByPosition(selectedIndex + 1).requestFocus();
                        selectedIndex++;
                    }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!loading)
                    if (selectedIndex > 2) {
                        int visiblePosition = layoutManager.findFirstVisibleItemPosition();
                        int completeVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
                        // Moving up three positions goes to the row above. If that row starts
                        // before the first visible position, the grid scrolls and ScrollListener
                        // focuses it on idle.
                        if (selectedIndex - 3 < visiblePosition) {
                            selectedIndex -= 3;
                            recyclerView.smoothScrollToPosition(selectedIndex);
                        } else {
                            selectedIndex -= 3;
                            layoutManager.findViewByPosition(selectedIndex).requestFocus();
                        }
                        if (completeVisiblePosition < scenes.size() - 1)
                            downArrow.setVisibility(View.VISIBLE);
                    }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!loading) {
                    int currentVisiblePosition = layoutManager.findLastVisibleItemPosition();
                    // A full row below exists, so the move is three positions; the grid scrolls
                    // when the target lies at or past the last visible position.
                    if (selectedIndex + 3 < scenes.size()) {
                        if (selectedIndex + 3 < currentVisiblePosition) {
                            selectedIndex += 3;
                            layoutManager.findViewByPosition(selectedIndex).requestFocus();
                        } else {
                            selectedIndex += 3;
                            recyclerView.smoothScrollToPosition(selectedIndex);
                        }
                    } else if (selectedIndex != scenes.size() - 1) {
                        switch (selectedIndex % 3) {
                            case 1:
                                if (selectedIndex + 2 < scenes.size()) {
                                    selectedIndex = scenes.size() - 1;
                                    if (currentVisiblePosition < scenes.size() - 1)
                                        recyclerView.smoothScrollToPosition(scenes.size() - 1);
                                    else
                                        layoutManager.findViewByPosition(scenes.size() - 1).requestFocus();
                                }
                                break;
                            case 2:
                                if (selectedIndex + 1 < scenes.size()) {
                                    selectedIndex = scenes.size() - 1;
                                    if (currentVisiblePosition < scenes.size() - 1)
                                        recyclerView.smoothScrollToPosition(scenes.size() - 1);
                                    else
                                        layoutManager.findViewByPosition(scenes.size() - 1).requestFocus();
                                }
                                break;
                            default:
                                break;
                        }
                        // Any down press from the last row clears the down arrow.
                        downArrow.setVisibility(View.INVISIBLE);
                    }
                }
                return true;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The scene opened is the one at selectedIndex, the currently focused item.
        if (requestCode == permissionRequestCode && grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
            // The same Bluetooth rule as a click applies: if it is off, only an enable request is
            // made.
            if (!BluetoothHelper.isEnabled())
                BluetoothHelper.requestEnable(activity);
            else {
                Bundle sceneInfo = new Bundle();
                sceneInfo.putParcelable("sceneInfo", scenes.get(selectedIndex));
                activity.startFragment(ContestMoreFragment.class, sceneInfo);
            }
        }
    }

    private static class FragmentHandler extends Handler {
        /**
         * The weak reference lets a download that outlives the fragment post messages without
         * keeping it alive; such messages are then dropped.
         */
        private WeakReference<SceneSelectFragment> fragmentRef;

        private FragmentHandler(SceneSelectFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SceneSelectFragment fragment = fragmentRef.get();
            if (fragment == null)
                return;
            int sceneIndex;
            VrScene scene;
            View itemView;
            int firstVisibleIndex;
            int lastVisibleIndex;
            switch (msg.what) {
                // 场景恢复为未下载状态，移到已下载或正在下载的项目之后
                case 0:
                    String fileName = (String) msg.obj;
                    if (fragment.sceneIndexByFileName.get(fileName) != null) {
                        sceneIndex = fragment.sceneIndexByFileName.get(fileName);
                        scene = fragment.scenes.get(sceneIndex);
                        scene.setMode((byte) 0);
                        // The loop keeps overwriting the values, so each ends as the last index of
                        // its mode, or -1.
                        int downloadingIndex = -1;
                        int downloadedIndex = -1;
                        for (int i = 0; i < fragment.scenes.size(); i++)
                            switch (fragment.scenes.get(i).getMode()) {
                                case 2:
                                    downloadingIndex = i;
                                    break;
                                case 1:
                                    downloadedIndex = i;
                                    break;
                                default:
                                    break;
                            }
                        if (downloadedIndex == -1)
                            if (downloadingIndex != -1 && sceneIndex <= downloadingIndex) {
                                // Removing the item first shifts the later items left, so
                                // inserting at the old last-downloading index places the scene
                                // just after it. For example, modes [2,2,0] with the scene at 0
                                // give [2, scene, 0].
                                fragment.scenes.remove(sceneIndex);
                                fragment.scenes.add(downloadingIndex, scene);
                                for (int i = sceneIndex; i <= downloadingIndex; i++)
                                    fragment.sceneIndexByFileName.put(fragment.scenes.get(i).getRelativePath(), i);
                                fragment.adapter.notifyItemRangeChanged(sceneIndex, downloadingIndex - sceneIndex + 1);
                            } else
                                fragment.adapter.notifyItemChanged(sceneIndex);
                        else {
                            fragment.scenes.remove(sceneIndex);
                            fragment.scenes.add(downloadedIndex, scene);
                            for (int i = sceneIndex; i <= downloadedIndex; i++)
                                fragment.sceneIndexByFileName.put(fragment.scenes.get(i).getRelativePath(), i);
                            fragment.adapter.notifyItemRangeChanged(sceneIndex, downloadedIndex - sceneIndex + 1);
                        }
                    }
                    break;
                // 场景变为已下载状态，移到正在下载的项目之后
                case 1:
                    fileName = (String) msg.obj;
                    if (fragment.sceneIndexByFileName.get(fileName) != null) {
                        sceneIndex = fragment.sceneIndexByFileName.get(fileName);
                        scene = fragment.scenes.get(sceneIndex);
                        scene.setMode((byte) 1);
                        int downloadingIndex = -1;
                        // Scanning from the end finds the last downloading item, which a newly
                        // downloaded scene must follow.
                        for (int i = fragment.scenes.size() - 1; i >= 0; i--)
                            if (fragment.scenes.get(i).getMode() == 2) {
                                downloadingIndex = i;
                                break;
                            }
                        // With no downloading item, or the scene already after them, it keeps its
                        // place and only its row is redrawn.
                        if (downloadingIndex != -1 && sceneIndex <= downloadingIndex) {
                            fragment.scenes.remove(sceneIndex);
                            fragment.scenes.add(downloadingIndex, scene);
                            for (int i = sceneIndex; i <= downloadingIndex; i++)
                                fragment.sceneIndexByFileName.put(fragment.scenes.get(i).getRelativePath(), i);
                            fragment.adapter.notifyItemRangeChanged(sceneIndex, downloadingIndex - sceneIndex + 1);
                        } else
                            fragment.adapter.notifyItemChanged(sceneIndex);
                    }
                    break;
                // 下载进度更新
                case 2:
                    ReadableCount progress = (ReadableCount) msg.obj;
                    fileName = progress.getTitle();
                    if (fragment.sceneIndexByFileName.get(fileName) == null)
                        break;
                    sceneIndex = fragment.sceneIndexByFileName.get(fileName);
                    scene = fragment.scenes.get(sceneIndex);
                    scene.setProgress(progress.getCount());
                    scene.setDownloads(progress.getTotal());
                    firstVisibleIndex = fragment.layoutManager.findFirstVisibleItemPosition();
                    lastVisibleIndex = fragment.layoutManager.findLastVisibleItemPosition();
                    // Progress is written straight into the visible item view rather than through
                    // the adapter; a row off screen only has its model updated and shows the value
                    // when it is bound.
                    if (sceneIndex >= firstVisibleIndex && sceneIndex <= lastVisibleIndex) {
                        itemView = fragment.layoutManager.findViewByPosition(sceneIndex);
                        TextView textView = (TextView) itemView.findViewById(R.id.tv_download_size);
                        ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                        textView.setText(scene.formatDownloads());
                        progressBar.setProgress(progress.getCount());
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
