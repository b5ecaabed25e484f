package org.chromium.net;

import android.content.Context;

/**
 * Stand-in for Chromium's Cronet network engine, which is not served: an engine made by its
 * builder (the only members that the SDK calls); it sends no requests.
 */
public class ExperimentalCronetEngine {

    public static class Builder {
        public Builder(Context context) {
        }

        /**
         * Unlike Cronet's builder, this gives an engine with no request methods.
         */
        public ExperimentalCronetEngine build() {
            return new ExperimentalCronetEngine();
        }
    }
}
