// Stand-in for the Kuaishou ad SDK's entry point (com.kwad.sdk.api.KsAdSDK): init keeps the
// configuration, start answers through the configuration's start callback on the main looper.
package com.kwad.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class KsAdSDK {
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final KsLoadManager LOAD_MANAGER = new KsLoadManager();
    private static SdkConfig config;

    private KsAdSDK() {}

    public static boolean init(Context context, SdkConfig sdkConfig) {
        config = sdkConfig;
        return true;
    }

    public static boolean haseInit() {
        return config != null;
    }

    public static void start() {
        if (config == null) throw new IllegalStateException("KsAdSDK.init not called");
        KsInitCallback callback = config.startCallback;
        if (callback != null) MAIN.postDelayed(callback::onSuccess, 50);
    }

    public static String getAppId() {
        return config != null ? config.appId : null;
    }

    public static KsLoadManager getLoadManager() {
        return LOAD_MANAGER;
    }
}
