package U;

import android.app.Activity;

/**
 * Stand-in for the shrunk fragment class of the app's fragment library: a fragment, which knows
 * its activity once attached (none here; a fragment subclass gives it).
 */
public class a_2 {
    public Activity getActivity() {
        return null;
    }
}
