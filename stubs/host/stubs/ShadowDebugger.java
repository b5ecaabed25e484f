package stubs;

import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

/**
 * Stand-in for the device's debugger connection, which Robolectric does not have: Robolectric's
 * Debug shadow plus whether a debugger is attached (none until set).
 */
@Implements(Debug.class)
public class ShadowDebugger extends ShadowDebug {
    public static volatile boolean connected;

    /**
     * Returns only the static flag, not a real debugger state, unlike Android.
     */
    @Implementation
    protected static boolean isDebuggerConnected() {
        return connected;
    }
}
