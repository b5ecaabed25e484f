package com.tordenix.rum.android.sdk.thread;

import android.os.Looper;

import com.tordenix.rum.android.sdk.stack.StackFormatter;
import com.tordenix.rum.core.model.thread.ThreadBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Dumps the stacks of the process's threads, the main thread first.
 */
public final class ThreadDumper {

    private ThreadDumper() {
    }

    /** Every live thread but the one that dumps, the main thread first. */
    public static ThreadBean[] dump(Thread dumping) {
        // Compared by identity below to put the main thread first.
        Thread main = Looper.getMainLooper().getThread();
        List<ThreadBean> beans = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            // The dumping thread is skipped; its stack would only show this dump.
            if (thread == dumping) {
                continue;
            }
            ThreadBean bean = new ThreadBean(thread.getName(), thread.getId(), thread.getState().name(), entry.getValue());
            // The main thread goes to index 0. All others are appended in the map's iteration
            // order, which is unspecified.
            beans.add(thread == main ? 0 : beans.size(), bean);
        }
        return beans.toArray(new ThreadBean[0]);
    }

    public static String format(ThreadBean[] beans) {
        return StackFormatter.format(beans);
    }

    /** The thread and the frame it is at, such as {@code main (WAITING) at a.B.c(B.java:1)}. */
    public static String describe(ThreadBean bean) {
        StackTraceElement[] stack = bean.getStack();
        // An empty stack gives just "name (STATE)".
        return bean.getName() + " (" + bean.getState() + ")" + (stack.length > 0 ? " at " + stack[0] : "");
    }
}
