/*
 * Snapshot of one thread, with every field set once in the constructor and read through getters.
 */
package com.tordenix.rum.core.model.thread;

/**
 * One thread's name, id, state and stack at a moment.
 */
public class ThreadBean {
    private final String name;
    private final long id;
    private final String state;
    private final StackTraceElement[] stack;

    public ThreadBean(String name, long id, String state, StackTraceElement[] stack) {
        this.name = name;
        this.id = id;
        this.state = state;
        this.stack = stack;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    /**
     * Returns the array passed in, not a copy, so writes to it change this snapshot.
     */
    public StackTraceElement[] getStack() {
        return stack;
    }
}
