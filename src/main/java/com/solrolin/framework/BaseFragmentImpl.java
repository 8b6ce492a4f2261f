/*
 * Contract for the fragments BaseActivityImpl shows: it calls loadData when reshowing one,
 * hideKeyboard when hiding one and onKeyDown for key presses, which returns false unless
 * overridden.
 */
package com.solrolin.framework;

import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

public abstract class BaseFragmentImpl extends Fragment {

	protected abstract String getTitle();

	protected abstract int getLayoutId();

	public abstract void loadData();

	protected abstract void initViews();

	public abstract void hideKeyboard();

	protected abstract int getBackgroundRes();

	protected abstract void onMessageError(Message message);

	protected abstract void onMessageSuccess(Message message);
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

}
