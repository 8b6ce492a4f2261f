/*
 * Downloads one URL into a file under the external app directory on a shared pool of six
 * low-priority threads, and reports through a DownloadCallback. download only queues a
 * DownloadTask. Its run method resolves the target path through FileUtil.getExternalDir and
 * reports onComplete at once if the target already exists. Otherwise it streams the response into
 * a part file that takes the target's name only after the stream ends. Every failure path calls
 * onFailure and removes the part file, and all callbacks run on the pool thread, not the caller's.
 */
package com.quasanor.VRSportTV.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class FileDownloader {

    private Context context;
    /**
     * Shared by all instances: the atomic counter numbers threads from 1, so names stay unique
     * even when threads are created concurrently, and each thread runs two steps below normal
     * priority.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RefreshThread #" + counter.getAndIncrement());
            thread.setPriority(Thread.NORM_PRIORITY - 2);
            return thread;
        }
    };

    /**
     * Static, so every FileDownloader submits into the same pool; at most six downloads run at
     * once and later tasks wait in the pool's queue.
     */
    private static Executor executor = Executors.newFixedThreadPool(6, threadFactory);

    public FileDownloader(Context context) {
        this.context = context;
    }

    /**
     * Passes a null directory, so the file lands directly in the external app directory.
     */
    public void download(long fileSize, String url, String fileName,
                            DownloadCallback callback) {
        download(fileSize, url, fileName, null, callback);
    }

    /**
     * Returns at once. fileSize is used only for the progress percent and the time estimate, and a
     * null callback runs the download with no notifications. dirName is joined to the external
     * directory path by string concatenation, and that path already ends with a slash.
     */
    public void download(long fileSize, String url, String fileName, String dirName,
                         DownloadCallback callback) {
        DownloadTask task = new DownloadTask(fileSize, url, fileName, dirName, callback);
        executor.execute(task);
    }

    /**
     * Extends Thread but is handed to the executor as a Runnable, so the pool's own threads
     * execute run; getId below is this task object's id, not the executing thread's.
     */
    private class DownloadTask extends Thread {

        private long totalBytes;
        private String url;
        private String fileName;
        private String subDir;
        private DownloadCallback callback;

        private DownloadTask(long totalBytes, String url, String fileName,
                             String subDir, DownloadCallback callback) {
            this.totalBytes = totalBytes;
            this.url = url;
            this.fileName = fileName;
            this.subDir = subDir;
            this.callback = callback;
        }

        @Override
        public void run() {
            Log.d("DownloadUtil", "Now will be download " + fileName + " from " + url);
            // A null directory means external storage is not mounted, so nothing can be written
            // and the task ends with onFailure.
            if (FileUtil.getExternalDir(context) == null) {
                if (callback != null)
                    callback.onFailure();
                return;
            }
            File targetFile;
            if (subDir == null)
                targetFile = new File(FileUtil.getExternalDir(context), fileName);
            else {
                // Concatenation works because the external path ends in a slash. A failed mkdirs
                // is only logged, and the failure then shows up when the part file is created.
                File fileDir = new File(FileUtil.getExternalDir(context) + subDir);
                if (!fileDir.exists()) {
                    if (fileDir.mkdirs())
                        Log.i("DownloadUtil", "The path " + fileDir.getAbsolutePath() + "has success create");
                    else
                        Log.w("DownloadUtil", "The path " + fileDir.getAbsolutePath() + "create fail!");
                }
                targetFile = new File(fileDir, fileName);
            }
            // An existing target counts as a finished download, so a repeated request costs no
            // network traffic; its size is not compared with fileSize.
            if (targetFile.exists()) {
                Log.i("DownloadUtil", "The file " + fileName + " is exists");
                if (callback != null)
                    callback.onComplete(targetFile.getAbsolutePath());
                return;
            }
            URL aURL;
            try {
                aURL = new URL(url);
            } catch (MalformedURLException e) {
                if (callback != null)
                    callback.onFailure();
                e.printStackTrace();
                return;
            }

            // The bytes go to a file of this task's own, which takes the target's name once complete
            File partFile = new File(targetFile.getPath() + "." + getId() + ".part");
            FileOutputStream fout;
            BufferedOutputStream bufferedOutputStream;
            try {
                if (!partFile.exists()) {
                    if (partFile.createNewFile())
                        Log.i("DownloadUtil", fileName + " has success create");
                    else {
                        Log.w("DownloadUtil", fileName + " has not create!");
                        if (callback != null)
                            callback.onFailure();
                        return;
                    }
                }
                // append is false, so a part file left behind under the same name is written again
                // from the start, not resumed.
                fout = new FileOutputStream(partFile, false);
                bufferedOutputStream = new BufferedOutputStream(fout);
            } catch (IOException e) {
                if (callback != null)
                    callback.onFailure();
                if (partFile.exists())
                    FileUtil.deleteRecursively(partFile);
                e.printStackTrace();
                return;
            }

            InputStream inputStream = null;
            try {
                inputStream = aURL.openConnection().getInputStream();
                // 100 KB buffer; a read may return fewer bytes, and only length bytes are written.
                byte[] buffer = new byte[1024 * 100];
                int length;
                long downloadedBytes = 0;
                long lastTime = System.currentTimeMillis();
                int bytes = 0;
                while ((length = inputStream.read(buffer)) != -1) {
                    bufferedOutputStream.write(buffer, 0, length);
                    // Progress accounting runs only when there is a callback. bytes counts what
                    // arrived since the last report, about one second's worth, so it is both the
                    // speed handed to onProgress and the divisor for the remaining time.
                    if (callback != null) {
                        downloadedBytes += length;
                        bytes += length;
                        long nowTime = System.currentTimeMillis();
                        if (nowTime - lastTime > 1000 && bytes != 0) {
                            // With totalBytes 10,000,000, downloadedBytes 4,000,000 and 500,000
                            // bytes in the last interval, (10,000,000 - 4,000,000) / 500,000 = 12
                            // seconds and the percent is 40; each value is clamped when more bytes
                            // arrive than fileSize announced.
                            int remainingTime = (int) ((this.totalBytes - downloadedBytes) / bytes);
                            if (remainingTime < 0)
                                remainingTime = 0;
                            int percent = (int) (100 * downloadedBytes / this.totalBytes);
                            if (percent > 100)
                                percent = 100;
                            callback.onProgress(bytes, remainingTime, percent);
                            bytes = 0;
                            lastTime = nowTime;
                        }
                    }
                }
                // Closed before the rename so every buffered byte is in the part file when it
                // takes the target's name.
                bufferedOutputStream.close();
                // renameTo reports failure only by returning false, so that result is turned into
                // an IOException to share the onFailure and cleanup path below.
                if (!partFile.renameTo(targetFile))
                    throw new IOException("The file " + partFile.getName() + " could not take the name " + fileName);
                if (callback != null)
                    callback.onComplete(targetFile.getAbsolutePath());
                Log.i("DownloadUtil", "The file " + targetFile.getName() + " has success download");
            } catch (IOException ie) {
                // Covers connection, read, write and rename failures alike; the partial bytes are
                // deleted.
                if (callback != null)
                    callback.onFailure();
                if (partFile.exists())
                    FileUtil.deleteRecursively(partFile);
                ie.printStackTrace();
            } finally {
                // Runs on every exit path of the transfer; a failed close is only logged and does
                // not change which callback was already sent.
                try {
                    if (inputStream != null)
                        inputStream.close();
                    bufferedOutputStream.close();
                    fout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every method is called on a pool thread. Each download ends with one call to onComplete or
     * onFailure, preceded by any onProgress calls.
     */
    public interface DownloadCallback {

        void onComplete(String downloadPath);

        void onFailure();

        /**
         * speed is the number of bytes received since the previous report (about one second),
         * remainingTime is the estimated number of seconds left, and percent is clamped to 0-100.
         */
        void onProgress(int speed, int remainingTime, int percent);

    }
}
