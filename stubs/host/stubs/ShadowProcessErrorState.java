package stubs;

import android.app.ActivityManager;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Stand-in for the device's record of processes in an error state, which Robolectric does not
 * keep: Robolectric's ActivityManager shadow plus the list that getProcessesInErrorState answers
 * (null, as for a process with no error, until set).
 */
@Implements(ActivityManager.class)
public class ShadowProcessErrorState extends ShadowActivityManager {
    public static volatile List<ActivityManager.ProcessErrorStateInfo> errors;

    /**
     * Returns whatever list was set, unlike Android, which asks the system.
     */
    @Implementation
    protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
        return errors;
    }
}
