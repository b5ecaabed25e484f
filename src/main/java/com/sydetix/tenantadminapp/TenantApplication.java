/*
 * Application startup that starts performance tracking, brings up the Aliyun RUM SDK and makes
 * sure two notification channels exist. onCreate calls TrackInstrument.startApp before
 * super.onCreate, then reads the RUM service id, workspace and endpoint through
 * getStringOrDefault. It picks an environment from the package name and starts the SDK. Last, it
 * calls ensureNotificationChannel once for each channel id. RUM and channel failures are caught
 * and logged, so startup always goes on.
 */
package com.sydetix.tenantadminapp;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.commons.a.C_2;
import cn.jpush.android.ab.e_2;

import com.tordenix.rum.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.track.TrackInstrument;

import io.flutter.plugin.platform.v_2;

public class TenantApplication extends Application {

    private static final String TAG = "TenantApplication";

    @Override
    public final void onCreate() {
        // RUM 精确性能测试：必须在 super.onCreate() 之前调用
        TrackInstrument.startApp(this);
        super.onCreate();

        // ── Aliyun RUM Android Native 初始化 ─────────────────────────────────
        // 参数优先从字符串资源读取，缺失时使用默认值
        String serviceId = getStringOrDefault(R.string.aliyun_rum_service_id,
                "YOUR_RUM_SERVICE_ID");
        String workspace = getStringOrDefault(R.string.aliyun_rum_workspace,
                "YOUR_RUM_WORKSPACE");
        String endpoint  = getStringOrDefault(R.string.aliyun_rum_endpoint,
                "https://rum-endpoint.example");

        // The fallbacks are non-empty, so this branch runs only when a resource holds just
        // whitespace, which trims to "".
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(workspace) || TextUtils.isEmpty(endpoint)) {
            Log.w(TAG, "Aliyun RUM 未配置，跳过 Native 初始化");
        } else {
            try {
                // 根据 applicationId 后缀判断环境
                String packageName = (getPackageName() != null)
                        ? getPackageName().toLowerCase() : "";
                AlibabaCloudRum.Env env;
                // For example, a package ending in ".staging" selects PRE, one ending in
                // ".develop" selects DAILY, and any other package, including an empty name,
                // selects PROD.
                if (packageName.endsWith(".staging")) {
                    env = AlibabaCloudRum.Env.PRE;
                } else if (packageName.endsWith(".develop")) {
                    env = AlibabaCloudRum.Env.DAILY;
                } else {
                    env = AlibabaCloudRum.Env.PROD;
                }

                // The framework is set before the builder chain calls start.
                AlibabaCloudRum.setAppFramework(AlibabaCloudRum.Framework.FLUTTER);
                AlibabaCloudRum.withServiceId(serviceId)
                        .withWorkspace(workspace)
                        .withEndpoint(endpoint)
                        .withEnvironment(env)
                        .start(getApplicationContext());

                Log.i(TAG, "AlibabaCloud RUM init success, env=" + env.stringValue()
                        + ", endpoint=" + endpoint);
            } catch (Throwable e) {
                Log.e(TAG, "Aliyun RUM Native 初始化失败", e);
            }
        }

        ensureNotificationChannel("push_tenant_admin_default", "即时消息 / 询盘 / 系统消息推送");
        ensureNotificationChannel("push_tenant_admin_vivo", "即时消息 / 系统消息推送");
    }

    /**
     * 创建即时消息通知渠道（Android 8.0+）。
     * 已存在时跳过，仅在其重要性过低时记录警告。
     */
    public final void ensureNotificationChannel(String channelId, String channelName) {
        // Notification channels exist only from API 26, so older devices skip all of this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm == null) return;
            NotificationChannel existing = nm.getNotificationChannel(channelId);
            // An existing channel is never recreated or changed here; one whose importance is
            // below default is only logged.
            if (existing != null) {
                if (existing.getImportance() < NotificationManager.IMPORTANCE_DEFAULT) {
                    Log.w(TAG, "notification channel importance low: id=" + channelId
                            + " importance=" + existing.getImportance());
                }
                return;
            }
            C_2.n();
            NotificationChannel ch = v_2.s(channelId);
            v_2.m(channelName, ch);
            v_2.t(ch);
            v_2.u(ch);
            nm.createNotificationChannel(ch);
            Log.i(TAG, "notification channel created: " + channelId);
        } catch (Throwable t) {
            // Any failure while building or registering the channel is logged, and the method
            // returns normally.
            A.e_2.C(t, e_2.i("create notification channel failed id=", channelId, ": "), TAG);
        }
    }

    /**
     * 从字符串资源读取值（去除首尾空白）；为空或读取失败时返回 fallback 值。
     */
    public final String getStringOrDefault(int resId, String fallback) {
        try {
            String s = getString(resId);
            // A whitespace-only value is not replaced by the fallback. For example, "  " is
            // returned as "".
            return (!TextUtils.isEmpty(s)) ? s.trim() : fallback;
        } catch (Exception e) {
            // A missing resource id ends up here and yields the fallback.
            return fallback;
        }
    }
}
