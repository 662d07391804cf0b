/*
 * Stand-in for Qt 5's org.qtproject.qt5.android.QtNative: only activity(), the activity that the
 * QtActivity stand-in recorded.
 */
package org.qtproject.qt5.android;

import android.app.Activity;

public class QtNative {
    private static Activity m_activity;

    public static Activity activity() {
        return m_activity;
    }

    public static void setActivity(Activity activity) {
        m_activity = activity;
    }
}
