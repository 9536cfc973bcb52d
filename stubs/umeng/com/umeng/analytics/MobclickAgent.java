package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics SDK, whose served builds fail bytecode verification under
 * Robolectric. It sends nothing: the screens call it in onResume and onPause, and it only lets
 * them run.
 */
public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
