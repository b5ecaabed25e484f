/*
 * Receives the outcome of a call: either a serializable result or an error message with a details
 * map.
 */
package app.pigeon;

import java.io.Serializable;
import java.util.HashMap;

public interface ReplyChannel {
    void sendResult(final Serializable result);

    void sendError(final String message, final HashMap<String, Object> details);
}
