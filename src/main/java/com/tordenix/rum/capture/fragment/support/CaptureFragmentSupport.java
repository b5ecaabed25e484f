/*
 * Reports lifecycle callbacks received from c as views. A view of type "fragment" is started
 * through ViewReporter on resume and ended on pause, and the key is dropped from this listener's
 * own ViewTracker on destroy. Each callback recomputes the key from the current activity's simple
 * class name, the a_2 object's simple class name and its identity hash, so the class keeps no
 * per-object state.
 */
package com.tordenix.rum.capture.fragment.support;

import U.a_2;
import U.c;
import U.d;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.tordenix.rum.android.sdk.view.ViewReporter;
import com.tordenix.rum.android.sdk.view.ViewTracker;

public class CaptureFragmentSupport extends c {

    public static final String TAG = "CaptureFragmentSupport";

    public final ViewTracker tracker = new ViewTracker();

    @Override
    public void onFragmentPreAttached(d fm, a_2 f, Context context) {
        generateUniqueKey(getFragmentName(f), f);

    }

    @Override
    public void onFragmentPreCreated(d fm, a_2 f, Bundle savedInstanceState) {

    }

    @Override
    public void onFragmentCreated(d fm, a_2 f, Bundle savedInstanceState) {

    }

    @Override
    public void onFragmentViewCreated(d fm, a_2 f, View v, Bundle savedInstanceState) {
        generateUniqueKey(getFragmentName(f), f);
    }


    @Override
    public void onFragmentResumed(d fm, a_2 f) {
        String fragmentName = getFragmentName(f);
        // startView receives both the readable name and the key, while endView receives only the
        // key. The pairing therefore holds only if pause rebuilds the same key, which fails if
        // getActivity() changes between null and non-null.
        String uniqueKey = generateUniqueKey(fragmentName, f);
        ViewReporter.getInstance().startView(fragmentName, "fragment", uniqueKey);

    }

    @Override
    public void onFragmentPaused(d fm, a_2 f) {
        String uniqueKey = generateUniqueKey(getFragmentName(f), f);
        ViewReporter.getInstance().endView(uniqueKey);

    }

    @Override
    public void onFragmentStopped(d fm, a_2 f) {

    }

    @Override
    public void onFragmentSaveInstanceState(d fm, a_2 f, Bundle outState) {

    }

    @Override
    public void onFragmentStarted(d fm, a_2 f) {

    }

    @Override
    public void onFragmentDetached(d fm, a_2 f) {

    }

    @Override
    public void onFragmentViewDestroyed(d fm, a_2 f) {

    }

    @Override
    public void onFragmentDestroyed(d fm, a_2 f) {
        String uniqueKey = generateUniqueKey(getFragmentName(f), f);
        tracker.remove(uniqueKey);
    }

    public void onFragmentActivityCreated(d fm, a_2 f, Bundle savedInstanceState) {

    }


    // 生成唯一标识符
    private String generateUniqueKey(String pageName, a_2 fragment) {
        // For example, "LoginActivity_FormFragment" with identity hash 777 yields
        // "LoginActivity_FormFragment_fragment_777".
        return pageName + "_fragment_" + System.identityHashCode(fragment);
    }


    // 使用分层式命名方式：屏幕名_Fragment名称
    private String getFragmentName(a_2 fragment) {
        StringBuilder name = new StringBuilder();

        // 获取 Activity 名称
        Activity activity = fragment.getActivity();
        // If there is no activity the prefix becomes "NoActivity"; the simple names drop package
        // names, so the same class name in two packages collides.
        String activityName = activity != null ? activity.getClass().getSimpleName() : "NoActivity";
        name.append(activityName);

        // 添加 Fragment 类名
        name.append("_").append(fragment.getClass().getSimpleName());

        return name.toString();
    }
}
