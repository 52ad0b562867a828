// Stand-in for the AnyThink Flutter plugin's MsgTools (the plugin can't be had here): its log.
package com.anythink.flutter.utils;

import android.util.Log;

public final class MsgTools {
    private MsgTools() {}

    public static void printMsg(String msg) {
        Log.i("ATFlutterBridge", msg);
    }
}
