/*
 * Runs a TV mode-selection screen with four options: single, five, real and fictitious. The D-pad
 * moves a highlight between them, and a click opens the matching next screen. For the five and
 * fictitious modes, request 11 first fetches scene metadata, then openScene checks that the scene
 * file is on disk. If the file is missing, SceneDownloader fetches it and reports progress through
 * CheckHandler. Location permission and Bluetooth are checked before a contest screen starts. When
 * the screen first opens with a network, it also sends request 52 and may show an update dialog.
 */
package com.quasanor.VRSportTV.fragment;

import android.Manifest;
import android.app.Dialog;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quasanor.VRSportTV.R;
import com.quasanor.VRSportTV.application.BaseApplication;
import com.quasanor.VRSportTV.application.BaseResponse;
import com.quasanor.VRSportTV.bean.ReadableCount;
import com.quasanor.VRSportTV.bean.VrScene;
import com.quasanor.VRSportTV.httpbean.AppVersionInfo;
import com.quasanor.VRSportTV.httpbean.FitSceneInfo;
import com.quasanor.VRSportTV.service.UpdateAppService;
import com.quasanor.VRSportTV.util.BluetoothHelper;
import com.quasanor.VRSportTV.util.FileUtil;
import com.quasanor.VRSportTV.util.NetworkUtil;
import com.quasanor.VRSportTV.util.SceneDownloader;
import com.solrolin.framework.BaseFragment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is the click listener for all eight option images. It is also the receiver for
 * network responses through onMessageSuccess and onMessageError.
 */
public class ModeSelectFragment extends BaseFragment implements View.OnClickListener {

    private enum CheckView {
        SINGLE, FIVE, REAL, FICTITIOUS
    }

    /**
     * This is the highlighted option. onKeyDown moves it, and loadData uses it to restore focus.
     * initViews starts it at SINGLE.
     */
    private CheckView selectedView;

    /**
     * These four highlighted images are the focus targets. onKeyDown makes only the one for
     * selectedView visible.
     */
    private ImageView singleSelectView;
    private ImageView fiveSelectView;
    private ImageView realSelectView;
    private ImageView fictitiousSelectView;

    /**
     * These codes go with each location-permission request. onRequestPermissionsResult uses them
     * to choose between ContestFragment and ContestMoreFragment.
     */
    private final int requestCodeFive = 100;
    private final int requestCodeFictitious = 200;

    /**
     * A true value means a request-11 call for that scene is in flight. onClick uses it to avoid
     * sending a duplicate request.
     */
    private boolean fiveLoading;
    private boolean fictitiousLoading;
    /**
     * A true value means the user clicked the mode before its metadata arrived. onMessageSuccess
     * then opens the scene as soon as the response comes in.
     */
    private boolean fivePendingOpen;
    private boolean fictitiousPendingOpen;

    /**
     * These stay null until onMessageSuccess builds them from request-11 responses. onClick uses a
     * null value to decide whether to fetch or open.
     */
    private VrScene fiveSceneInfo;
    private VrScene fictitiousSceneInfo;

    private BaseApplication app;

    /**
     * One dialog field is shared by the update, wait and download dialogs. Each show call replaces
     * the reference, so dismiss always acts on the dialog created most recently.
     */
    private Dialog dialog;
    /**
     * This is set only by showHorizontalProgressDialog. CheckHandler writes download progress into
     * it.
     */
    private ProgressBar progressBar;

    // Receives download failure, completion and progress for the scene being prepared
    private static class CheckHandler extends Handler {

        /**
         * This is the mode whose download started this handler. It chooses which scene's relative
         * path incoming messages are matched against.
         */
        private CheckView checkView;

        /**
         * The fragment is held weakly so a pending download does not keep a closed fragment alive.
         * Messages that arrive after the fragment is collected are dropped.
         */
        private WeakReference<ModeSelectFragment> fragmentRef;

