/*
 * Downloads an update package described by the AppVersionInfo extra and then opens the system
 * installer for it. onStartCommand starts a single download, which runs while the service is in
 * the foreground behind a progress notification. The downloader's callbacks update that
 * notification's text and percentage, and on failure or completion they clear the downloading flag
 * and stop the service. The downloading flag makes any start request that arrives during a
 * download do nothing.
 */
package com.quasanor.VRSportTV.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.util.FileDownloader;
import com.quasanor.VRSportTV.httpbean.AppVersionInfo;

import java.io.File;

/**
 * 应用更新服务
 * <p/>
 * 下载最新的app安装包，然后提示安装更新
 */
public class UpdateAppService extends Service {

    private static final String TAG = "UpdateAppService";

    /** 是否正在下载 */
    private boolean downloading;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "The service onCreate() is doing");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "The onBind() is doing");

        // Binding is not supported; the service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "The onStartCommand() is doing");

        // A start request that arrives mid-download is ignored, and its AppVersionInfo is
        // discarded.
        if (!this.downloading) {
            final AppVersionInfo appVersionInfo = intent.getExtras().getParcelable("appVersionInfo");

            // Without an AppVersionInfo extra the service does nothing and is left running.
            if (appVersionInfo != null) {

                this.downloading = true;

                //下载进度通知
                final Notification.Builder notification = new Notification.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("正在下载更新文件")
                        .setContentText("")
                        .setProgress(100, 0, false);
                // From Android O a notification needs a channel, so a low-importance update
                // channel is created and then assigned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//通知渠道
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("update", "应用更新", NotificationManager.IMPORTANCE_LOW));
                    notification.setChannelId("update");
                }
                //前台服务及进度通知
                this.startForeground(1, notification.build());

                final FileDownloader downloader = new FileDownloader(this);
                // The download link is built by appending the recommended location to a fixed base
                // address, and the expected file size is passed to the downloader alongside it.
                downloader.download(appVersionInfo.getRecommendVersionLocationFileSize(), "https://www.vendor.example/vrbicycle" + appVersionInfo.getRecommendVersionLocation(), appVersionInfo.getAPKName(), new FileDownloader.DownloadCallback() {
                    @Override
                    public void onFailure() {
                        downloading = false;

                        stopForeground(true);
                        stopSelf();
                    }

                    @Override
                    public void onProgress(int speed, int remainingTime, int percent) {
                        //remainingTime为剩余秒数
                        if (remainingTime > 60) {
                            // remainingTime is in seconds. Above one day only whole days are
                            // shown; above one hour, hours and minutes; above one minute, minutes
                            // and seconds. For example, 3725 gives 1 hour and 2 minutes, and 90
                            // gives 1 minute and 30 seconds.
                            if (remainingTime > 60 * 60) {
                                if (remainingTime > 24 * 60 * 60) {
                                    notification.setContentText("大约还需" + remainingTime / (24 * 60 * 60) + "天");
                                } else {
                                    notification.setContentText("大约还需" + remainingTime / (60 * 60) + "小时" + remainingTime % (60 * 60) / 60 + "分");
                                }
                            } else {
                                notification.setContentText("大约还需" + remainingTime / 60 + "分" + remainingTime % 60 + "秒");
                            }
                        } else {
                            notification.setContentText("大约还需" + remainingTime + "秒");
                        }
                        notification.setProgress(100, percent, false);
                        // Calling startForeground again with the same id 1 replaces the shown
                        // notification with the new progress.
                        startForeground(1, notification.build());
                    }

                    @Override
                    public void onComplete(String path) {
                        // From Android N a raw file URI given to another app raises an exception.
                        // A FileProvider content URI with a temporary read grant is used instead,
                        // and its authority must match the provider declared for this app.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//适配安卓n
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            //临时添加读取权限
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                            final Uri apkUri = FileProvider.getUriForFile(UpdateAppService.this, "com.quasanor.VRSportTV.fileProvider", new File(path));

                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

                            startActivity(intent);
                        } else {//7.0以下
                            final Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            final Uri apkUri = Uri.fromFile(new File(path));
                            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

                            startActivity(intent);
                        }

                        // Stopping the foreground state also removes the progress notification,
                        // and stopSelf ends the service after the installer has been launched.
                        downloading = false;

                        stopForeground(true);
                        stopSelf();
                    }
                });
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "The onDestroy() is doing");
    }
}
