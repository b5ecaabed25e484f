package com.tordenix.rum.core.capture;

/**
 * The part of a capture that turns what it captured (of type T) into events.
 */
public interface ICapturePipeline<T> {
}
