package A;

import android.util.Log;

/**
 * Stand-in for a shrunk logging helper: logs the message and the throwable at error level under
 * the tag.
 */
public final class e_2 {

    private e_2() {
    }

    public static void C(Throwable throwable, String message, String tag) {
        Log.e(tag, message, throwable);
    }
}
