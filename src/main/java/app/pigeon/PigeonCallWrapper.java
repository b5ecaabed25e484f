/*
 * Adapts a CallArguments method call to AbstractCall, reading the method name and arguments
 * straight from it. Replies go through a CosCallbackAdapter of kind 0 that wraps the ReplyHandler.
 * Results therefore reach success, and errors reach error under the code "sqlite_error".
 */
package app.pigeon;

import call.AbstractCall;

import channel.CallArguments;
import channel.ReplyHandler;

public final class PigeonCallWrapper extends AbstractCall {
    public final CallArguments api;
    public final CosCallbackAdapter callback;

    public PigeonCallWrapper(final CallArguments api, final ReplyHandler replyHandler) {
        super(18);
        this.api = api;
        callback = new CosCallbackAdapter(replyHandler, 0);
    }

    @Override
    public final boolean hasTransactionId() {
        return this.api.hasArgument("transactionId");
    }

    @Override
    public final String getMethod() {
        return this.api.method;
    }

    @Override
    public final Object getArgument(String key) {
        return this.api.argument(key);
    }

    @Override
    public final ReplyChannel getReplyChannel() {
        return this.callback;
    }
}
