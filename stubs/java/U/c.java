package U;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for the shrunk fragment lifecycle callbacks of the app's fragment library: the fragment
 * manager calls these; each does nothing unless overridden.
 */
public abstract class c {
    public void onFragmentPreAttached(d fm, a_2 f, Context context) {
    }

    public void onFragmentAttached(d fm, a_2 f, Context context) {
    }

    public void onFragmentPreCreated(d fm, a_2 f, Bundle savedInstanceState) {
    }

    public void onFragmentCreated(d fm, a_2 f, Bundle savedInstanceState) {
    }

    public void onFragmentViewCreated(d fm, a_2 f, View v, Bundle savedInstanceState) {
    }

    public void onFragmentStarted(d fm, a_2 f) {
    }

    public void onFragmentResumed(d fm, a_2 f) {
    }

    public void onFragmentPaused(d fm, a_2 f) {
    }

    public void onFragmentStopped(d fm, a_2 f) {
    }

    public void onFragmentSaveInstanceState(d fm, a_2 f, Bundle outState) {
    }

    public void onFragmentViewDestroyed(d fm, a_2 f) {
    }

    public void onFragmentDestroyed(d fm, a_2 f) {
    }

    public void onFragmentDetached(d fm, a_2 f) {
    }
}
