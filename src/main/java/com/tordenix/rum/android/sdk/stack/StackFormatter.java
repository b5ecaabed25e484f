/*
 * Each thread becomes a header line with its quoted name, id and state, then one tab-indented "at"
 * line per frame, then a blank line. An empty array gives an empty string.
 */
package com.tordenix.rum.android.sdk.stack;

import com.tordenix.rum.core.model.thread.ThreadBean;

/**
 * Thread stacks as text, in the layout of a Java thread dump.
 */
public final class StackFormatter {

    private StackFormatter() {
    }

    public static String format(ThreadBean[] threads) {
        StringBuilder text = new StringBuilder();
        for (ThreadBean thread : threads) {
            text.append('"').append(thread.getName()).append("\" id=").append(thread.getId())
                    .append(' ').append(thread.getState()).append('\n');
            for (StackTraceElement frame : thread.getStack()) {
                text.append("\tat ").append(frame).append('\n');
            }
            text.append('\n');
        }
        return text.toString();
    }
}
