// Stand-in for the Tencent GDT ad SDK's entry point (com.qq.e.comm.managers.GDTAdSdk): start
// answers through its listener on the main looper, success once an app id has been given.
package com.qq.e.comm.managers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class GDTAdSdk {
    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception e);
    }

    private static String appId;

    private GDTAdSdk() {}

    public static void init(Context context, String id) {
        appId = id;
    }

    public static void initWithoutStart(Context context, String id) {
        appId = id;
    }

    public static void start(OnStartListener listener) {
        String id = appId;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (id == null || id.isEmpty()) listener.onStartFailed(new IllegalStateException("GDTAdSdk: no app id"));
            else listener.onStartSuccess();
        }, 50);
    }
}
