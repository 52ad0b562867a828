// Stand-in for the AnyThink Flutter plugin's ATFlutterEventManager (the plugin can't be had here):
// sends the SDK's callbacks to Dart over the plugin's method channel.
package com.anythink.flutter;

import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;

public final class ATFlutterEventManager {
    private static final ATFlutterEventManager INSTANCE = new ATFlutterEventManager();
    private MethodChannel channel;

    private ATFlutterEventManager() {}

    public static ATFlutterEventManager getInstance() {
        return INSTANCE;
    }

    public void setMethodChannel(MethodChannel channel) {
        this.channel = channel;
    }

    /** A placement's callback: callName is the kind of ad, callbackName the event. */
    public void sendCallbackMsgToFlutter(String callName, String callbackName, String placementId,
                                         String adInfo, String errorMsg) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("callbackName", callbackName);
        msg.put("placementId", placementId);
        if (adInfo != null) msg.put("adInfo", adInfo);
        if (errorMsg != null) msg.put("error", errorMsg);
        send(callName, msg);
    }

    public void sendDownloadMsgToFlutter(String callName, String callbackName, String placementId,
                                         String adInfo, long totalBytes, long downloadBytes,
                                         String fileName, String appName) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("callbackName", callbackName);
        msg.put("placementId", placementId);
        msg.put("adInfo", adInfo);
        msg.put("totalBytes", totalBytes);
        msg.put("downloadBytes", downloadBytes);
        msg.put("fileName", fileName);
        msg.put("appName", appName);
        send(callName, msg);
    }

    private void send(String callName, Map<String, Object> msg) {
        if (channel != null) channel.invokeMethod(callName, msg);
    }
}
