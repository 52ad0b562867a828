// Stand-in for the update library's manager (the library can't be had here). b() starts the
// global settings, which d(app) puts in effect; h(context) starts one check, whose update() sends
// the global and the check's parameters to the check's url through the settings' HTTP service
// (POST), off the main thread. The answer, read on the main thread, is
//   {"code": 0, "msg": "", "data": {"versionCode": 2, "versionName": "1.1.0",
//                                   "notes": "...", "downloadUrl": "http://..."}}
// A versionCode above the app's shows a dialog with the version and notes whose confirm button
// opens downloadUrl (a VIEW intent); no data, or no newer version, does nothing; no connection,
// an HTTP error, an unreadable answer or a code other than 0 goes to the failure callback.
package m8;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.LinkedHashMap;
import java.util.Map;
import l2.a_2;
import n8.d;
import org.json.JSONException;
import org.json.JSONObject;

public final class i_2 {
    /** The failure callback. */
    public interface FailureListener {
        void onFailure(d failure);
    }

    private static final String TAG = "UpdateStandIn";
    private static volatile i_2 settings;

    private boolean debug;
    private final Map<String, String> params = new LinkedHashMap<>();
    private FailureListener failureListener;
    private a_2 http;

    private i_2() {}

    /** Starts the global settings. */
    public static i_2 b() {
        return new i_2();
    }

    /** Debug: logs each answer. */
    public i_2 a(boolean debug) {
        this.debug = debug;
        return this;
    }

    /** A flag the app turns off; this stand-in has no behaviour behind it. */
    public i_2 e(boolean unused) {
        return this;
    }

    /** A flag the app turns off; this stand-in has no behaviour behind it. */
    public i_2 f(boolean unused) {
        return this;
    }

    /** A flag the app turns off; this stand-in has no behaviour behind it. */
    public i_2 g(boolean unused) {
        return this;
    }

    /** A flag the app turns on; this stand-in has no behaviour behind it. */
    public i_2 l(boolean unused) {
        return this;
    }

    /** A parameter sent with every check. */
    public i_2 i(String key, Object value) {
        params.put(key, String.valueOf(value));
        return this;
    }

    public i_2 k(FailureListener listener) {
        this.failureListener = listener;
        return this;
    }

    /** The HTTP service the checks are sent through. */
    public i_2 j(a_2 http) {
        this.http = http;
        return this;
    }

    /** Puts these settings in effect for every later check. */
    public void d(Application app) {
        settings = this;
    }

    /** Starts a check that shows its dialog on context (an Activity). */
    public static Check h(Context context) {
        return new Check(context);
    }

    /** One check. */
    public static final class Check {
        private final Context context;
        private final Map<String, String> params = new LinkedHashMap<>();
        private String url;

        Check(Context context) {
            this.context = context;
        }

        public Check d(String url) {
            this.url = url;
            return this;
        }

        /** A flag the app turns off; this stand-in has no behaviour behind it. */
        public Check b(boolean unused) {
            return this;
        }

        /** A parameter of this check (over a global one of the same key). */
        public Check c(String key, String value) {
            params.put(key, value);
            return this;
        }

        public void update() {
            final i_2 s = settings;
            final Map<String, String> sent = new LinkedHashMap<>(s.params);
            sent.putAll(params);
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                try {
                    String body = s.http.post(url, sent);
                    main.post(() -> answer(s, body));
                } catch (Exception e) {
                    main.post(() -> s.failureListener.onFailure(new d(url + ": " + e, e)));
                }
            }, "update-check").start();
        }

        private void answer(i_2 s, String body) {
            if (s.debug) Log.d(TAG, url + " answered " + body);
            JSONObject data;
            try {
                JSONObject answer = new JSONObject(body);
                if (answer.optInt("code", -1) != 0) {
                    s.failureListener.onFailure(new d("server code " + answer.opt("code") + ": " + answer.optString("msg"), null));
                    return;
                }
                data = answer.optJSONObject("data");
                if (data == null || data.getInt("versionCode") <= u8.i_2.r(context)) return;
                String download = data.getString("downloadUrl");
                new AlertDialog.Builder(context)
                        .setTitle("New version " + data.optString("versionName", String.valueOf(data.getInt("versionCode"))))
                        .setMessage(data.optString("notes"))
                        .setPositiveButton("Update", (dialog, which) -> open(s, download))
                        .setNegativeButton("Later", null)
                        .show();
            } catch (JSONException e) {
                s.failureListener.onFailure(new d("unreadable answer: " + e.getMessage(), e));
            }
        }

        private void open(i_2 s, String download) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(download)));
            } catch (ActivityNotFoundException e) {
                s.failureListener.onFailure(new d("no app opens " + download, e));
            }
        }
    }
}
