// Stand-in for Qt 5's QtActivity, which Qt's Android runtime provides and no registry serves:
// a plain Activity, so that Braintree runs without the Qt runtime.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
