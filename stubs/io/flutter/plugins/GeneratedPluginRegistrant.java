// Stand-in for the registrant that the Flutter tool generates from the app's pubspec (the Flutter
// tool can't be run here): registers the plugin packages, here the AnyThink plugin.
package io.flutter.plugins;

import com.anythink.flutter.AnyThinkSdkPlugin;
import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {}

    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new AnyThinkSdkPlugin());
    }
}
