/*
 * Abstract Application that subclasses complete with an ApiProvider, keeping a list of registered
 * activities.
 */
package com.solrolin.framework;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives HttpTask its ApiProvider and keeps the live activities, which add and remove themselves.
 */
public abstract class BaseApplicationImpl extends Application {

    private final List<BaseActivity> activities = new ArrayList<>();

    public abstract ApiProvider getApiProvider();

    public void addActivity(BaseActivity activity) {
        // Nothing stops duplicates, and remove takes out only the first equal entry.
        activities.add(activity);
    }

    public void removeActivity(BaseActivity activity) {
        activities.remove(activity);
    }
}
