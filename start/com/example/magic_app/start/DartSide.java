package com.example.magic_app.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerImpl;
import android.widget.TextView;
import com.example.magic_app.MainActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSettings;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Dart's side of the app under Robolectric: launches MainActivity, calls its channels,
 * listens to event channels, writes Dart's shared preferences, lets the main looper run, and
 * launches each Activity that the app or an SDK starts; plays a person's taps, leaving the app and
 * coming back. As on a device, the Activity in front has window focus, and the one beneath pauses
 * until it finishes. Every reply, event and call into Dart is printed as one line with JSON and
 * kept for the caller.
 */
public class DartSide implements BinaryMessenger.DartSide {
    /** One line of output: kind (reply, error, notImplemented, event, invoke, activity, finished, intent, dialog, overlay, notFound), channel, name, JSON. */
    public static final class Line {
        public final String kind, channel, name;
        public final Object value;

        Line(String kind, String channel, String name, Object value) {
            this.kind = kind;
            this.channel = channel;
            this.name = name;
            this.value = value;
        }

        public String json() {
            return toJson(value);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(kind);
            if (channel != null) sb.append(' ').append(channel);
            if (name != null) sb.append(' ').append(name);
            if (value != null || kind.equals("reply") || kind.equals("event")) sb.append(' ').append(json());
            return sb.toString();
        }
    }

    private final PrintStream out;
    public final List<Line> lines = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    private ActivityController<MainActivity> main;
    private Dialog lastDialog;
    private String lastOverlay = "[]";
    /** The user has left the app for the launcher: no Activity is in front. */
    private boolean home;

    public DartSide(PrintStream out) {
        this.out = out;
    }

