/*
 * Turns lifecycle callbacks received from c into view reports. onFragmentResumed starts a view of
 * type "fragment" through ViewReporter, onFragmentPaused ends it, and onFragmentDestroyed removes
 * the matching key from this listener's ViewTracker. The three are linked by one key that each
 * callback rebuilds from the activity class name, the a_2 class name and the object's identity
 * hash, so nothing per object is stored here.
 */
package com.tordenix.rum.capture.fragment.androidx;

import U.a_2;
import U.c;
import U.d;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.tordenix.rum.android.sdk.view.ViewReporter;
import com.tordenix.rum.android.sdk.view.ViewTracker;

public class CaptureFragmentAndroidX extends c {
    public static final String TAG = "CaptureFragmentAndroidX";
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
        // Resume and pause pair up only when both rebuild the same key. Because the name depends
        // on getActivity() at call time, a null activity at one callback and not the other yields
        // different keys.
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

    @Override
    public void onFragmentAttached(d fm, a_2 f, Context context) {

    }

    // 生成唯一标识符
    private String generateUniqueKey(String pageName, a_2 fragment) {
        // Name "MainActivity_HomeFragment" with identity hash 12345 gives
        // "MainActivity_HomeFragment_fragment_12345"; the hash usually tells apart two live
        // objects of the same class.
        return pageName + "_fragment_" + System.identityHashCode(fragment);
    }


    // 使用分层式命名方式：屏幕名_Fragment名称
    private String getFragmentName(a_2 fragment) {
        StringBuilder name = new StringBuilder();

        // 获取 Activity 名称
        Activity activity = fragment.getActivity();
        // Only simple names are used, so same-named classes in different packages give the same
        // name; without an activity the prefix is "NoActivity".
        String activityName = activity != null ? activity.getClass().getSimpleName() : "NoActivity";
        name.append(activityName);

        // 添加 Fragment 类名
        name.append("_").append(fragment.getClass().getSimpleName());

        return name.toString();
    }
}
