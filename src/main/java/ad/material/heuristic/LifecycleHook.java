/*
 * Watches every activity resume in the app, maps known ad-SDK activity class names to an ADN
 * string, and, once the ad activity's decor view lays out, posts up to three delayed scans of its
 * view tree. Each scan picks the first registered extractor whose matches accepts the root. It
 * then gathers scan roots: the decor plus every other shown window root, read by reflection.
 * Finally it hands a callback to GalraTixCollector.onViewTreeCollectedByNetwork, which later runs
 * harvestRoots into a record. The fields layoutListener, rootRef, activityRef and currentAdn are
 * shared between the lifecycle callbacks and the posted scans. scheduleScan always detaches the
 * previous listener first, so at most one listener per hook is installed.
 */
package ad.material.heuristic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import ad.material.extract.GdtReflectExtractor;
import ad.material.extract.MaterialReflectExtractor;

import com.talrebex.galratix.GalraTixCollector;
import com.talrebex.galratix.GalraTixRecord;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 通过 Activity 生命周期监听激励页，在 view 树就绪后按已知 ADN 精准调用对应 extractor。
 */
public class LifecycleHook implements Application.ActivityLifecycleCallbacks {

    private static final String TAG = "GalraTix-LifecycleHook";
    /**
     * Delayed scans are posted to the main looper, so view-tree reads happen on the UI thread.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Registration order is match priority, because extractWithMatchingExtractor stops at the
     * first match; copy-on-write iteration tolerates additions made while a scan is looping.
     */
    public final List<AdExtractor> extractors = new CopyOnWriteArrayList<>();
    /**
     * Only the most recently installed listener is kept here; scan() compares it by identity to
     * tell whether a newer scheduleScan has replaced its own listener.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Held weakly so a finished activity's tree is not retained; removeLayoutListener needs it to
     * find the observer to detach from.
     */
    public WeakReference<View> rootRef = new WeakReference<>(null);
    /**
     * This is the last resumed ad activity, used by rescanCurrentAdActivity and by the gdt/csj
     * reflection harvests; it is never cleared, only replaced.
     */
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * It is volatile so a rescan called off the main thread sees the latest ADN written in
     * onActivityResumed.
     */
    public volatile String currentAdn;

