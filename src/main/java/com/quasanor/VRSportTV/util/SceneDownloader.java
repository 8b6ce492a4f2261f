/*
 * Downloads the files of a scene (three for a VR scene, one otherwise) into subdirectories of the
 * external app directory and reports to the UI through a Handler. startDownload records the scene
 * in the static taskMap under its relative path and queues a SceneDownloadTask on a pool of five
 * low-priority threads. The task sends what 2 messages carrying a ReadableCount for progress, then
 * what 1 on success or what 0 on failure with the relative path, and removes the scene from
 * taskMap when it ends. setHandler must have been called before a task runs. cancelAll makes
 * running tasks stop at their next read.
 */
package com.quasanor.VRSportTV.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quasanor.VRSportTV.bean.ReadableCount;
import com.quasanor.VRSportTV.bean.VrScene;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SceneDownloader {

    /**
     * Keyed by relative path. It is synchronized because pool threads remove entries while other
     * threads read the map. Starting the same path again replaces the entry.
     */
    private static Map<String, VrScene> taskMap = Collections.synchronizedMap(new HashMap<String, VrScene>());
    private static SceneDownloader instance;
    // Counts the calls of cancelAll: a task started before the last of them is cancelled
    private static volatile int cancelCount = 0;

    /**
     * Lazily creates the single instance. The executor and handler belong to the instance, while
     * the task map and the cancel counter are static.
     */
    public static SceneDownloader getInstance() {
        if (instance == null) {
            synchronized (SceneDownloader.class) {
                if (instance == null)
                    instance = new SceneDownloader();
            }
        }
        return instance;
    }

    public static Map<String, VrScene> getTaskMap() {
        return taskMap;
    }

    public static boolean hasTasks() {
        return taskMap.size() > 0;
    }

    /**
     * Incrementing the counter makes every task built before this call see a mismatch on its next
     * chunk. Clearing the map empties the task list at once, before those tasks send their failure
     * messages.
     */
    public static void cancelAll() {
        synchronized (SceneDownloader.class) {
            cancelCount++;
        }
        taskMap.clear();
    }

    /**
     * Unlike FileDownloader's factory, this one leaves thread names at their defaults.
     */
    private class PriorityThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            thread.setPriority(Thread.NORM_PRIORITY - 2);
            return thread;
        }
    }

    private Executor executor;
    private volatile Handler handler;

    /**
     * The scene is entered in taskMap before the task is queued, so hasTasks is already true while
     * the task waits in the pool. The pool is made on first use and kept for the life of the
     * instance.
     */
    public void startDownload(Activity activity, VrScene scene) {
        scene.setMode((byte) 2);
        taskMap.put(scene.getRelativePath(), scene);
        if (executor == null)
            executor = Executors.newFixedThreadPool(5, new PriorityThreadFactory());
        SceneDownloadTask task = new SceneDownloadTask(activity, scene);
        executor.execute(task);
    }

    private class SceneDownloadTask extends Thread {

        private String sceneId;
        private String sceneVersion;
        private String relativePath;
        private Map<String, Integer> typeByKey;
        private Activity activity;
        private boolean fullPackage;
        private boolean failed;
        private long totalBytes;
        /**
         * Snapshot of cancelCount taken when the task object is constructed; each read compares
         * against it.
         */
        private int cancelMark = cancelCount;

        private SceneDownloadTask(Activity activity, VrScene scene) {
            typeByKey = new HashMap<String, Integer>();
            this.activity = activity;
            fullPackage = scene.isVr();
            sceneId = scene.getSceneId();
            sceneVersion = scene.getVrVersion();
            relativePath = scene.getRelativePath();
            // The value selects the target directory: 1-3 are the VR scene parts, 4 is a two-dimensional scene
            if (fullPackage) {
                typeByKey.put(scene.getFileLocation(), 1);
                typeByKey.put(scene.getUnity2DFileLocation(), 2);
                typeByKey.put(scene.getUnity3DFileLocation(), 3);
                // The sum of the three sizes, so the percent covers the whole scene rather than
                // each file.
                totalBytes = scene.getFileSize() + scene.getUnity2DFileSize() + scene.getUnity3DFileSize();
            } else {
                typeByKey.put(scene.getFileLocation(), 4);
                totalBytes = scene.getFileSize();
            }
        }

        @Override
        public void run() {
            // Every failure report has the same shape: what 0, the relative path as obj, and
            // removal from taskMap.
            if (FileUtil.getExternalDir(activity) == null) {
                Message message = Message.obtain();
                message.what = 0;
                message.obj = relativePath;
                handler.sendMessage(message);
                taskMap.remove(relativePath);
                return;
            }
            long completeBytes = 0;
            // HashMap order is unspecified, so the parts download in no set sequence, and
            // completeBytes accumulates across them. If two locations are equal, the map holds one
            // entry with the type from the later put.
            for (Map.Entry<String, Integer> entry : typeByKey.entrySet()) {
                String key = entry.getKey();
                Log.d("DownloadSceneUtil", "Now will be download " + key + " from "
                        + "https://www.vendor.example/vrbicycle" + key);
                URL url;
                try {
                    // Each location is a path appended to a fixed base address.
                    url = new URL("https://www.vendor.example/vrbicycle" + key);
                } catch (MalformedURLException e) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = relativePath;
                    handler.sendMessage(message);
                    taskMap.remove(relativePath);
                    e.printStackTrace();
                    return;
                }
                File fileDir;
                // Types 1-3 pick a vrScene subdirectory; any other value, 4 here, goes to
                // twoScene.
                switch (entry.getValue()) {
                    case 1:
                        fileDir = new File(FileUtil.getExternalDir(activity) + "vrScene/");
                        break;

                    case 2:
                        fileDir = new File(FileUtil.getExternalDir(activity) + "vrScene/two/");
                        break;

                    case 3:
                        fileDir = new File(FileUtil.getExternalDir(activity) + "vrScene/unity3D/");
                        break;

                    default:
                        fileDir = new File(FileUtil.getExternalDir(activity) + "twoScene/");
                        break;
                }

                if (!fileDir.exists()) {
                    if (fileDir.mkdirs())
                        Log.i("DownloadSceneUtil", "The path " + fileDir.getAbsolutePath() + " has success create");
                    else {
                        Log.w("DownloadSceneUtil", "The path " + fileDir.getAbsolutePath() + " create fail!");
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = relativePath;
                        handler.sendMessage(message);
                        taskMap.remove(relativePath);
                        return; //fail
                    }
                }
                // The file name is the last path segment of the location.
                String[] keys = key.split("/");
                String fileName = keys[keys.length - 1];
                File targetFile;
                // Two-dimensional scene files lose their last four characters, so walk.bin is
                // saved as walk; the other types keep their names.
                if (entry.getValue() == 4)
                    targetFile = new File(fileDir,  fileName.substring(0, fileName.length() - 4));
                else
                    targetFile = new File(fileDir, fileName);

                FileOutputStream fout;
                BufferedOutputStream bufferedOutputStream;
                try {
                    // Unlike FileDownloader, an existing file is deleted and fetched again rather
                    // than treated as done, and the bytes go straight into the target with no part
                    // file.
                    if (targetFile.exists()) {
                        Log.d("DownloadSceneUtil", "The file " + targetFile.getName() + " is exists");
                        FileUtil.deleteRecursively(targetFile);
                    }
                    if (targetFile.createNewFile()) {
                        Log.i("DownloadSceneUtil", targetFile.getName() + " has success create");
                    } else {
                        Log.w("DownloadSceneUtil",  targetFile.getName() + " create fail!");
                        Message message = Message.obtain();
                        message.what = 0;
                        message.obj = relativePath;
                        handler.sendMessage(message);
                        taskMap.remove(relativePath);
                        return;
                    }
                    fout = new FileOutputStream(targetFile, false);
                    bufferedOutputStream = new BufferedOutputStream(fout);
                } catch (IOException e) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = relativePath;
                    handler.sendMessage(message);
                    taskMap.remove(relativePath);
                    if (targetFile.exists())
                        FileUtil.deleteRecursively(targetFile);
                    e.printStackTrace();
                    return;
                }

                InputStream inputStream = null;
                try {
                    URLConnection connection = url.openConnection();
                    // A ten-second limit on connecting and on each read, so a stalled connection
                    // ends in the IOException path instead of holding a pool thread.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    inputStream = connection.getInputStream();
                    // 2 MB buffer per task, so five busy pool threads hold up to 10 MB of buffers.
                    byte[] buffer = new byte[1024 * 1024 * 2];
                    int length;
                    long lastTime = System.currentTimeMillis();
                    int bytes = 0;
                    while ((length = inputStream.read(buffer)) != -1) {
                        // A cancel is noticed only after a read returns, and the chunk just read
                        // is dropped.
                        if (cancelCount == cancelMark) {
                            bufferedOutputStream.write(buffer, 0, length);
                            completeBytes += length;
                            bytes += length;
                            long nowTime = System.currentTimeMillis();
                            // Sends at most about one report per second. For example, 150,000,000
                            // bytes of a 300,000,000-byte total gives 50. The count carries the
                            // relative path as its title, the percent as its count and the bytes
                            // so far as its total.
                            if (nowTime - lastTime > 1000) {
                                long percent = 100 * completeBytes / totalBytes;
                                if (percent > 100)
                                    percent = 100;
                                ReadableCount count = new ReadableCount();
                                count.setTitle(relativePath);
                                count.setUnit(String.valueOf(0));
                                count.setCount((int) percent);
                                count.setTotal(completeBytes);

                                Message message = Message.obtain();
                                message.what = 2;
                                message.obj = count;
                                handler.sendMessage(message);
                                bytes = 0;
                                lastTime = nowTime;
                            }
                        } else {
                            // failed tells the finally block to delete the partial file and the
                            // outer loop to skip the remaining parts.
                            failed = true;
                            Message message = Message.obtain();
                            message.what = 0;
                            message.obj = relativePath;
                            handler.sendMessage(message);
                            taskMap.remove(relativePath);
                            if (targetFile.exists())
                                FileUtil.deleteRecursively(targetFile);
                            break;
                        }
                    }
                    if (!failed)
                        Log.d("DownloadSceneUtil", "The file " + keys[keys.length - 1] + " has success download");
                } catch (IOException ie) {
                    Message message = Message.obtain();
                    message.what = 0;
                    message.obj = relativePath;
                    handler.sendMessage(message);
                    taskMap.remove(relativePath);
                    if (targetFile.exists())
                        FileUtil.deleteRecursively(targetFile);
                    ie.printStackTrace();
                    return;
                } finally {
                    // Runs for success, cancel and error alike; in the cancel case the file is
                    // deleted again only after its streams are closed.
                    try {
                        if (inputStream != null)
                            inputStream.close();
                        bufferedOutputStream.close();
                        fout.close();
                        if (failed && targetFile.exists())
                            FileUtil.deleteRecursively(targetFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The failure message was already sent inside the read loop.
                if (failed)
                    return;
            }
            // Reached only after every part finished with no cancel or error.
            Message message = Message.obtain();
            message.what = 1;
            message.obj = relativePath;
            handler.sendMessage(message);
            taskMap.remove(relativePath);
            // Only complete VR scenes that carry a version are recorded. sceneId must parse as an
            // int, and a fresh SQLiteManager is opened and closed on this pool thread for the
            // upsert.
            if (fullPackage && sceneVersion != null) {
                SQLiteManager sqLiteManager = new SQLiteManager(activity);
                sqLiteManager.open();
                sqLiteManager.updateVersion(Integer.parseInt(sceneId), sceneVersion);
                sqLiteManager.close();
            }
        }
    }

    /**
     * Volatile, so pool threads see a handler set from another thread; messages are handled on the
     * thread of the handler's looper.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }
}