    /** Starts MainActivity from the launcher intent, as Android would. */
    public MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, intent);
        main.setup().windowFocusChanged(true);
        running.add(main);
        messenger().setDartSide(this);
        return main.get();
    }

    public MainActivity activity() {
        return main.get();
    }

    public BinaryMessenger messenger() {
        return main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    public void listen(String channel) {
        if (!messenger().listenFromDart(channel, null)) print(new Line("error", channel, "listen", "no stream handler"));
        settle();
    }

    /** Calls METHOD on CHANNEL; the reply is printed when it comes, and returned if it came. */
    public Line call(String channel, String method, Object arguments) {
        final Line[] reply = new Line[1];
        messenger().callFromDart(channel, method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = print(new Line("reply", channel, method, result));
            }

            @Override
            public void error(String code, String message, Object details) {
                Map<String, Object> e = new HashMap<>();
                e.put("code", code);
                e.put("message", message);
                e.put("details", details);
                reply[0] = print(new Line("error", channel, method, e));
            }

            @Override
            public void notImplemented() {
                reply[0] = print(new Line("notImplemented", channel, method, null));
            }
        });
        settle();
        return reply[0];
    }

    /** Writes KEY as Dart's shared_preferences would: "FlutterSharedPreferences", "flutter." + KEY. */
    public void pref(String key, Object value) {
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
        String k = "flutter." + key;
        if (value == null) e.remove(k);
        else if (value instanceof Boolean) e.putBoolean(k, (Boolean) value);
        else if (value instanceof Integer || value instanceof Long) e.putLong(k, ((Number) value).longValue());
        else e.putString(k, String.valueOf(value));
        e.commit();
    }

    /** Lets the main looper run MS milliseconds of posted and delayed work, in step with real time. */
    public void waitMs(long ms) {
        long start = System.currentTimeMillis();
        // The looper's clock moves MS in all, keeping up with real time when running work takes it.
        for (long ran = 0; ran < ms; ) {
            long due = Math.min(ms, Math.max(ran + 20, System.currentTimeMillis() - start));
            try {
                Thread.sleep(Math.max(0, start + due - System.currentTimeMillis()));
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(due - ran));
            ran = due;
            settle();
        }
    }

    /** Runs what is due on the main looper, launches started Activities and ends finished ones. */
    public void settle() {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                start(next);
                changed = true;
            }
            for (Iterator<ActivityController<? extends Activity>> it = running.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> c = it.next();
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    boolean wasInFront = c == front();
                    c.close();
                    print(new Line("finished", null, c.get().getClass().getName(), null));
                    it.remove();
                    // The Activity beneath comes to the front again.
                    if (wasInFront && !home && !running.isEmpty()) front().resume().windowFocusChanged(true);
                    changed = true;
                }
            }
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d != lastDialog && d.isShowing()) {
                lastDialog = d;
                Map<String, Object> shown = new HashMap<>();
                if (d instanceof AlertDialog) {
                    shown.put("title", String.valueOf(shadowOf((AlertDialog) d).getTitle()));
                    shown.put("message", String.valueOf(shadowOf((AlertDialog) d).getMessage()));
                }
                print(new Line("dialog", null, d.getClass().getName(), shown));
            }
            printOverlays(app);
            if (!changed) return;
        }
    }

    /** The app's overlay windows that show (not hidden). */
    private static List<View> overlays(Application app) {
        List<View> shown = new ArrayList<>();
        WindowManagerImpl wm = (WindowManagerImpl) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams && v.getVisibility() == View.VISIBLE
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                shown.add(v);
            }
        }
        return shown;
    }

    /** Prints the texts that the app's overlay windows show, each time they change. */
    private void printOverlays(Application app) {
        List<Object> windows = new ArrayList<>();
        for (View v : overlays(app)) {
            List<String> texts = new ArrayList<>();
            visibleTexts(v, texts);
            windows.add(texts);
        }
        String now = toJson(windows);
        if (!now.equals(lastOverlay)) {
            lastOverlay = now;
            print(new Line("overlay", null, null, windows));
        }
    }

    private static void visibleTexts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleTexts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        String cls = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (cls == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null) cls = ri.activityInfo.name;
        }
        Class<?> type = null;
        try {
            if (cls != null) type = Class.forName(cls);
        } catch (ClassNotFoundException ignored) {
        }
        if (type == null || !Activity.class.isAssignableFrom(type)) {
            print(new Line("intent", null, intent.getAction(), intent.getDataString()));
            return;
        }
        // The Activity in front pauses beneath the new one, which takes the window focus.
        if (!home && !running.isEmpty()) front().windowFocusChanged(false).pause();
        home = false;
        ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup();
        c.windowFocusChanged(true);
        running.add(c);
        print(new Line("activity", null, type.getName(), null));
    }

    /** The Activities that are running now, newest last. */
    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> c : running) list.add(c.get());
        return list;
    }

    private ActivityController<? extends Activity> front() {
        return running.get(running.size() - 1);
    }

    /** The user leaves the app for the launcher: the Activity in front loses focus, pauses and stops. */
    public void home() {
        if (home || running.isEmpty()) return;
        home = true;
        front().windowFocusChanged(false).pause().stop();
        settle();
    }

    /** The user comes back to the app: the Activity in front restarts, resumes and has focus. */
    public void open() {
        if (!home) return;
        home = false;
        front().restart().resume().windowFocusChanged(true);
        settle();
    }

    /**
     * A person's tap (or long press) on the view that shows TEXT, or whose id name is TEXT: in the
     * app's overlay windows, then a dialog that shows, then the Activity in front. The touch goes
     * to that view or its nearest clickable parent.
     */
    public void tap(String text, boolean longPress) {
        List<View> roots = overlays(RuntimeEnvironment.getApplication());
        Dialog d = ShadowDialog.getLatestDialog();
        if (!home && d != null && d.isShowing()) roots.add(d.getWindow().getDecorView());
        if (!home && !running.isEmpty()) roots.add(front().get().getWindow().getDecorView());
        View v = null;
        for (int i = 0; v == null && i < roots.size(); i++) v = find(roots.get(i), text);
        if (v == null) {
            print(new Line("notFound", null, text, null));
            return;
        }
        while (!(longPress ? v.isLongClickable() : v.isClickable()) && v.getParent() instanceof View) v = (View) v.getParent();
        if (longPress) v.performLongClick();
        else v.performClick();
        settle();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        try {
            if (v.getId() != View.NO_ID && text.equals(v.getResources().getResourceEntryName(v.getId()))) return v;
        } catch (Resources.NotFoundException ignored) {
            // An id made at run time has no name.
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The user allows drawing over other apps in Android's settings and comes back: MainActivity pauses and resumes. */
    public void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        main.pause().resume();
        settle();
    }

    /** Runs one script line; see the README. */
    public void run(String line) {
        String s = line.trim();
        if (s.isEmpty() || s.startsWith("#")) return;
        String[] p = s.split("\\s+", 4);
        switch (p[0]) {
            case "listen":
                listen(p[1]);
                break;
            case "call":
                call(p[1], p[2], p.length > 3 ? parse(p[3]) : null);
                break;
            case "pref":
                pref(p[1], parse(s.split("\\s+", 3)[2]));
                break;
            case "wait":
                waitMs(Long.parseLong(p[1]));
                break;
            case "tap":
            case "press":
                tap(s.split("\\s+", 2)[1], p[0].equals("press"));
                break;
            case "home":
                home();
                break;
            case "open":
                open();
                break;
            case "grant":
                if (!p[1].equals("overlay")) throw new IllegalArgumentException("unknown step: " + s);
                grantOverlay();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + s);
        }
    }

    @Override
    public void onInvoke(String channel, String method, Object arguments) {
        print(new Line("invoke", channel, method, arguments));
    }

    @Override
    public void onEvent(String channel, Object event) {
        print(new Line("event", channel, null, event));
    }

    private Line print(Line l) {
        lines.add(l);
        out.println(l);
        out.flush();
        return l;
    }

    /** The lines of one kind (and channel, when given), in order. */
    public List<Line> of(String kind, String channel) {
        List<Line> list = new ArrayList<>();
        for (Line l : lines) {
            if (l.kind.equals(kind) && (channel == null || channel.equals(l.channel))) list.add(l);
        }
        return list;
    }

    /** JSON text to what Flutter's standard codec hands Java: Map, List, Integer or Long, Double, String, Boolean. */
    public static Object parse(String json) {
        try {
            return fromJson(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("not JSON: " + json, e);
        }
    }

    private static Object fromJson(Object v) throws JSONException {
        if (v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> m = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(fromJson(a.get(i)));
            return l;
        }
        if (v instanceof Long && (Long) v == ((Long) v).intValue()) return ((Long) v).intValue();
        return v;
    }

    static String toJson(Object v) {
        if (v == null) return "null";
        if (v instanceof Map || v instanceof Collection || v.getClass().isArray()) {
            Object w = JSONObject.wrap(v);
            return w == null ? String.valueOf(v) : w.toString();
        }
        if (v instanceof String) return JSONObject.quote((String) v);
        return String.valueOf(v);
    }
}
