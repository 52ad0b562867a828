// Stand-in for the AnyThink SDK's ATAdAppInfo (the SDK can't be had here): the advertised app, from
// the ad input.
package com.anythink.core.api;

import org.json.JSONObject;

public class ATAdAppInfo {
    private final JSONObject in;

    public ATAdAppInfo(JSONObject in) {
        this.in = in;
    }

    public String getAppName() {
        return in.optString("appName", null);
    }

    public String getAppPackageName() {
        return in.optString("packageName", null);
    }

    public String getAppVersion() {
        return in.optString("appVersion", null);
    }

    public String getPublisher() {
        return in.optString("publisher", null);
    }
}