    /**
     * Order here decides priority. Example: if both the Csj and Vivo extractors accepted a root,
     * only Csj would run.
     */
    public LifecycleHook() {
        extractors.add(new CsjMaterialExtractor());
        extractors.add(new VivoMaterialExtractor());
        extractors.add(new KuaishouMaterialExtractor());
        // GDT / 百度 / OPPO 共用同一 extractor，按 ADN 与标签区分
        extractors.add(new GdtMaterialExtractor("gdt", "GDT_VIEWTREE"));
        extractors.add(new GdtMaterialExtractor("baidu", "BAIDU_VIEWTREE"));
        extractors.add(new GdtMaterialExtractor("oppo", "OPPO_VIEWTREE"));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Non-ad activities return before any state changes, so resuming an ordinary activity
        // leaves currentAdn and activityRef pointing at the last ad activity.
        String adn = adnForActivity(activity);
        if (adn == null) return;

        activityRef = new WeakReference<>(activity);
        currentAdn = adn;
        Log.d(TAG, "matched ADN=" + adn + " activity=" + activity.getClass().getName());
        // getWindow() can be null for an activity without a window; no scan is scheduled then.
        View root = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        if (root != null) {
            scheduleScan(root, adn);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // This runs for every paused activity, and currentAdn is not cleared; only an ad activity's
        // pause reports the last ADN.
        removeLayoutListener();
        // The volatile field is read once so the check and the report use the same value.
        String adn = currentAdn;
        if (adn != null && adnForActivity(activity) != null) {
            // Collector failures are swallowed so the lifecycle callback never throws back into
            // the framework.
            try {
                GalraTixCollector.onAdSurfacePaused(adn);
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Detaching here stops the listener from firing on a torn-down tree; the weak references
        // are left for the GC.
        removeLayoutListener();
    }

    /**
     * 重新扫描当前广告 Activity 的视图树。
     */
    public void rescanCurrentAdActivity() {
        Activity activity = activityRef.get();
        String adn = currentAdn;
        if (activity == null || adn == null) return;
        try {
            // A finishing activity is skipped because its tree is about to be removed.
            if (activity.isFinishing()) return;
            View root = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            if (root != null) {
                scheduleScan(root, adn);
            }
        } catch (Throwable e) {
            Log.w(TAG, "rescanCurrentAdActivity failed: " + e.getMessage());
        }
    }

    /**
     * The layout count works like this: layouts 1 to 3 each post a scan 400 ms later; layout 4
     * detaches the listener. The third posted scan sees the count at 3 and detaches the listener
     * too, provided it is still the current one.
     */
    public void scheduleScan(View root, String adn) {
        removeLayoutListener();

        // The posted scans capture this local reference, not the field, because
        // removeLayoutListener resets the field to an empty reference.
        final WeakReference<View> scanRef = rootRef = new WeakReference<>(root);
        // A one-element array lets the anonymous listener and its posted lambdas share a mutable
        // counter that Java would not let them capture as a plain local.
        final int[] attempt = {0};
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 最多在前 3 次布局变化后各安排一次扫描，之后摘掉监听
                if (attempt[0] >= 3) {
                    detachListenerOf(LifecycleHook.this);
                    return;
                }
                // The count goes up when a scan is posted, not when it finishes, so it counts
                // scheduled scans.
                attempt[0]++;
                // 延迟 400ms 后扫描
                getMainHandler().postDelayed(() -> scan(scanRef, adn, attempt), 400);
            }

            /**
             * 取出视图执行抽取；视图已回收或尝试次数用尽时摘掉监听。
             */
            private void scan(WeakReference<View> ref, String scanAdn, int[] triesHolder) {
                // The root may have been collected during the 400 ms delay.
                View target = ref.get();
                if (target == null) {
                    detachListenerOf(LifecycleHook.this);
                    return;
                }
                runExtractors(LifecycleHook.this, target, scanAdn);
                // Three scans have already been posted, so after the last one runs the listener is
                // removed, unless a rescan has installed another one.
                if (triesHolder[0] >= 3 && layoutListener == this) {
                    // 尝试次数用尽，不再监听
                    detachListenerOf(LifecycleHook.this);
                }
            }
        };
        // The listener is stored before it is added, so a later removeLayoutListener can still
        // find it.
        layoutListener = listener;

        try {
            root.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            // Forcing a layout pass makes sure at least one scan is posted even if the tree has
            // already settled.
            root.requestLayout(); // 触发一次 layout 事件
        } catch (Throwable e) {
            Log.w(TAG, "scheduleScan failed: " + e.getMessage());
        }
    }

    /** 静态委托：摘掉 hook 当前的布局监听 */
    public static void detachListenerOf(LifecycleHook hook) {
        hook.removeLayoutListener();
    }

    /**
     * 静态委托：在 hook 上按 adn 执行 extractor 匹配与抽取。
     */
    public static void runExtractors(LifecycleHook hook, View root, String adn) {
        hook.extractWithMatchingExtractor(root, adn);
    }

    public static Handler getMainHandler() {
        return MAIN_HANDLER;
    }

    /**
     * 最终扫描根集合：传入的 decorView + WindowManagerGlobal 里所有 shown 的 window root。
     */
    public static List<View> collectScanRoots(View actDecor) {
        // The decor is added first, so when it is non-null it is element 0. harvestRoots relies on
        // element 0 for the gdt/csj reflection harvest.
        ArrayList<View> out = new ArrayList<>();
        addUniqueView(out, actDecor);
        try {
            // This reads the hidden framework window list; any reflective failure is caught,
            // leaving only the decor in the result.
            Class<?> wmgClass = Class.forName("android.view.WindowManagerGlobal");
            java.lang.reflect.Method getInstance = wmgClass.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            Object wmg = getInstance.invoke(null);
            java.lang.reflect.Field mViewsField = wmgClass.getDeclaredField("mViews");
            mViewsField.setAccessible(true);
            Object mViewsObj = mViewsField.get(wmg);
            if (mViewsObj instanceof List) {
                List<?> windows = (List<?>) mViewsObj;
                List<?> snapshot;
                // The list is copied while holding its monitor, then iterated outside it, so
                // window adds or removes on other threads cannot disturb the loop.
                synchronized (windows) {
                    snapshot = new ArrayList<>(windows);
                }
                for (Object viewObj : snapshot) {
                    if (!(viewObj instanceof View)) continue;
                    View root = (View) viewObj;
                    if (root == actDecor) continue;
                    // Hidden windows are not scanned.
                    if (!root.isShown()) continue;
                    // isAdWindow only feeds the log line; every shown window root is added
                    // regardless of its value.
                    boolean isAdWindow = isAdSdkClass(root.getClass().getName())
                            || hasAdContext(root)
                            || containsAdSdkView(root);
                    Log.d(TAG, "window root=" + root.getClass().getName()
                            + " shown=" + root.isShown()
                            + " adWindow=" + isAdWindow
                            + " ctx=" + contextClassName(root));
                    addUniqueView(out, root);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "collectScanRoots failed: " + t.getMessage());
        }
        return out;
    }

    /**
     * Duplicates are detected by reference identity with a linear search; null is ignored.
     */
    public static void addUniqueView(List<View> out, View v) {
        if (v == null) return;
        for (View existed : out) {
            if (existed == v) return;
        }
        out.add(v);
    }

    /**
     * The ContextWrapper base chain is walked for at most 5 levels, returning true on the first
     * ad-SDK class name. Example: a theme wrapper around an SDK context matches on the second
     * step; a non-wrapper context ends the walk with false.
     */
    public static boolean hasAdContext(View root) {
        try {
            Context ctx = root.getContext();
            for (int i = 0; ctx != null && i < 5; i++) {
                String name = ctx.getClass().getName();
                if (isAdSdkClass(name)) return true;
                if (!(ctx instanceof ContextWrapper)) return false;
                ctx = ((ContextWrapper) ctx).getBaseContext();
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Used only for logging; "?" marks a getContext failure.
     */
    public static String contextClassName(View root) {
        try {
            return root.getContext() != null ? root.getContext().getClass().getName() : "null";
        } catch (Throwable ignored) {
            return "?";
        }
    }

    /**
     * Builds a breadth-first summary: at most 60 views visited and at most 10 distinct simple
     * class names, kept in first-seen order. Example: three FrameLayouts contribute one
     * "FrameLayout" entry.
     */
    public static String describeViewTree(View root) {
        if (root == null) return "null";
        LinkedHashSet<String> out = new LinkedHashSet<>();
        ArrayDeque<View> q = new ArrayDeque<>();
        q.add(root);
        int scanned = 0;
        while (!q.isEmpty() && scanned < 60 && out.size() < 10) {
            View v = q.poll();
            if (v == null) continue;
            scanned++;
            out.add(v.getClass().getSimpleName());
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    View child = g.getChildAt(i);
                    if (child != null) q.add(child);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String s : out) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Matching is by package prefix only, so any class under these packages counts.
     */
    public static boolean isAdSdkClass(String name) {
        if (name == null) return false;
        return name.startsWith("com.qq.e.")
                || name.startsWith("com.bytedance.sdk.openadsdk")
                || name.startsWith("com.byazt.")
                || name.startsWith("com.kwad.")
                || name.startsWith("com.baidu.mobads")
                || name.startsWith("com.oppo.mobad")
                || name.startsWith("com.vivo.mobilead")
                || name.startsWith("com.anythink.");
    }

    /**
     * Breadth-first search that visits at most 80 views and stops at the first ad-SDK class; a
     * deeper match returns false.
     */
    public static boolean containsAdSdkView(View root) {
        ArrayDeque<View> q = new ArrayDeque<>();
        q.add(root);
        int scanned = 0;
        while (!q.isEmpty() && scanned < 80) {
            View v = q.poll();
            if (v == null) continue;
            scanned++;
            if (isAdSdkClass(v.getClass().getName())) return true;
            if (v instanceof ViewGroup) {
                try {
                    ViewGroup g = (ViewGroup) v;
                    for (int i = 0; i < g.getChildCount(); i++) {
                        View child = g.getChildAt(i);
                        if (child != null) q.add(child);
                    }
                } catch (Throwable ignored) {}
            }
        }
        return false;
    }

    /**
     * The fields are cleared before detaching, so state resets even when the root is gone or
     * removal throws.
     */
    public void removeLayoutListener() {
        ViewTreeObserver.OnGlobalLayoutListener listener = layoutListener;
        WeakReference<View> rootRefCopy = rootRef;
        layoutListener = null;
        rootRef = new WeakReference<>(null);
        if (listener == null) return;
        View root = rootRefCopy.get();
        if (root == null) return;
        try {
            ViewTreeObserver vto = root.getViewTreeObserver();
            // A dead ViewTreeObserver throws IllegalStateException on removal, so liveness is
            // checked first.
            if (vto.isAlive()) {
                vto.removeOnGlobalLayoutListener(listener);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 按注册顺序找到首个 matches 的 extractor，收集扫描根后经 onViewTreeCollectedByNetwork 投递给它抽取。
     */
    public void extractWithMatchingExtractor(View root, String realAdn) {
        // 按 extractors 注册顺序循环，首个通过 matches 的就当它是"真实命中路径"
        for (AdExtractor extractor : extractors) {
            // An exception anywhere after the match, including root collection or the collector
            // call, falls through to the next extractor instead of returning.
            try {
                if (!extractor.matches(root, realAdn)) continue;

                // Roots are captured now; the lambda runs extraction whenever the collector
                // supplies the record for realAdn.
                List<View> scanRoots = collectScanRoots(root);
                // 按 adn 投递，回调中对各扫描根执行抽取
                GalraTixCollector.onViewTreeCollectedByNetwork(realAdn, record -> harvestRoots(scanRoots, extractor, realAdn, record));
                return;
            } catch (Throwable e) {
                Log.w(TAG, "extractor " + extractor.getClass().getSimpleName()
                        + " failed: " + e.getMessage());
            }
        }
    }

    /**
     * 对收集到的各扫描根逐一抽取，把视图树摘要追加到 rawJson；
     * GDT / 穿山甲额外从 Activity 与首个扫描根反射取证。
     */
    public void harvestRoots(List<View> scanRoots, AdExtractor extractor, String baseAdn,
            GalraTixRecord record) {
        for (View scanRoot : scanRoots) {
            try {
                // Each root is isolated, so one failing root does not stop the rest.
                extractor.extractFromView(scanRoot, record);
            } catch (Throwable e) {
                Log.w(TAG, "extract root " + scanRoot.getClass().getName()
                        + " failed: " + e.getMessage());
            }
        }
        try {
            // The summary is appended only if the same text is not already present, so rescans of
            // an unchanged tree do not grow rawJson. Example: "x" becomes
            // "x|scanRoots=DecorView,LinearLayout;".
            StringBuilder sb = new StringBuilder();
            for (View r : scanRoots) {
                sb.append(describeViewTree(r)).append(';');
            }
            String treeInfo = "scanRoots=" + sb;
            if (record.rawJson == null) record.rawJson = treeInfo;
            else if (!record.rawJson.contains(treeInfo)) record.rawJson = record.rawJson + "|" + treeInfo;
        } catch (Throwable ignored) {}
        // Only the exact ADNs "gdt" and "csj" get reflection harvests; baidu and oppo share the
        // GDT view extractor but stop after the view pass.
        if ("gdt".equals(baseAdn)) {
            try {
                Activity activity = activityRef.get();
                if (activity != null) {
                    GdtReflectExtractor.harvestFromActivity(activity, record);
                }
                // 再从首个扫描根抽取
                if (!scanRoots.isEmpty()) {
                    GdtReflectExtractor.harvestFromView(scanRoots.get(0), record);
                }
            } catch (Throwable e) {
                Log.w(TAG, "gdt activity harvest failed: " + e.getMessage());
            }
        } else if ("csj".equals(baseAdn)) {
            try {
                Activity activity = activityRef.get();
                if (activity != null) {
                    MaterialReflectExtractor.harvestGraph(activity, record);
                }
                if (!scanRoots.isEmpty()) {
                    MaterialReflectExtractor.harvestGraph(scanRoots.get(0), record);
                }
            } catch (Throwable e) {
                Log.w(TAG, "csj graph harvest failed: " + e.getMessage());
            }
        }
    }

    /**
     * 将 Activity 类名映射到 ADN，未命中返回 null。
     */
    public String adnForActivity(Activity activity) {
        // Rules are checked top-down and the first hit wins. The runtime class name is used, so a
        // subclass is judged by its own name.
        String name = activity.getClass().getName();
        // 穿山甲视频激励页
        if (name.startsWith("com.bytedance.sdk.openadsdk.core.component.reward.activity.TTRewardVideoActivity")) {
            return "csj";
        }
        // 穿山甲激励页的桩 Activity
        if (name.startsWith("com.byazt.tj.Stub_") || name.contains("Stub_Standard_Portrait_Activity")
                || name.contains("Stub_Standard_Landscape_Activity")) {
            return "csj";
        }
        // 广点通广告页
        if (name.equals("com.qq.e.ads.RewardvideoPortraitADActivity")
                || name.equals("com.qq.e.ads.RewardvideoLandscapeADActivity")
                || name.equals("com.qq.e.ads.PortraitADActivity")
                || name.equals("com.qq.e.ads.LandscapeADActivity")
                || (name.startsWith("com.qq.e.ads.") && name.endsWith("ADActivity"))) {
            return "gdt";
        }
        // 百度 MobAds
        if (name.equals("com.baidu.mobads.sdk.api.MobRewardVideoActivity")) {
            return "baidu";
        }
        // vivo
        if (name.equals("com.vivo.mobilead.unified.reward.RewardVideoActivity")) {
            return "vivo";
        }
        // OPPO
        if (name.equals("com.opos.mobad.activity.VideoActivity")) {
            return "oppo";
        }
        // 快手 SDK 代理 Activity
        if (name.startsWith("com.kwad.sdk.api.proxy.app.") || name.contains("KsRewardVideoActivity")) {
            return "kuaishou";
        }
        return null;
    }

    // 以下 Activity 生命周期方法均为空实现，仅为满足 ActivityLifecycleCallbacks 接口
    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
}
