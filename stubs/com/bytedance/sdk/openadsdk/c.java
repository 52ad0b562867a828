// Stand-in for the CSJ ad SDK's CSJAdError (obfuscated c): why a splash load or render failed.
package com.bytedance.sdk.openadsdk;

public class c {
    private final String msg;

    c(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
