/*
 * Wraps its content under a new TitleBar in a vertical LinearLayout and sends HTTP requests
 * through the host BaseActivity with its own handler. Replies come back to onMessageSuccess or
 * onMessageError, and failures also show a toast. The view is built in onCreateView, which runs
 * initViews and then loadData; BaseActivityImpl calls loadData again each time it reshows the
 * fragment.
 */
package com.solrolin.framework;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.regex.Pattern;

public abstract class BaseFragment extends BaseFragmentImpl {

	private TitleBar titleBar;

	/**
	 * Set in onAttach only when the host is a BaseActivity; the request, toast and resource
	 * helpers all need it.
	 */
	protected BaseActivity activity;

	/**
	 * Made in the constructor with Handler(), so it is bound to the looper of the thread that
	 * creates the fragment.
	 */
	private FragmentHandler handler;

	private View contentView;

	protected Bundle arguments;

	/**
	 * Holds the fragment weakly; replies arriving after it is collected are dropped.
	 */
	private static class FragmentHandler extends Handler {

		private WeakReference<BaseFragment> fragmentRef;

		private FragmentHandler(BaseFragment f) {
			fragmentRef = new WeakReference<>(f);
		}

		@Override
		public void handleMessage(Message message) {
			BaseFragment fragment = fragmentRef.get();
			if (fragment != null) {
				Result<?> res = (Result<?>) message.obj;
				if (res.isSuccess()) {
					fragment.onMessageSuccess(message);
				} else {
					fragment.onMessageError(message);
					// An empty message does not match "+", so it is shown as an empty toast.
					if (fragment.isAlphanumeric(res.getMessageText())) {
						fragment.showToast("服务器内部错误！");
					} else {
						fragment.showToast(res.getMessageText());
					}
				}
			}
		}
	}

	// Messages made only of letters and digits are not shown as they are
	private boolean isAlphanumeric(String text) {
		// Unlike isAlphanumericWithDots in BaseActivity, dots are not allowed, so "Error.1" is shown as is
		// here.
		String regex = "^[0-9a-zA-Z]+$";
		return Pattern.compile(regex).matcher(text).matches();
	}

	public BaseFragment() {
		handler = new FragmentHandler(this);
	}

	/**
	 * GET through the host's sendRequest with this fragment's handler; the reply's Result carries
	 * timestamp.
	 */
	public void getRequest(int what, long timestamp, List<Object> params) {
		activity.sendRequest(what, timestamp, false, params, handler);
	}

	public void loadImage(int drawableId, final ImageView imageView) {
		Glide.with(this).load(drawableId).into(imageView);
	}

	public void getRequestSimple(int what, List<Object> params) {
		activity.sendRequestSimple(what, false, params, handler);
	}

	@Override
	protected void onMessageSuccess(Message message) {
	}

	public void postToUi(Runnable runnable) {
		activity.runOnUiThread(runnable);
	}

	public void showToast(String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	public void loadImage(String url, final ImageView imageView) {
		Glide.with(this).load(url).priority(Priority.LOW).into(imageView);
	}

	public void setTitleBarHidden(boolean willHide) {
		if (willHide)
			getTitleBar().setVisibility(View.GONE);
		else
			getTitleBar().setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key; BaseActivityImpl returns this result directly from its own
		// onKeyDown.
		return false;
	}

	@Override
	public void loadData() {
		// titleBar is null until onCreateView, so a call before then does nothing; later calls
		// refresh the title from getTitle.
		if (titleBar != null) titleBar.setTitle(getTitle());
	}

	/**
	 * POST with this fragment's handler and no timestamp.
	 */
	public void postRequest2(int what, List<Object> params) {
		activity.sendRequestSimple(what, true, params, handler);
	}

	@Override
	protected void onMessageError(Message message) {
	}

	public <T extends View> T findView(int id) {
		// The cast is unchecked: the type is taken from the call site, and contentView is null
		// before onCreateView.
		return (T) contentView.findViewById(id);
	}

	@Override
	protected String getTitle() {
		return "";
	}

	public int getColor(int id) {
		return ContextCompat.getColor(activity, id);
	}

	protected Drawable getDrawable(int id) {
		return ContextCompat.getDrawable(activity, id);
	}

	@Override
	public void hideKeyboard() {
		activity.hideKeyboard();
	}

	@Override
	protected int getBackgroundRes() {
		return 0;
	}

	public View createLayout() {
		return null;
	}

	public Handler getHandler() {
		return handler;
	}

	public Bundle getArgs() {
		// Never null; the fallback Bundle is new each time and not stored, so changes to it are
		// lost.
		return arguments == null ? new Bundle() : arguments;
	}

	public Application getApp() {
		return getActivity().getApplication();
	}

	public SharedPreferences getPrefs() {
		// A private preferences file named after the package.
		return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
	}

	protected TitleBar getTitleBar() {
		return titleBar;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Context context) {
		if (context instanceof BaseActivity) {
			activity = (BaseActivity) context;
		}
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		titleBar = new TitleBar(activity, null);
		// A layout id of 0 means createLayout supplies the view, and an empty View stands in if
		// that returns null.
		if (getLayoutId() == 0) {
			contentView = createLayout();
			if (contentView == null) {
				contentView = new View(activity);
			}
		} else {
			// Inflated with a null root, so the layout's own root layout parameters are not
			// applied; params below sets the size instead.
			contentView = inflater.inflate(getLayoutId(), null);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		LinearLayout lay = new LinearLayout(activity);
		lay.setOrientation(LinearLayout.VERTICAL);
		lay.setLayoutParams(params);

		lay.addView(titleBar);
		lay.addView(contentView, params);

		activity.removeFromParent(lay);

		// The background resource may be a drawable or a plain color
		if (getBackgroundRes() != 0 && isAdded()) {
			if (getDrawable(getBackgroundRes()) == null)
				lay.setBackgroundColor(getColor(getBackgroundRes()));
			else
				lay.setBackgroundResource(getBackgroundRes());
		}

		// initViews runs first so the views exist when loadData fills them.
		initViews();
		loadData();

		return lay;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void setArguments(Bundle args) {
		// super keeps them for a fragment the system recreates, which gets them back through here.
		super.setArguments(args);
		// Cached for getArgs.
		arguments = args;
	}

}
