/*
 * Splash screen that sends first launches to GuideActivity and otherwise decides when to open
 * MainActivity. When a network is up it sends request 52 with device and app details, and the
 * reply may show an update dialog that starts UpdateAppService. After 2 s, navigateRunnable waits
 * on the isRequesting and needUpdate flags that the reply callbacks set, then opens MainActivity
 * unless an update is pending. With storage write permission, two background threads delete old
 * downloaded APKs and unpack bundled songs and list files to external storage.
 */
package com.quasanor.VRSportTV.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.httpbean.AppVersionInfo;
import com.quasanor.VRSportTV.service.UpdateAppService;
import com.quasanor.VRSportTV.util.FileUtil;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.solrolin.framework.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity {

    /**
     * Created only on the non-first-launch path of onCreate; the permission callback relies on
     * that, since permission is only requested on that path.
     */
    private Handler handler;
    /**
     * True from sending request 52 until its success or error reply arrives; navigateRunnable
     * keeps rescheduling itself while this is set.
     */
    private boolean isRequesting;
    /**
     * Set once the server reports a newer version; it then blocks navigation to MainActivity for
     * the rest of this activity's life and makes Back finish it.
     */
    private boolean needUpdate;
    private Runnable navigateRunnable;
    /**
     * A single dialog reused across calls, so the mobile-data confirmation replaces the first
     * prompt's content instead of stacking a second window.
     */
    private Dialog updateDialog;

    /**
     * With isShowLastVersion true, asks whether to download the newer version, with an exit
     * option. With false, it warns of the mobile data cost using getRecommendFileSizeStr. In both
     * modes cancel closes the splash.
     */
    private void showUpdateDialog(boolean isShowLastVersion, final AppVersionInfo appVersionInfo) {
        // With a non-null root, inflate attaches the layout to the new LinearLayout and returns
        // that wrapper, so the findViewById calls below search inside it.
        View updateView = this.getLayoutInflater().inflate(R.layout.dialog_notify, new LinearLayout(this));
        TextView contentTextView = (TextView) updateView.findViewById(R.id.tv_text);
        TextView confirmTextView = (TextView) updateView.findViewById(R.id.tv_confirm);
        TextView cancelTextView = (TextView) updateView.findViewById(R.id.tv_cancel);
        RelativeLayout confirmLayout = (RelativeLayout) updateView.findViewById(R.id.ly_confirm);
        final RelativeLayout cancelLayout = (RelativeLayout) updateView.findViewById(R.id.ly_cancel);
        if (isShowLastVersion) {
            contentTextView.setText("当前版本过低，是否下载最新版本？");
            confirmTextView.setText("下载");
            cancelTextView.setText("退出");
            confirmLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    // On a mobile network the user is asked a second time about data use before
                    // anything downloads; on other networks the service starts at once.
                    if (NetworkUtil.isMobileNetwork(SplashActivity.this)) {
                        showUpdateDialog(false, appVersionInfo);
                    } else {
                        Bundle bundle = new Bundle();
                        // The whole version record travels to the service as a Parcelable in the
                        // intent extras.
                        bundle.putParcelable("appVersionInfo", appVersionInfo);
                        Intent updateAppServiceIntent = new Intent(SplashActivity.this, UpdateAppService.class);
                        updateAppServiceIntent.putExtras(bundle);
                        startService(updateAppServiceIntent);
                    }
                }
            });
        } else {
            contentTextView.setText("使用当前的网络进行更新将会消耗大约" + appVersionInfo.getRecommendFileSizeStr() + "的流量，是否继续？");
            confirmTextView.setText("继续下载");
            cancelTextView.setText("算了算了");
            confirmLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("appVersionInfo", appVersionInfo);
                    Intent updateAppServiceIntent = new Intent(SplashActivity.this, UpdateAppService.class);
                    updateAppServiceIntent.putExtras(bundle);
                    startService(updateAppServiceIntent);
                }
            });
        }
        // Since needUpdate stays set, navigation never resumes, so leaving through cancel or Back
        // is the only way out of an update prompt.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateDialog.dismiss();
                finish();
            }
        });
        // Pairs the two buttons for D-pad navigation, so left and right keys move focus between
        // confirm and cancel.
        confirmLayout.setNextFocusRightId(R.id.ly_cancel);
        cancelLayout.setNextFocusLeftId(R.id.ly_confirm);
        // One listener serves both buttons, switching on the view id: focus paints the theme
        // colour and losing focus clears the background, giving the visible focus cue.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    switch (v.getId()) {
                        case R.id.ly_confirm:
                            confirmLayout.setBackgroundColor(ContextCompat.getColor(SplashActivity.this, R.color.theme_transparent_color));
                            break;
                        case R.id.ly_cancel:
                            cancelLayout.setBackgroundColor(ContextCompat.getColor(SplashActivity.this, R.color.theme_transparent_color));
                            break;
                    }
                } else {
                    switch (v.getId()) {
                        case R.id.ly_confirm:
                            confirmLayout.setBackground(null);
                            break;
                        case R.id.ly_cancel:
                            cancelLayout.setBackground(null);
                            break;
                    }
                }
            }
        };
        confirmLayout.setOnFocusChangeListener(onFocusChangeListener);
        cancelLayout.setOnFocusChangeListener(onFocusChangeListener);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The first call builds the window and sizes it; a later call only swaps the content view,
        // so the size set here is kept.
        if (updateDialog == null) {
            updateDialog = new Dialog(this, R.style.DialogStyle);
            updateDialog.setContentView(updateView);
            if (updateDialog.getWindow() == null) {
                Log.w("SplashActivity", "Dialog getWindow() return null!");
            } else {
                updateDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                WindowManager.LayoutParams layoutParams = updateDialog.getWindow().getAttributes();
                layoutParams.gravity = Gravity.CENTER;
                // Multiplying before dividing keeps integer precision: a 1920x1080 screen gives
                // 1920*4/10 = 768 px wide and 1080*3/10 = 324 px high.
                layoutParams.width = displayMetrics.widthPixels * 4 / 10;
                layoutParams.height = displayMetrics.heightPixels * 3 / 10;
                // Pushes the edited attributes back to the window so the gravity and size take
                // effect.
                updateDialog.onWindowAttributesChanged(layoutParams);
            }
        } else {
            updateDialog.dismiss();
            updateDialog.setContentView(updateView);
        }
        updateDialog.show();
    }

    /**
     * Handles the reply to request 52, the id that onCreate passes to getRequestSimple.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onMessageSuccess(Message msg) {
        switch (msg.what) {
            case 52:
                BaseResponse baseResponse = (BaseResponse) msg.obj;
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // Update is needed only when the server level is strictly higher: installed 5
                    // against server 6 shows the dialog, while equal values let navigation go
                    // ahead.
                    if (packageInfo.versionCode < ((AppVersionInfo) baseResponse.getMessage()).getVersionLevel()) {
                        needUpdate = true;
                        showUpdateDialog(true, (AppVersionInfo) baseResponse.getMessage());
                    }
                    // The cleanup runs whether or not an update is needed, but only with write
                    // permission, because it deletes files in external storage.
                    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                        new ApkCleanupThread(packageInfo.versionCode).start();
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Cleared after needUpdate is set, so the next run of navigateRunnable sees the
                // final decision; it is cleared even when the package lookup throws.
                isRequesting = false;
                break;
        }
    }

    @Override
    public void onMessageError(Message msg) {
        switch (msg.what) {
            // On failure only the flag is dropped, so the splash goes on to MainActivity without
            // any update check.
            case 52:
                isRequesting = false;
                break;
        }
    }

    @Override
    public int getContainerId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The translucent status and navigation flags exist from API 19, hence the check for
        // versions above 18.
        if (android.os.Build.VERSION.SDK_INT > 18) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        // Preferences are stored under the package name; "isFirst" defaults to true, so a fresh
        // install goes to the guide and skips the rest of this method.
        SharedPreferences shared = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        if (shared.getBoolean("isFirst", true)) {
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
            finish();
        } else {
            handler = new Handler();
            // Polls once a second while request 52 is pending. When it ends, it opens MainActivity
            // unless an update is pending, in which case the dialog stays the only screen.
            navigateRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isRequesting) {
                        handler.postDelayed(this, 1000);
                    } else {
                        if (!needUpdate) {
                            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            };
            // Without a network no request is made, isRequesting stays false, and navigation
            // happens on the first run of navigateRunnable.
            if (NetworkUtil.isNetworkAvailable(this)) {
                isRequesting = true;
                String versionName = "";
                PackageManager packageManager = getPackageManager();
                try {
                    versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Eight values in a fixed order. Location and userId come from preferences and
                // default to empty strings, and versionName stays empty if the lookup fails.
                List<Object> params = new ArrayList<>(8);
                params.add("3");
                params.add(shared.getString("longitude", ""));
                params.add(shared.getString("latitude", ""));
                params.add("3");
                params.add(versionName);
                // TextUtils.isEmpty also treats null as empty, so brand and model are sent as ""
                // rather than null.
                params.add(TextUtils.isEmpty(android.os.Build.BRAND) ? "" : android.os.Build.BRAND);
                params.add(TextUtils.isEmpty(android.os.Build.MODEL) ? "" : android.os.Build.MODEL);
                params.add(shared.getString("userId", ""));
                getRequestSimple(52, params);
            }
            // Three outcomes: if a rationale is due, navigation is scheduled without unpacking
            // resources. If permission is asked with code 100, navigation waits for
            // onRequestPermissionsResult. If it is already granted, resources are unpacked and
            // navigation scheduled.
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    Log.i("SplashActivity", "This need some explain");
                    handler.postDelayed(navigateRunnable, 2000);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
                }
            } else {
                new SplashActivity.ResourceInitThread().start();
                handler.postDelayed(navigateRunnable, 2000);
            }
        }
    }

    /**
     * Back is always consumed, so it cannot leave the splash during the normal wait; it finishes
     * only when an update is pending. Other keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean keyEventFlag = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (needUpdate) {
                    finish();
                }
                keyEventFlag = true;
                break;
        }
        return keyEventFlag;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Matches the request code 100 from onCreate. Navigation is scheduled whether or not
            // permission was granted, but resources are unpacked only on a grant.
            case 100:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new ResourceInitThread().start();
                }
                handler.postDelayed(navigateRunnable, 2000);
                break;
        }
    }

    /**
     * Deletes stored update APKs that are no newer than the installed build, using the version
     * code passed in from the request 52 reply.
     */
    private class ApkCleanupThread extends Thread {

        private int versionCode;

        private ApkCleanupThread(int versionCode) {
            this.versionCode = versionCode;
        }

        @Override
        public void run() {
            // Skips cleanup entirely when FileUtil reports no external directory.
            if (FileUtil.getExternalDir(SplashActivity.this) != null) {
                File storageDir = new File(FileUtil.getStorageDir(SplashActivity.this));
                File[] files = storageDir.listFiles();
                for (File file : files) {
                    if (file.isFile()) {
                        if (file.getName().startsWith("QiDong") && file.getName().endsWith(".apk")) {
                            // Names must split into exactly three parts on '_' with a numeric
                            // middle: "QiDong_12_x.apk" with installed code 12 gives 12 <= 12 and
                            // is deleted, while "QiDong_13_x.apk" is kept.
                            String[] names = file.getName().split("_");
                            if (names.length == 3) {
                                if (Integer.parseInt(names[1]) <= this.versionCode) {
                                    FileUtil.deleteRecursively(file);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepares external storage. It creates the music folder and writes the music list once. It
     * rewrites the configure file on every run, copies five bundled songs that are missing, and
     * strips the .mp4 extension from videos in twoScene.
     */
    private class ResourceInitThread extends Thread {

        @Override
        public void run() {
            File musicDir = new File(FileUtil.getExternalDir(SplashActivity.this) + "music/");
            // If the music folder cannot be made, the thread stops before any list or song is
            // written.
            if (!musicDir.exists()) {
                if (!musicDir.mkdirs()) {
                    Log.w("SplashActivity", "The path " + musicDir.getAbsolutePath() + "create fail!");
                    return;
                }
                Log.i("SplashActivity", "The path " + musicDir.getAbsolutePath() + "has success create");
            }
            File amameFile = new File(FileUtil.getExternalDir(SplashActivity.this) + "music/", "Amame.mp3");
            File backToLoveFile = new File(FileUtil.getExternalDir(SplashActivity.this) + "music/", "Back 2 Love.mp3");
            File bounceToTheBeatFile = new File(FileUtil.getExternalDir(SplashActivity.this) + "music/", "Bounce to the Beat.mp3");
            File breakMeWithYouFile = new File(FileUtil.getExternalDir(SplashActivity.this) + "music/", "Break Me With You.mp3");
            File ekhoFile = new File(FileUtil.getExternalDir(SplashActivity.this) + "music/", "Ekho.mp3");
            try {
                File musicListFile = new File(FileUtil.getExternalDir(SplashActivity.this), "musicListTV.txt");
                // The list is written only when the file is newly created, so an existing
                // musicListTV.txt is never refreshed.
                if (!musicListFile.exists()) {
                    if (!musicListFile.createNewFile()) {
                        Log.w("SplashActivity", "The file musicListTV.txt create fail!");
                        return;
                    }
                    Log.i("SplashActivity", "The file musicListTV.txt has success create");
                    String musicListFileContent = "file://" + amameFile.getAbsoluteFile() + System.getProperty("line.separator")
                    + "file://" + backToLoveFile.getAbsoluteFile() + System.getProperty("line.separator")
                    + "file://" + bounceToTheBeatFile.getAbsoluteFile() + System.getProperty("line.separator")
                    + "file://" + breakMeWithYouFile.getAbsoluteFile() + System.getProperty("line.separator")
                    + "file://" + ekhoFile.getAbsoluteFile() + System.getProperty("line.separator");
                    FileWriter musicListFileWriter = new FileWriter(musicListFile, false);
                    musicListFileWriter.write(musicListFileContent);
                    musicListFileWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            try {
                File configureFile = new File(FileUtil.getExternalDir(SplashActivity.this), "configureTV.txt");
                if (!configureFile.exists()) {
                    if (!configureFile.createNewFile()) {
                        Log.w("SplashActivity", "The file configure.txt create fail!");
                        return;
                    }
                    Log.i("SplashActivity", "The file configure.txt has success create");
                }
                File gameListOneFile = new File(FileUtil.getExternalDir(SplashActivity.this), "gameListOne.txt");
                File musicListFile = new File(FileUtil.getExternalDir(SplashActivity.this), "musicListTV.txt");
                File gameListTwoFile = new File(FileUtil.getExternalDir(SplashActivity.this), "gameListTwo.txt");
                String configureFileContent = "file://" + gameListOneFile.getAbsolutePath() + System.getProperty("line.separator")
                        + "file://" + musicListFile.getAbsolutePath() + System.getProperty("line.separator")
                        + "file://" + gameListTwoFile.getAbsolutePath() + System.getProperty("line.separator")
                        + "file://" + gameListTwoFile.getAbsolutePath();
                FileWriter configureFileWriter = new FileWriter(configureFile, false);
                configureFileWriter.write(configureFileContent);
                configureFileWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileOutputStream fileOutputStream;
            InputStream inputStream;
            // One 1 MiB buffer is allocated lazily by whichever copy runs first and reused by the
            // rest, so no buffer is made when all five songs already exist.
            byte[] buffer = null;
            if (!amameFile.exists()) {
                try {
                    inputStream = getResources().openRawResource(R.raw.amame);
                    fileOutputStream = new FileOutputStream(amameFile);
                    int count;
                    if (buffer == null) {
                        buffer = new byte[1024*1024];
                    }
                    // read returns -1 at end of stream, which ends the loop; each pass writes only
                    // the count actually read.
                    while ((count = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A part copy would pass for the song on later starts, which skip files that
                    // exist, so it is removed; the same holds for the four copies below.
                    amameFile.delete();
                }
            }
            // Same copy pattern as above, for the second bundled song.
            if (!backToLoveFile.exists()) {
                try {
                    inputStream = getResources().openRawResource(R.raw.back_2_love);
                    fileOutputStream = new FileOutputStream(backToLoveFile);
                    int count;
                    if (buffer == null) {
                        buffer = new byte[1024*1024];
                    }
                    while ((count = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    backToLoveFile.delete();
                }
            }
            // Same copy pattern, for the third bundled song.
            if (!bounceToTheBeatFile.exists()) {
                try {
                    inputStream = getResources().openRawResource(R.raw.bounce_to_the_beat);
                    fileOutputStream = new FileOutputStream(bounceToTheBeatFile);
                    int count;
                    if (buffer == null) {
                        buffer = new byte[1024*1024];
                    }
                    while ((count = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    bounceToTheBeatFile.delete();
                }
            }
            // Same copy pattern, for the fourth bundled song.
            if (!breakMeWithYouFile.exists()) {
                try {
                    inputStream = getResources().openRawResource(R.raw.break_me_with_you);
                    fileOutputStream = new FileOutputStream(breakMeWithYouFile);
                    int count;
                    if (buffer == null) {
                        buffer = new byte[1024*1024];
                    }
                    while ((count = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    breakMeWithYouFile.delete();
                }
            }
            // Same copy pattern, for the fifth bundled song.
            if (!ekhoFile.exists()) {
                try {
                    inputStream = getResources().openRawResource(R.raw.ekho);
                    fileOutputStream = new FileOutputStream(ekhoFile);
                    int count;
                    if (buffer == null) {
                        buffer = new byte[1024*1024];
                    }
                    while ((count = inputStream.read(buffer)) > 0) {
                        fileOutputStream.write(buffer, 0, count);
                    }
                    fileOutputStream.close();
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    ekhoFile.delete();
                }
            }
            // The folder is optional; when present, each file whose name ends in .mp4, in any
            // letter case, is renamed to drop the last four characters.
            File twoSceneDir = new File(FileUtil.getExternalDir(SplashActivity.this), "twoScene/");
            if (twoSceneDir.exists()) {
                File[] files = twoSceneDir.listFiles();
                String fileName;
                for (File file : files) {
                    fileName = file.getName();
                    if (fileName.toLowerCase().endsWith(".mp4")) {
                        // For example "Clip.MP4" becomes "Clip" in the same folder; a failed
                        // rename is only logged and the loop goes on.
                        if (file.renameTo(new File(twoSceneDir, fileName.substring(0, fileName.length() - 4)))) {
                            Log.i("SplashActivity", "Rename video file " + fileName + " has success");
                        } else {
                            Log.w("SplashActivity", "Rename video file " + fileName + " fail!");
                        }
                    }
                }
            }
        }
    }
}
