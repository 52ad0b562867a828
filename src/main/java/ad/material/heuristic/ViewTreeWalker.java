package ad.material.heuristic;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;

/**
 * 视图树遍历工具。
 *
 * <p>按广度优先遍历以 {@code root} 为根的视图子树，对每个视图回调 {@link ViewVisitor}；
 * 遍历受以下三类边界约束，任一命中即提前终止：
 * <ol>
 *   <li><b>总时限</b>：50 毫秒；</li>
 *   <li><b>访问上限</b>：500 个视图；</li>
 *   <li><b>访问者回传</b>：{@link ViewVisitor#visit(View)} 返回 {@code false} 时主动停止。</li>
 * </ol>
 */
public abstract class ViewTreeWalker {

    /**
     * 单个视图的访问回调。
     */
    public interface ViewVisitor {
        /**
         * @param view 当前访问到的视图，永远不为空
         * @return true 继续遍历；false 提前终止整个遍历
         */
        boolean visit(View view);
    }

    /**
     * 按广度优先遍历视图树并调用 {@code visitor}。
     *
     * @param root    遍历起点；为空直接返回 0
     * @param visitor 单次访问回调；为空直接返回 0
     * @return 实际访问的视图数量
     */
    public static int walkViewTree(View root, ViewVisitor visitor) {
        if (root == null || visitor == null) {
            return 0;
        }
        // Wall-clock start. The 50 ms budget is checked only before each poll, so one slow visitor
        // call can run past it.
        long start = System.currentTimeMillis();
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        int visited = 0;
        while (!queue.isEmpty()
                && System.currentTimeMillis() - start <= 50L
                && visited < 500) {
            View view = queue.poll();
            if (view == null) {
                continue;
            }
            // Counted before the visitor runs, so a view whose visitor throws or stops the walk
            // still counts toward the 500 cap and the returned number.
            visited++;
            try {
                if (!visitor.visit(view)) {
                    return visited;
                }
            } catch (Throwable ignored) {
                // 单个 visitor 抛错不中断遍历。
            }
            // Children are queued even when the visitor threw for this view; only a false return
            // ends the walk.
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                try {
                    for (int i = 0; i < group.getChildCount(); i++) {
                        View child = group.getChildAt(i);
                        if (child != null) {
                            queue.add(child);
                        }
                    }
                } catch (Throwable ignored) {
                    // 个别 ViewGroup 遍历子节点抛错时跳过其余子节点，不中断其他分支。
                }
            }
        }
        return visited;
    }
}
