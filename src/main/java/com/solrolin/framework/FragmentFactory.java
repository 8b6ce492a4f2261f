package com.solrolin.framework;

import android.support.v4.app.Fragment;

/**
 * Creates a fragment from its class, as startFragment needs it.
 */
class FragmentFactory {

    static Fragment create(Class<?> clazz) {
        try {
            // Needs a public no-argument constructor. Any failure, including a class that is not a
            // Fragment, returns null.
            return (Fragment) clazz.newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
