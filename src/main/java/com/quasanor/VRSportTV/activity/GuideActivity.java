/*
 * Shows a three-page introduction and, once the storage permission is granted, prepares the app's
 * files in the external directory on a background thread. onCreate wraps each page layout in its
 * own LinearLayout and hands the three pages to GuidePagerAdapter. It then either starts
 * FileSetupThread at once or asks for the permission, and onRequestPermissionsResult starts the
 * thread once the answer is yes. The D-pad keys move between pages. The skip and start buttons
 * lead to onClick, which records in the package-named preferences that the introduction has been
 * seen and replaces this screen with MainActivity.
 */
package com.quasanor.VRSportTV.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity implements View.OnClickListener {

    /**
     * Set in onCreate and read by onKeyDown, which moves the pager by index between 0 and 2.
     */
    private ViewPager viewPager;

    @Override
    public void onClick(View v) {
        // All three buttons share this handler, so skipping from page one or two ends the
        // introduction the same way as pressing start on page three.
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Stored as false so a reader of the isFirst key can tell the introduction has already
        // run; apply writes asynchronously, so it does not hold up the switch to MainActivity.
        editor.putBoolean("isFirst",false);
        editor.apply();

        Intent intent = new Intent(GuideActivity.this, MainActivity.class);
        startActivity(intent);
        finish();   // 新手指引结束后销毁此活动
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Only API levels above 18 get the translucent status and navigation bar flags; older
        // devices keep opaque bars.
        if(Build.VERSION.SDK_INT>18){
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        setContentView(R.layout.activity_guide);
        // With a non-null root, the two-argument inflate attaches the page layout to that root and
        // returns the root. Each page is therefore a fresh, parentless LinearLayout wrapping its
        // layout, ready for the adapter to add to the pager.
        View guideOne = getLayoutInflater().inflate(R.layout.layout_guide_one,new LinearLayout(this));
        View guideTwo = getLayoutInflater().inflate(R.layout.layout_guide_two,new LinearLayout(this));
        View guideThree = getLayoutInflater().inflate(R.layout.layout_guide_three,new LinearLayout(this));

        // Pages one and two both use the id ly_skip, but each lookup runs inside its own page, so
        // the two ids do not clash.
        RelativeLayout lyOneSkip = (RelativeLayout)guideOne.findViewById(R.id.ly_skip);
        RelativeLayout lyTwoSkip = (RelativeLayout)guideTwo.findViewById(R.id.ly_skip);
        LinearLayout lyThreeStart = (LinearLayout) guideThree.findViewById(R.id.ly_start);
        lyOneSkip.setOnClickListener(this);
        lyTwoSkip.setOnClickListener(this);
        lyThreeStart.setOnClickListener(this);

        List<View> views = new ArrayList<>(3);
        views.add(guideOne);
        views.add(guideTwo);
        views.add(guideThree);

        viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setAdapter(new GuidePagerAdapter(views));

        // The setup thread writes to shared storage, so it starts here only when the permission is
        // already held; otherwise request code 100 ties the user's answer to
        // onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(GuideActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE")
                == PackageManager.PERMISSION_GRANTED){
            FileSetupThread fileSetupThread = new FileSetupThread();
            fileSetupThread.start();
        }else{
            // When a rationale is due, only a log line is written: no request is made and the
            // setup thread does not start in this call.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")){
                Log.i("GuideActivity","This need some explain");
            }else{
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Left and right are always reported as handled, even on the first or last page where the
        // pager does not move; every other key goes to the default handling.
        boolean isConsume = true;

        switch (keyCode){
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Each press moves one page with a smooth scroll; for example, on page 2 left goes
                // to page 1, while left on page 0 leaves the pager where it is.
                switch (viewPager.getCurrentItem()){
                    case 1:
                        viewPager.setCurrentItem(0,true);
                        break;
                    case 2:
                        viewPager.setCurrentItem(1,true);
                        break;
                    default:
                        break;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switch (viewPager.getCurrentItem()){
                    case 0:
                        viewPager.setCurrentItem(1,true);
                        break;
                    case 1:
                        viewPager.setCurrentItem(2,true);
                        break;
                    default:
                        break;
                }
                break;

            default:
                isConsume = super.onKeyDown(keyCode, event);
                break;
        }

        return isConsume;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The code must match the one passed to requestPermissions in onCreate; an empty result
        // array, as from a cancelled request, starts nothing.
        if(requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FileSetupThread fileSetupThread = new FileSetupThread();
                fileSetupThread.start();
            }
        }
    }

    /**
     * Runs off the main thread on each start and leaves early whenever the music folder or a list
     * file cannot be created, which skips every later step.
     */
    private class FileSetupThread extends Thread{

        @Override
        public void run() {
            // Each path below is formed by appending directly to the returned directory string, so
            // that string has to end with a separator for the names to land inside it.
            if(FileUtil.getExternalDir(GuideActivity.this) != null) {

                // 初始化音频文件夹和文件列表
                File musicPath = new File(FileUtil.getExternalDir(GuideActivity.this)+"music/");
                if(!musicPath.exists()){
                    // If mkdirs fails, nothing else in this thread runs, since the copies below
                    // need this folder.
                    boolean b = musicPath.mkdirs();
                    if(b) {
                        Log.i("GuideActivity", "The path " + musicPath.getAbsolutePath() + "has success create");
                    }else{
                        Log.w("GuideActivity", "The path " + musicPath.getAbsolutePath() + "create fail!");
                        return;
                    }
                }

                // 拷贝五个音乐文件至文件夹
                File file = new File(FileUtil.getExternalDir(GuideActivity.this)+"music/", "Amame.mp3");
                // The five targets are only named here. The list written next refers to them
                // before any copying, and each copy later runs only for a target that does not yet
                // exist.
                File file1 = new File(FileUtil.getExternalDir(GuideActivity.this)+"music/", "Back 2 Love.mp3");
                File file2 = new File(FileUtil.getExternalDir(GuideActivity.this)+"music/", "Bounce to the Beat.mp3");
                File file3 = new File(FileUtil.getExternalDir(GuideActivity.this)+"music/", "Break Me With You.mp3");
                File file4 = new File(FileUtil.getExternalDir(GuideActivity.this)+"music/", "Ekho.mp3");

                try {
                    File musicList = new File(FileUtil.getExternalDir(GuideActivity.this), "musicListTV.txt");
                    // The list is written only when the file is new, so an existing list is kept
                    // on every later run. A creation failure or IOException ends the thread before
                    // the configuration file and the copies.
                    if (!musicList.exists()) {
                        boolean b = musicList.createNewFile();
                        if (b) {
                            Log.i("GuideActivity", "The file musicListTV.txt has success create");
                        } else {
                            Log.w("GuideActivity", "The file musicListTV.txt create fail!");
                            return;
                        }

                        String separator = System.getProperty("line.separator");
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("file://")
                                .append(file.getAbsoluteFile())
                                .append(separator)
                                .append("file://")
                                .append(file1.getAbsoluteFile())
                                .append(separator)
                                .append("file://")
                                .append(file2.getAbsoluteFile())
                                .append(separator)
                                .append("file://")
                                .append(file3.getAbsoluteFile())
                                .append(separator)
                                .append("file://")
                                .append(file4.getAbsoluteFile())
                                .append(separator);
                        // The false argument opens the writer in overwrite mode, so the new file
                        // holds exactly these five lines.
                        FileWriter fileWriter = new FileWriter(musicList, false);
                        fileWriter.write(stringBuilder.toString());
                        fileWriter.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                try{
                    File configure = new File(FileUtil.getExternalDir(GuideActivity.this), "configureTV.txt");
                    // Unlike the music list, only the creation here depends on the file's
                    // existence: the contents below are rewritten on every run.
                    if (!configure.exists()) {
                        boolean b = configure.createNewFile();
                        if (b) {
                            Log.i("GuideActivity", "The file configure.txt has success create");
                        } else {
                            Log.w("GuideActivity", "The file configure.txt create fail!");
                            return;
                        }
                    }

                    File gameListOne = new File(FileUtil.getExternalDir(GuideActivity.this), "gameListOne.txt");
                    File gameListMusic = new File(FileUtil.getExternalDir(GuideActivity.this), "musicListTV.txt");
                    File gameListTwo = new File(FileUtil.getExternalDir(GuideActivity.this), "gameListTwo.txt");

                    String separator = System.getProperty("line.separator");
                    StringBuilder stringBuilder = new StringBuilder();
                    // Four entries are written in the order gameListOne, musicListTV, gameListTwo,
                    // gameListTwo, with no separator after the last.
                    stringBuilder.append("file://")
                            .append(gameListOne.getAbsolutePath())
                            .append(separator)
                            .append("file://")
                            .append(gameListMusic.getAbsolutePath())
                            .append(separator)
                            .append("file://")
                            .append(gameListTwo.getAbsolutePath())
                            .append(separator)
                            .append("file://")
                            .append(gameListTwo.getAbsolutePath());
                    FileWriter fileWriter = new FileWriter(configure, false);
                    fileWriter.write(stringBuilder.toString());
                    fileWriter.close();

                } catch (IOException e) {
                    // A write failure here is only printed; the audio copies still run.
                    e.printStackTrace();
                }

                // The first copy that runs allocates one 1 MiB buffer and the later copies reuse
                // it, so when all five files already exist no buffer is made.
                byte[] buffer = null;
                int length;

                if (!file.exists()) {

                    try {
                        InputStream inputStream = getResources().openRawResource(R.raw.amame);
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        buffer = new byte[1024*1024];
                        // InputStream.read returns -1 at the end, which ends the loop; each chunk
                        // of up to 1048576 bytes is written as soon as it is read.
                        while ((length = inputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, length);
                        }
                        fileOutputStream.close();
                        inputStream.close();
                    } catch (IOException e) {
                        // A failed copy only prints its trace, so the remaining files are still
                        // tried.
                        e.printStackTrace();
                    }
                }

                if (!file1.exists()) {

                    try {
                        InputStream inputStream = getResources().openRawResource(R.raw.back_2_love);
                        FileOutputStream fileOutputStream = new FileOutputStream(file1);
                        if(buffer == null){
                            buffer = new byte[1024*1024];
                        }
                        while ((length = inputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, length);
                        }
                        fileOutputStream.close();
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (!file2.exists()) {

                    try {
                        InputStream inputStream = getResources().openRawResource(R.raw.bounce_to_the_beat);
                        FileOutputStream fileOutputStream = new FileOutputStream(file2);
                        if(buffer == null){
                            buffer = new byte[1024*1024];
                        }
                        while ((length = inputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, length);
                        }
                        fileOutputStream.close();
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (!file3.exists()) {

                    try {
                        InputStream inputStream = getResources().openRawResource(R.raw.break_me_with_you);
                        FileOutputStream fileOutputStream = new FileOutputStream(file3);
                        if(buffer == null){
                            buffer = new byte[1024*1024];
                        }
                        while ((length = inputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, length);
                        }
                        fileOutputStream.close();
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (!file4.exists()) {

                    try {
                        InputStream inputStream = getResources().openRawResource(R.raw.ekho);
                        FileOutputStream fileOutputStream = new FileOutputStream(file4);
                        if(buffer == null){
                            buffer = new byte[1024*1024];
                        }
                        while ((length = inputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, length);
                        }
                        fileOutputStream.close();
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Every file in twoScene whose name ends in .mp4, in any letter case, is renamed
                // to its name without the last four characters; for example, clip.MP4 becomes
                // clip. Other files are left alone, and a failed rename is only logged.
                File videoList = new File(FileUtil.getExternalDir(GuideActivity.this), "twoScene/");
                if(videoList.exists()){
                    File[] videos = videoList.listFiles();
                    boolean b;
                    for (File video : videos) {
                        String videoName = video.getName();
                        if (videoName.toLowerCase().endsWith(".mp4")) {
                            File videoNoSuffix = new File(videoList, videoName.substring(0, videoName.length() - 4));
                            b = video.renameTo(videoNoSuffix);
                            if (b) {
                                Log.i("GuideActivity", "Rename video file " + videoName + " has success");
                            } else {
                                Log.w("GuideActivity", "Rename video file " + videoName + " fail!");
                            }
                        }
                    }
                }

                // If vrScene has no unity3D subfolder, the whole vrScene tree is passed to
                // FileUtil.deleteRecursively; if the subfolder exists, the tree is kept.
                File unity3dFolder = new File(FileUtil.getExternalDir(GuideActivity.this), "vrScene/unity3D/");
                if(!unity3dFolder.exists()){
                    File deleteUnusedFolder = new File(FileUtil.getExternalDir(GuideActivity.this), "vrScene/");
                    FileUtil.deleteRecursively(deleteUnusedFolder);
                }

                File articleList = new File(FileUtil.getExternalDir(GuideActivity.this), "article/");
                // listFiles returns null when article is absent or is not a directory, and then
                // nothing is deleted; otherwise every entry is removed, but the article folder
                // itself stays.
                File[] articles = articleList.listFiles();
                if(articles != null && articles.length > 0) {
                    for (File article : articles) {
                        FileUtil.deleteRecursively(article);
                    }
                }

            }
        }

    }

    /**
     * Keeps the three page views for the whole life of the activity and reuses them, so the same
     * view object is added back to the pager each time its page is instantiated again.
     */
    private class GuidePagerAdapter extends PagerAdapter {

        private List<View> views;

        private GuidePagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The returned key is the page view itself, which is why isViewFromObject can compare
            // by identity.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view from the container clears its parent, so a later instantiateItem
            // can add the same view again.
            container.removeView(views.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
