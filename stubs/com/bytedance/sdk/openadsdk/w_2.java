// Stand-in for the CSJ ad SDK's TTAppDownloadListener (obfuscated w_2): an advertised app's
// download, as the ad input's "download" list plays it after a click.
package com.bytedance.sdk.openadsdk;

public interface w_2 {
    void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName);

    void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName);

    void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName);

    void onDownloadFinished(long totalBytes, String fileName, String appName);

    void onInstalled(String fileName, String appName);
}
