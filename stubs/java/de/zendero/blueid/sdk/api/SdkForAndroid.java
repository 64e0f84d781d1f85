// Stand-in (stubs/, see README) for the lock SDK's entry point, which can't be had here: only what the app calls.
package de.zendero.blueid.sdk.api;

import android.content.Context;

public class SdkForAndroid {

    private static BlueIDMobileDevice instance;

    /**
     * One device per process; its state lives in the SDK's own preferences file.
     */
    public static synchronized BlueIDMobileDevice getInstance(Context context) {
        if (instance == null || instance.getContext() != context.getApplicationContext()) {
            instance = new BlueIDMobileDevice(context.getApplicationContext());
        }
        return instance;
    }
}
