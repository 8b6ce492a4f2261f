/*
 * Sends HTTP requests through the shared HttpClient pool and gets each Result back on a handler
 * bound to the main thread. There, success and failure go to overridable callbacks, and failures
 * also show a toast. Requests use activityHandler unless a caller passes its own, as fragments do
 * through sendRequest and sendRequestSimple. Activity results and permission results are passed on
 * to the fragment that BaseActivityImpl currently shows.
 */
package com.solrolin.framework;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Base for activities whose HTTP results come back on activityHandler. It adds itself to the
 * application in onCreate and removes itself in finish or onDestroy.
 */
public abstract class BaseActivity extends BaseActivityImpl {

    /**
     * Created in onCreate; before that it is null, and HttpTask drops the result of any request
     * sent with a null handler.
     */
    private ActivityHandler activityHandler;
    private int titleBarColorId;

    // Messages made only of letters, digits and dots are not shown as they are
    private boolean isAlphanumericWithDots(String text) {
        // For example "1.0.3" or "Error500" match and get the generic toast, while "Error 500" has
        // a space and is shown as is.
        String regex = "^[\\.0-9a-zA-Z]+$";
        return Pattern.compile(regex).matcher(text).matches();
    }

    /**
     * Uses GET and this activity's handler; HttpTask copies timestamp onto the Result before it is
     * sent back.
     */
    public void getRequest(int what, long timestamp, List<Object> params) {
        HttpClient.getInstance().execute(what, timestamp, params, false, activityHandler, getApp());
    }

    /**
     * Lets a caller, such as a fragment, supply its own handler. HttpTask sends a POST when
     * isPost is true and a GET otherwise.
     */
    public void sendRequest(int what, long timestamp, boolean isPost, List<Object> params, Handler handler) {
        HttpClient.getInstance().execute(what, timestamp, params, isPost, handler, getApp());
    }

    public void loadImage(int drawableId, final ImageView imageView) {
        Glide.with(this).load(drawableId).into(imageView);
    }

    public void loadImage(String url, final ImageView imageView) {
        Glide.with(this).load(url).priority(Priority.LOW).into(imageView);
    }

    /**
     * The simple forms pass no timestamp, so the Result carries 0.
     */
    public void getRequestSimple(int what, List<Object> params) {
        HttpClient.getInstance().execute(getApp(), what, params, false, activityHandler);
    }

    public void sendRequestSimple(int what, boolean isPost, List<Object> params, Handler handler) {
        HttpClient.getInstance().execute(getApp(), what, params, isPost, handler);
    }

    /**
     * Called on the main thread for every Result whose isSuccess is true; message.what holds the
     * request code and message.obj the Result.
     */
    public void onMessageSuccess(Message message) {
    }

    /**
     * Called before the error toast is shown, for every Result that is not a success.
     */
    public void onMessageError(Message message) {
    }

    public void onAccountRemembered() {
    }

    /**
     * The parent is cast to ViewGroup; a view with no parent is left alone.
     */
    protected void removeFromParent(View view) {
        if (view != null && view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public Handler getHandler() {
        return activityHandler;
    }

    public int getTitleBarColorId() {
        return titleBarColorId;
    }

    public void setTitleBarColorId(int titleBarColorId) {
        this.titleBarColorId = titleBarColorId;
    }

    /**
     * Requires the app's Application to be a BaseApplicationImpl, or the cast throws.
     */
    public BaseApplicationImpl getApp() {
        return (BaseApplicationImpl) getApplication();
    }

    /**
     * POST with this activity's handler and a timestamp of 0.
     */
    public void postRequest(int what, List<Object> params) {
        HttpClient.getInstance().execute(getApp(), what, params, true, activityHandler);
    }

    @Override
    public void finish() {
        getApp().removeActivity(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // An activity recreated by the system is destroyed without finish.
        getApp().removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result reaches the activity first and is then passed to the current fragment, if
        // one has been shown.
        if (getCurrentFragment() != null) {
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (getCurrentFragment() != null) {
            getCurrentFragment().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BaseActivity", getClass().getSimpleName());
        activityHandler = new ActivityHandler(this);
        getApp().addActivity(this);
    }

    /**
     * Static and holding the activity weakly, so queued replies do not keep a destroyed activity
     * in memory; once it is collected, replies are dropped.
     */
    private static class ActivityHandler extends Handler {

        private WeakReference<BaseActivity> activityRef;

        private ActivityHandler(BaseActivity ac) {
            activityRef = new WeakReference<>(ac);
        }

        @Override
        public void handleMessage(Message message) {
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                Result<?> res = (Result<?>) message.obj;
                if (res.isSuccess()) {
                    activity.onMessageSuccess(message);
                } else {
                    activity.onMessageError(message);
                    if (activity.isAlphanumericWithDots(res.getMessageText())) {
                        activity.showToast("服务器内部错误！");
                    } else {
                        activity.showToast(res.getMessageText());
                    }
                }
            }
        }
    }

}
