// Stand-in for Flutter's engine messenger (the Flutter engine can't be had here). Messages are
// handed over in process: the app registers handlers by channel name, and a Dart-side listener
// (the README's start plays Dart) calls them and receives what the app sends back.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** What Dart receives from the app: a call into Dart, or an event on an event channel. */
    public interface DartSide {
        void onInvoke(String channel, String method, Object arguments);

        void onEvent(String channel, Object event);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private DartSide dart;

    public void setDartSide(DartSide dart) {
        this.dart = dart;
    }

    void setMethodHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    DartSide dart() {
        return dart;
    }

    /** Dart's MethodChannel.invokeMethod: a channel with no handler answers notImplemented. */
    public void callFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        } catch (Exception e) { // Kotlin handlers throw checked exceptions too (org.json's)
            result.error("error", e.getMessage(), null);
        }
    }

    /** Dart's receiveBroadcastStream().listen; false when nothing handles the channel. */
    public boolean listenFromDart(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                if (dart != null) dart.onEvent(channel, event);
            }
        });
        return true;
    }
}
