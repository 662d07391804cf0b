/*
 * Stand-in for Qt 5's org.qtproject.qt5.android.bindings.QtActivity, the host activity that loads
 * the app's Qt/C++ side. Qt is not rebuilt here: this is a plain Activity that records itself for
 * QtNative.activity().
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt5.android.QtNative;

public class QtActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QtNative.setActivity(this);
    }
}
