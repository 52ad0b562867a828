// Stand-in for the Baidu ad SDK's privacy switches (com.baidu.mobads.sdk.api.MobadsPermissionSettings).
package com.baidu.mobads.sdk.api;

public final class MobadsPermissionSettings {
    private MobadsPermissionSettings() {}

    public static void setPermissionAppList(boolean allowed) {}
}
