// Stand-in for an AnyThink SDK internal (com.anythink.core.common.u.b.d, the SDK can't be had
// here): a timer task of a kind, running its Runnable.
package com.anythink.core.common.u.b;

public class d implements Runnable {
    private final Runnable task;

    public d(int kind, Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