        private CheckHandler(CheckView checkView, ModeSelectFragment fragment) {
            this.checkView = checkView;
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the fragment is gone, the message is ignored and no dialog or navigation is
            // touched.
            ModeSelectFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // The what codes are 0 for failure, 1 for completion and 2 for progress. Codes 0 and 1
            // carry the scene's relative path as a String, and code 2 carries a ReadableCount.
            switch (msg.what) {
                case 0:
                    String errTitle = (String) msg.obj;
                    switch (checkView) {
                        case FIVE:
                            // A failure is reported only if its path matches this handler's scene.
                            // Failures for any other scene leave the dialog open.
                            if (errTitle.equals(fragment.fiveSceneInfo.getRelativePath())) {
                                fragment.dialog.dismiss();
                                fragment.showToast("载入失败！");
                            }
                            break;
                        case FICTITIOUS:
                            if (errTitle.equals(fragment.fictitiousSceneInfo.getRelativePath())) {
                                fragment.dialog.dismiss();
                                fragment.showToast("载入失败！");
                            }
                            break;
                    }
                    break;
                case 1:
                    String title = (String) msg.obj;
                    switch (checkView) {
                        case FIVE:
                            // If the path does not match, the method returns early, so a completed
                            // download of another scene cannot open this mode's contest screen.
                            if (title.equals(fragment.fiveSceneInfo.getRelativePath())) {
                                fragment.dialog.dismiss();
                            } else {
                                return;
                            }
                            break;
                        default:
                            if (title.equals(fragment.fictitiousSceneInfo.getRelativePath())) {
                                fragment.dialog.dismiss();
                            } else {
                                return;
                            }
                            break;
                    }
                    // This repeats the ready-file branch of openScene. Permission is checked
                    // first, then Bluetooth, and only then does navigation happen.
                    int permissionResult = ContextCompat.checkSelfPermission(fragment.activity, Manifest.permission.ACCESS_COARSE_LOCATION);
                    if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                        if (!BluetoothHelper.isEnabled()) {
                            // If Bluetooth is off, the method only asks to enable it and does not
                            // navigate. The user has to click the mode again after Bluetooth is
                            // on.
                            BluetoothHelper.requestEnable(fragment.activity);
                        } else {
                            Bundle bundle = new Bundle();
                            switch (checkView) {
                                case FIVE:
                                    bundle.putParcelable("sceneInfo", fragment.fiveSceneInfo);
                                    fragment.activity.startFragment(ContestFragment.class, bundle);
                                    break;
                                default:
                                    bundle.putParcelable("sceneInfo", fragment.fictitiousSceneInfo);
                                    fragment.activity.startFragment(ContestMoreFragment.class, bundle);
                                    break;
                            }
                        }
                    } else {
                        // The rationale check only writes a log line. The permission is requested
                        // either way.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            Log.i("ModeSelectFragment", "This need some explain");
                        }
                        switch (checkView) {
                            case FIVE:
                                ActivityCompat.requestPermissions(fragment.activity,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, fragment.requestCodeFive);
                                break;
                            default:
                                ActivityCompat.requestPermissions(fragment.activity,
                                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, fragment.requestCodeFictitious);
                                break;
                        }
                    }
                    break;
                case 2:
                    // The count is passed straight to setProgress, so it has to fit the progress
                    // bar's maximum from the layout.
                    ReadableCount readableCount = (ReadableCount) msg.obj;
                    switch (checkView) {
                        case FIVE:
                            if (readableCount.getTitle().equals(fragment.fiveSceneInfo.getRelativePath())) {
                                fragment.progressBar.setProgress(readableCount.getCount());
                            }
                            break;
                        case FICTITIOUS:
                            if (readableCount.getTitle().equals(fragment.fictitiousSceneInfo.getRelativePath())) {
                                fragment.progressBar.setProgress(readableCount.getCount());
                            }
                            break;
                    }
                    break;
            }
        }
    }

    // Opens the scene if its file is fully downloaded, otherwise starts the download
    private void openScene(CheckView checkView) {
        // SINGLE and null return at once. Any other value that is not FIVE falls through to the
        // fictitious scene.
        if (checkView == null || checkView == CheckView.SINGLE) {
            return;
        }
        int size;
        File file;
        VrScene sceneInfo;
        switch (checkView) {
            case FIVE:
                sceneInfo = fiveSceneInfo;
                size = sceneInfo.getFileSize();
                file = FileUtil.getSceneFile(activity, sceneInfo.getRelativePath());
                break;
            default:
                sceneInfo = fictitiousSceneInfo;
                size = sceneInfo.getFileSize();
                file = FileUtil.getSceneFile(activity, sceneInfo.getRelativePath());
                break;
        }
        // A missing file starts a download with the horizontal progress dialog. CheckHandler
        // finishes the open once the download completes.
        if (file == null || !file.exists()){
            showHorizontalProgressDialog();
            SceneDownloader sceneDownloader = SceneDownloader.getInstance();
            // The downloader is a shared instance, and setHandler replaces its receiver. Progress
            // from an earlier download can therefore reach this new handler, and the path check
            // inside the handler filters it out.
            sceneDownloader.setHandler(new CheckHandler(checkView, this));
            sceneDownloader.startDownload(activity, sceneInfo);
            return;
        }
        // The scene counts as ready only when the byte length matches the expected size exactly.
        // For example, an expected size of 1000 with 600 bytes on disk goes to the else branch and
        // downloads again.
        if (file.length() == size){
            // The code needs location permission before it checks Bluetooth. Denial is handled
            // through the request codes.
            int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                if (!BluetoothHelper.isEnabled()) {
                    BluetoothHelper.requestEnable(activity);
                } else {
                    Bundle bundle = new Bundle();
                    switch (checkView) {
                        case FIVE:
                            bundle.putParcelable("sceneInfo", fiveSceneInfo);
                            activity.startFragment(ContestFragment.class, bundle);
                            break;
                        default:
                            bundle.putParcelable("sceneInfo", fictitiousSceneInfo);
                            activity.startFragment(ContestMoreFragment.class, bundle);
                            break;
                    }
                }
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Log.i("ModeSelectFragment", "This need some explain");
                }
                switch (checkView) {
                    case FIVE:
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestCodeFive);
                        break;
                    default:
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestCodeFictitious);
                        break;
                }
            }
        } else {
            // A partial file or one of the wrong size starts the same download path as a missing
            // file.
            showHorizontalProgressDialog();
            SceneDownloader sceneDownloader = SceneDownloader.getInstance();
            sceneDownloader.setHandler(new CheckHandler(checkView, this));
            sceneDownloader.startDownload(activity, sceneInfo);
        }
    }

    /**
     * This builds the update prompt. It shows the current and recommended versions and up to three
     * numbered change lines.
     */
    private void showUpdateDialog(String versionName, final AppVersionInfo appVersionInfo){
        View dialogView = getLayoutInflater(null).inflate(R.layout.dialog_update_app,
                new LinearLayout(activity));
        TextView textView1 = (TextView) dialogView.findViewById(R.id.tv_text1);
        TextView textView2 = (TextView) dialogView.findViewById(R.id.tv_text2);
        TextView textView3 = (TextView) dialogView.findViewById(R.id.tv_text3);
        TextView currentVersionText = (TextView) dialogView.findViewById(R.id.tv_current_version);
        TextView newestVersionText = (TextView) dialogView.findViewById(R.id.tv_newest_version);
        currentVersionText.setText(versionName);
        newestVersionText.setText(appVersionInfo.getRecommendVersionNumber());
        // The change text is split on "@", and only the first three parts are shown. For example,
        // "a@b@c@d" shows "1.a", "2.b" and "3.c", and drops "d". Lines without a matching part
        // keep the visibility set in the layout.
        String[] contents = appVersionInfo.getRecommendVersionContent().split("@");
        for (int i = 0; i < contents.length; i++){
            if (i > 2) {
                break;
            }
            switch (i) {
                case 0:
                    textView1.setVisibility(View.VISIBLE);
                    textView1.setText("1." + contents[0]);
                    break;
                case 1:
                    textView2.setVisibility(View.VISIBLE);
                    textView2.setText("2." + contents[1]);
                    break;
                case 2:
                    textView3.setVisibility(View.VISIBLE);
                    textView3.setText("3." + contents[2]);
                    break;
            }
        }
        final RelativeLayout confirmLayout = (RelativeLayout) dialogView.findViewById(R.id.ly_confirm);
        final RelativeLayout cancelLayout = (RelativeLayout) dialogView.findViewById(R.id.ly_cancel);
        confirmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting records the recommended level as ignoreLevel so this level is not
                // offered again. It then starts UpdateAppService with the version info in the
                // intent extras.
                dialog.dismiss();
                SharedPreferences prefs = getPrefs();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ignoreLevel", appVersionInfo.getRecommendVersionLevel());
                editor.apply();
                Bundle bundle = new Bundle();
                bundle.putParcelable("appVersionInfo", appVersionInfo);
                Intent intent = new Intent(activity, UpdateAppService.class);
                intent.putExtras(bundle);
                activity.startService(intent);
            }
        });
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Declining also stores ignoreLevel. The prompt then stays hidden until the server
                // reports a higher level.
                SharedPreferences prefs = getPrefs();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("ignoreLevel", appVersionInfo.getRecommendVersionLevel());
                editor.apply();
            }
        });
        // This links the two buttons so D-pad left and right move focus between them.
        confirmLayout.setNextFocusRightId(R.id.ly_cancel);
        cancelLayout.setNextFocusLeftId(R.id.ly_confirm);
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The focused button gets the theme color as its background. Losing focus clears
                // the background, so the highlight follows D-pad focus.
                if (hasFocus) {
                    switch (v.getId()){
                        case R.id.ly_confirm:
                            confirmLayout.setBackgroundColor(getColor(R.color.theme_transparent_color));
                            break;
                        case R.id.ly_cancel:
                            cancelLayout.setBackgroundColor(getColor(R.color.theme_transparent_color));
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
        DisplayMetrics outMetrics = getResources().getDisplayMetrics();
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(dialogView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // The dialog is 4/10 of the screen width, with integer division. For example, 1920 pixels
        // gives 768.
        params.width = outMetrics.widthPixels * 4 / 10;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.show();
    }

    /**
     * A non-cancelable wait dialog. It closes only through dismiss() in onMessageError or
     * onMessageSuccess.
     */
    private void showProgressDialog(String content){
        // Each call creates a new dialog and stores it in the shared field, replacing any earlier
        // reference.
        View dialogView = getLayoutInflater(null).inflate(R.layout.dialog_progress,
                new LinearLayout(activity));
        TextView textView = (TextView) dialogView.findViewById(R.id.tv_content);
        textView.setText(content);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(dialogView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showHorizontalProgressDialog(){
        View dialogView = getLayoutInflater(null).inflate(R.layout.dialog_progress_horizontal, new LinearLayout(activity));
        // The bar is kept in a field so CheckHandler can update it while the download runs.
        progressBar = (ProgressBar) dialogView.findViewById(R.id.progress_bar);
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.setContentView(dialogView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // The dialog is 6/10 of the display width. For example, 1920 pixels gives 1152.
        params.width = (int) (outMetrics.widthPixels * 6 / 10f);
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(params);
        // The dialog cannot be cancelled, so it closes only when CheckHandler reports completion
        // or failure for its scene.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void initViews() {
        setTitleBarHidden(true);
        // The first option highlighted is always SINGLE.
        selectedView = CheckView.SINGLE;
        app = (BaseApplication) getApp();
        singleSelectView = findView(R.id.img_single_select);
        fiveSelectView = findView(R.id.img_five_select);
        realSelectView = findView(R.id.img_real_select);
        fictitiousSelectView = findView(R.id.img_fictitious_select);
        singleSelectView.setOnClickListener(this);
        fiveSelectView.setOnClickListener(this);
        realSelectView.setOnClickListener(this);
        fictitiousSelectView.setOnClickListener(this);
        ImageView singleNoSelectView = findView(R.id.img_single_no_select);
        ImageView fiveNoSelectView = findView(R.id.img_five_no_select);
        ImageView realNoSelectView = findView(R.id.img_real_no_select);
        ImageView fictitiousNoSelectView = findView(R.id.img_fictitious_no_select);
        // The plain images also get click listeners, so a click on either image of a mode acts the
        // same way.
        singleNoSelectView.setOnClickListener(this);
        fiveNoSelectView.setOnClickListener(this);
        realNoSelectView.setOnClickListener(this);
        fictitiousNoSelectView.setOnClickListener(this);
        // Without a network, nothing is prefetched. The five and fictitious clicks then retry the
        // request, or show a network toast.
        if (NetworkUtil.isNetworkAvailable(activity)) {
            fiveLoading = true;
            List<Object> params = new ArrayList<>(1);
            params.add("23");
            // The second argument comes back as the response timestamp, and that is how
            // onMessageError and onMessageSuccess tell the 23 and 18 requests apart.
            getRequest(11, 23L, params);
            // The second metadata request starts right away without waiting for the first. Each
            // response is routed by its timestamp.
            fictitiousLoading = true;
            List<Object> fictitiousParams = new ArrayList<>(1);
            fictitiousParams.add("18");
            getRequest(11, 18L, fictitiousParams);
            // If the package lookup fails, the version name stays an empty string.
            String versionName = "";
            PackageManager manager = activity.getPackageManager();
            try {
                PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                versionName = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            SharedPreferences prefs = getPrefs();
            // The version-check parameters are sent in this order: "3", longitude, latitude, "3",
            // version name, brand, model and user id. Missing preferences are sent as empty
            // strings.
            List<Object> updateParams = new ArrayList<>(1);
            updateParams.add("3");
            String longitude = prefs.getString("longitude", "");
            updateParams.add(longitude);
            String latitude = prefs.getString("latitude", "");
            updateParams.add(latitude);
            updateParams.add("3");
            updateParams.add(versionName);
            // A blank brand or model is sent as an empty string.
            updateParams.add(TextUtils.isEmpty(Build.BRAND) ? "" : Build.BRAND);
            updateParams.add(TextUtils.isEmpty(Build.MODEL) ? "" : Build.MODEL);
            String userID = prefs.getString("userId", "");
            updateParams.add(userID);
            getRequestSimple(52, updateParams);
        }
    }

    @Override
    public void onMessageError(Message msg) {
        // Only request 11 failures are handled here. Failures of the version check are ignored.
        switch (msg.what) {
            case 11:
                BaseResponse baseResponse = (BaseResponse) msg.obj;
                // Any open dialog is closed, including one shown for the other scene.
                if (dialog != null) {
                    dialog.dismiss();
                }
                // Any timestamp other than 18 is treated as the 23 request.
                if (baseResponse.getTimestamp() == 18L) {
                    fictitiousLoading = false;
                } else {
                    fiveLoading = false;
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Left, right, up and down are consumed. Any other key returns false so other handlers can
        // process it.
        boolean rtnVal = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left moves the selection backward with wraparound, for example from SINGLE to
                // FICTITIOUS.
                switch (selectedView) {
                    case SINGLE:
                        singleSelectView.setVisibility(View.INVISIBLE);
                        fictitiousSelectView.setVisibility(View.VISIBLE);
                        fictitiousSelectView.requestFocus();
                        selectedView = CheckView.FICTITIOUS;
                        break;
                    case FIVE:
                        fiveSelectView.setVisibility(View.INVISIBLE);
                        singleSelectView.setVisibility(View.VISIBLE);
                        singleSelectView.requestFocus();
                        selectedView = CheckView.SINGLE;
                        break;
                    case REAL:
                        realSelectView.setVisibility(View.INVISIBLE);
                        fiveSelectView.setVisibility(View.VISIBLE);
                        fiveSelectView.requestFocus();
                        selectedView = CheckView.FIVE;
                        break;
                    case FICTITIOUS:
                        fictitiousSelectView.setVisibility(View.INVISIBLE);
                        realSelectView.setVisibility(View.VISIBLE);
                        realSelectView.requestFocus();
                        selectedView = CheckView.REAL;
                        break;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right moves the selection forward with wraparound, for example from FICTITIOUS
                // to SINGLE.
                switch (selectedView) {
                    case SINGLE:
                        singleSelectView.setVisibility(View.INVISIBLE);
                        fiveSelectView.setVisibility(View.VISIBLE);
                        fiveSelectView.requestFocus();
                        selectedView = CheckView.FIVE;
                        break;
                    case FIVE:
                        fiveSelectView.setVisibility(View.INVISIBLE);
                        realSelectView.setVisibility(View.VISIBLE);
                        realSelectView.requestFocus();
                        selectedView = CheckView.REAL;
                        break;
                    case REAL:
                        realSelectView.setVisibility(View.INVISIBLE);
                        fictitiousSelectView.setVisibility(View.VISIBLE);
                        fictitiousSelectView.requestFocus();
                        selectedView = CheckView.FICTITIOUS;
                        break;
                    case FICTITIOUS:
                        fictitiousSelectView.setVisibility(View.INVISIBLE);
                        singleSelectView.setVisibility(View.VISIBLE);
                        singleSelectView.requestFocus();
                        selectedView = CheckView.SINGLE;
                        break;
                }
                break;
            // Up and down are swallowed so focus stays inside the four options.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                break;
            default:
                rtnVal = false;
                break;
        }
        return rtnVal;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mode_select;
    }

    @Override
    protected int getBackgroundRes() {
        return R.color.sport_bg;
    }

    @Override
    public void loadData() {
        // Focus moves back to the remembered option, so on return the highlight and focus match
        // selectedView.
        switch (selectedView) {
            case SINGLE:
                singleSelectView.requestFocus();
                break;
            case FIVE:
                fiveSelectView.requestFocus();
                break;
            case REAL:
                realSelectView.requestFocus();
                break;
            case FICTITIOUS:
                fictitiousSelectView.requestFocus();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_single_select:
            case R.id.img_single_no_select:
                // Single mode needs no scene data and goes straight to the login screen.
                activity.startFragment(LoginFragment.class);
                break;
            case R.id.img_five_select:
            case R.id.img_five_no_select:
                // If the metadata is already loaded, the scene opens at once. Otherwise the fetch
                // is awaited or started, and the scene opens when the response arrives.
                if (fiveSceneInfo != null){
                    openScene(CheckView.FIVE);
                } else {
                    // A request is already in flight, so the code only shows the wait dialog and
                    // marks the open as pending. It does not send a second request.
                    if (fiveLoading) {
                        showProgressDialog("准备数据中……");
                        fivePendingOpen = true;
                    } else {
                        if (NetworkUtil.isNetworkAvailable(activity)) {
                            showProgressDialog("准备数据中……");
                            fiveLoading = true;
                            List<Object> params = new ArrayList<>(1);
                            params.add("23");
                            getRequest(11, 23L, params);
                            fivePendingOpen = true;
                        } else {
                            showToast("请连接网络！");
                        }
                    }
                }
                break;
            case R.id.img_real_select:
            case R.id.img_real_no_select:
                // Real mode checks only Bluetooth, not location permission, before the scene list
                // opens.
                if (!BluetoothHelper.isEnabled()) {
                    BluetoothHelper.requestEnable(activity);
                } else {
                    activity.startFragment(SceneSelectFragment.class);
                }
                break;
            case R.id.img_fictitious_select:
            case R.id.img_fictitious_no_select:
                if (fictitiousSceneInfo != null){
                    openScene(CheckView.FICTITIOUS);
                } else {
                    if (fictitiousLoading) {
                        showProgressDialog("准备数据中……");
                        fictitiousPendingOpen = true;
                    } else {
                        if (NetworkUtil.isNetworkAvailable(activity)) {
                            showProgressDialog("准备数据中……");
                            fictitiousLoading = true;
                            List<Object> params = new ArrayList<>(1);
                            params.add("18");
                            getRequest(11, 18L, params);
                            fictitiousPendingOpen = true;
                        } else {
                            showToast("请连接网络！");
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onMessageSuccess(Message msg) {
        switch (msg.what) {
            case 11:
                BaseResponse baseResponse = (BaseResponse) msg.obj;
                // The dialog is closed only when the user is waiting on this scene. A background
                // prefetch response leaves any other dialog open.
                if (dialog != null && (baseResponse.getTimestamp() == 18L ? fictitiousPendingOpen : fivePendingOpen)) {
                    dialog.dismiss();
                }
                if (baseResponse.getTimestamp() == 18L) {
                    // The scene info is rebuilt from every successful response, even when it was
                    // already set.
                    fictitiousSceneInfo = new VrScene((FitSceneInfo) baseResponse.getMessage());
                    if (fictitiousPendingOpen) {
                        // The pending flag is cleared before openScene runs, so a later response
                        // cannot open the scene a second time.
                        fictitiousPendingOpen = false;
                        openScene(CheckView.FICTITIOUS);
                    }
                    // The loading flag is cleared after openScene, which may already have shown
                    // the download dialog.
                    fictitiousLoading = false;
                } else {
                    fiveSceneInfo = new VrScene((FitSceneInfo) baseResponse.getMessage());
                    if (fivePendingOpen) {
                        fivePendingOpen = false;
                        openScene(CheckView.FIVE);
                    }
                    fiveLoading = false;
                }
                break;
            case 52:
                baseResponse = (BaseResponse) msg.obj;
                // The server's recommended level is compared first with the stored ignoreLevel,
                // which defaults to 0, and then with the installed versionCode.
                int newestVersionLevel = ((AppVersionInfo)baseResponse.getMessage()).getRecommendVersionLevel();
                SharedPreferences prefs = getPrefs();
                int ignoreLevel = prefs.getInt("ignoreLevel", 0);
                if (ignoreLevel < newestVersionLevel){
                    try {
                        PackageManager manager = activity.getPackageManager();
                        PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
                        String versionName = info.versionName;
                        int versionLevel = info.versionCode;
                        // For example, with ignoreLevel 0, a recommended level of 12 and
                        // versionCode 10, the dialog shows. With versionCode 12, ignoreLevel
                        // becomes 12 and later checks at level 12 are skipped.
                        if (versionLevel < newestVersionLevel) {
                            // Any open dialog is closed before the update dialog takes over the
                            // shared field.
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            showUpdateDialog(versionName, (AppVersionInfo) baseResponse.getMessage());
                        } else {
                            SharedPreferences.Editor editor = getPrefs().edit();
                            editor.putInt("ignoreLevel", versionLevel);
                            editor.apply();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Bluetooth is checked before the grant. If Bluetooth is off, the code only requests
        // enabling it, and nothing opens even when permission was granted.
        if (!BluetoothHelper.isEnabled()) {
            BluetoothHelper.requestEnable(activity);
        } else {
            Bundle bundle;
            switch (requestCode) {
                case requestCodeFive:
                    // An empty grantResults array, as on a cancelled request, or a denial leaves
                    // the user on this screen.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        bundle = new Bundle();
                        // This uses the same fiveSceneInfo that openScene checked before asking
                        // for permission.
                        bundle.putParcelable("sceneInfo", fiveSceneInfo);
                        activity.startFragment(ContestFragment.class, bundle);
                    }
                    break;
                case requestCodeFictitious:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        bundle = new Bundle();
                        bundle.putParcelable("sceneInfo", fictitiousSceneInfo);
                        activity.startFragment(ContestMoreFragment.class, bundle);
                    }
                    break;
            }
        }
    }
}
