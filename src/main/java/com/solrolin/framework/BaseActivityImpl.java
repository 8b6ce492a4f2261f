/*
 * Shows one fragment at a time in the container from getContainerId. Each fragment is added once
 * and then hidden or shown rather than replaced. fragmentStack records tags in the order they were
 * last shown, and popBackStack returns to the tag below the top. Key presses go to the current
 * fragment first.
 */
package com.solrolin.framework;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivityImpl extends FragmentActivity {

    /**
     * Oldest to newest; a tag appears at most once because showFragment removes it before
     * appending.
     */
    private List<String> fragmentStack = new ArrayList<>();

    private BaseFragmentImpl currentFragment;

    /**
     * Set by the last startFragment and reused by popBackStack, so going back plays the same
     * animations.
     */
    private int enterAnimRes;

    private int exitAnimRes;

    /**
     * With [A, B, C] this drops C and shows B, which showFragment moves to the end, leaving [A,
     * B]; C stays in the manager, only hidden. With fewer than two tags nothing happens.
     */
    public void popBackStack(Bundle args) {
        if (fragmentStack.size() > 1) {
            int index = fragmentStack.size() - 2;
            String tag = fragmentStack.get(index);
            BaseFragmentImpl fragment = (BaseFragmentImpl) findFragmentByTag(tag);
            fragmentStack.remove(fragmentStack.size() - 1);
            if (fragment != null) {
                showFragment(fragment, tag, args, enterAnimRes, exitAnimRes);
            }
        }
    }

    public void showFragment(BaseFragmentImpl fragment, String tag, Bundle args, int enterAnim, int exitAnim) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (args != null) {
            fragment.setArguments(args);
        }

        if (enterAnim != 0 && exitAnim != 0) {
            transaction.setCustomAnimations(enterAnim, exitAnim);
        }

        // A fragment already in the manager under tag is reshown; the passed instance is not
        // added, and loadData runs here because the fragment's view already exists.
        if (findFragmentByTag(tag) != null) {
            if (currentFragment != null) {
                transaction.hide(currentFragment);
                currentFragment.hideKeyboard();
            }
            transaction.show(findFragmentByTag(tag));
            currentFragment = (BaseFragmentImpl) findFragmentByTag(tag);
            transaction.commit();

            if (args != null) {
                currentFragment.setArguments(args);
            }
            if (fragmentStack.contains(tag)) fragmentStack.remove(tag);
            fragmentStack.add(tag);
            currentFragment.loadData();
        } else {
            // New fragment: for a BaseFragment, onCreateView later runs initViews and loadData, so
            // loadData is not called here.
            transaction.add(getContainerId(), fragment, tag);

            if (currentFragment != null) {
                transaction.hide(currentFragment);
                currentFragment.hideKeyboard();
            }
            if (fragmentStack.contains(tag)) fragmentStack.remove(tag);
            fragmentStack.add(tag);
            currentFragment = fragment;
            transaction.commitAllowingStateLoss();
        }
    }

    public void startFragment(Class<?> clazz) {
        startFragment(clazz, null, 0, 0);
    }

    public void startFragment(Class<?> clazz, Bundle args) {
        startFragment(clazz, args, 0, 0);
    }

    public void startFragment(Class<?> clazz, Bundle args, int enterAnim, int exitAnim) {
        enterAnimRes = enterAnim;
        exitAnimRes = exitAnim;
        // The class name is the tag, so each class has at most one fragment in the manager, and
        // later starts reshow it.
        BaseFragmentImpl fragment = (BaseFragmentImpl) FragmentFactory.create(clazz);
        if (fragment != null) {
            showFragment(fragment, clazz.getName(), args, enterAnim, exitAnim);
        }
    }

    public Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public abstract int getContainerId();

    public BaseFragmentImpl getCurrentFragment() {
        return currentFragment;
    }

    public void goBack() {
        popBackStack(null);
    }

    public void hideKeyboard() {
        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mInputMethodManager.isActive()) {
            mInputMethodManager.hideSoftInputFromWindow(getWindow().peekDecorView().getWindowToken(), 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When a fragment is current, its return value is used and super.onKeyDown is skipped.
        return getCurrentFragment() == null ? super.onKeyDown(keyCode, event) : getCurrentFragment().onKeyDown(keyCode, event);
    }

}
