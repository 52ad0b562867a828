// Stand-in for the Tencent GDT ad SDK's multi-process switch (com.qq.e.ads.cfg.MultiProcessFlag).
package com.qq.e.ads.cfg;

public final class MultiProcessFlag {
    private MultiProcessFlag() {}

    public static void setMultiProcess(boolean multiProcess) {}
}
