package com.tordenix.rum.core.model.thread;

/**
 * Whose stacks a long task report carries: every thread's, or the main thread's only.
 */
public enum ThreadScopeEnum {
    ALL,
    /**
     * ONLY_MAIN keeps a report to the main thread's stack alone.
     */
    ONLY_MAIN
}
