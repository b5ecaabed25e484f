/*
 * Tests the app's start-up under Robolectric: the monitoring SDK's options read from the app's
 * strings, the environment picked from the package name, a failing native start that is logged
 * while start-up goes on, the push notification channels, and the internet permission and process
 * helpers. One Collector, opened for the whole class, serves the configured endpoint.
 * startWithPackage builds extra app instances with a different package name and runs onCreate, so
 * each call starts the SDK again.
 */
package com.sydetix.tenantadminapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.tordenix.rum.android.sdk.options.Options;
import com.tordenix.rum.config.ConfigManager;
import com.tordenix.rum.producer.utils.ProcessUtils;
import com.tordenix.rum.producer.utils.Utils;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.Collector;

/** Robolectric creates TenantApplication from AndroidManifest.xml for each test, as Android does. */
@RunWith(RobolectricTestRunner.class)
public class TenantApplicationTest {
    /**
     * Shared by all tests and closed once after the last, since the app created for each test
     * points at the same endpoint.
     */
    private static Collector collector;

    @BeforeClass
    public static void startCollector() throws Exception {
        collector = Collector.atConfiguredEndpoint();
    }

    @AfterClass
    public static void stopCollector() {
        collector.close();
    }

    /**
     * True if any line logged under the tag has exactly the given level and a message that starts
     * with the given text.
     */
    private static boolean logged(String tag, int level, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.type == level && log.msg.startsWith(start));
    }

    /** Another TenantApplication on the test's app, with the given package name, started by hand. */
    private static TenantApplication startWithPackage(String packageName) throws Exception {
        TenantApplication app = new TenantApplication();
        // attachBaseContext is protected on ContextWrapper, so reflection opens it. This gives the
        // new instance a base context before onCreate, as the platform does.
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        });
        app.onCreate();
        return app;
    }

    @Test
    public void theAppStartsTheSdkFromItsStringsWithTheEnvironmentOfItsPackage() throws Exception {
        TenantApplication app = (TenantApplication) RuntimeEnvironment.getApplication();
        Options options = Options.OptionsHolder.getInstance();
        assertEquals("tenant-admin-app", options.getAppId());
        assertEquals("tenant-admin-workspace", options.getAccessKey());
        assertEquals(collector.endpoint(), options.getEndpoint());
        assertEquals("prod", options.getEnv());
        assertEquals("FLUTTER", options.getFramework());
        assertTrue(logged("TenantApplication", Log.INFO, "AlibabaCloud RUM init success, env=prod"));
        // For this id, getStringOrDefault must return the given default.
        assertEquals("fallback", app.getStringOrDefault(0x7f0effff, "fallback"));

        // Each start overwrites the same options holder, so the options read after each call are
        // those of that package: a Staging suffix gives pre, a develop suffix gives daily, and the
        // manifest's package gave prod.
        startWithPackage("com.sydetix.TenantAdminApp.Staging");
        assertEquals("pre", Options.OptionsHolder.getInstance().getEnv());
        startWithPackage("com.sydetix.tenantadminapp.develop");
        assertEquals("daily", Options.OptionsHolder.getInstance().getEnv());
    }

    @Test
    public void aFailingSdkStartIsLoggedAndTheAppGoesOn() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        manager.deleteNotificationChannel("push_tenant_admin_default");
        // Clearing the init state lets the next start run the SDK setup again, and the loader set
        // next fails every native library load.
        ConfigManager.resetInitState();
        ConfigManager.setNativeLibraryLoader(name -> {
            throw new UnsatisfiedLinkError(name);
        });
        try {
            startWithPackage("com.sydetix.tenantadminapp");
        } finally {
            ConfigManager.resetNativeLibraryLoader();
        }
        assertTrue(logged("TenantApplication", Log.ERROR, "Aliyun RUM Native 初始化失败"));
        // The deleted default channel is back with high importance, so channel setup still runs
        // after the SDK start fails.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel("push_tenant_admin_default").getImportance());
    }

    @Test
    public void theNotificationChannelsExistAndAnExistingOneIsKept() {
        TenantApplication app = (TenantApplication) RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel("push_tenant_admin_default");
        assertEquals("即时消息 / 询盘 / 系统消息推送", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals("即时消息 / 系统消息推送", manager.getNotificationChannel("push_tenant_admin_vivo").getName().toString());

        // A channel that already exists under the id is kept: ensureNotificationChannel does not
        // rename it, and because its importance is low (2) it logs a warning.
        manager.deleteNotificationChannel("push_tenant_admin_vivo");
        manager.createNotificationChannel(new NotificationChannel("push_tenant_admin_vivo", "Mine", NotificationManager.IMPORTANCE_LOW));
        app.ensureNotificationChannel("push_tenant_admin_vivo", "Other");
        assertEquals("Mine", manager.getNotificationChannel("push_tenant_admin_vivo").getName().toString());
        assertTrue(logged("TenantApplication", Log.WARN,
                "notification channel importance low: id=push_tenant_admin_vivo importance=2"));
    }

    @Test
    public void internetPermissionAndProcessFollowTheManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Utils.checkInternetPermission(app));
        assertFalse(Utils.checkInternetPermission(null));
        assertEquals(app.getPackageName(), ProcessUtils.getCurrentProcessName(app));
        assertTrue(ProcessUtils.isMainProcess(app));
        assertFalse(ProcessUtils.isInProcess(app, app.getPackageName() + ":push"));
        // Ten bytes are given with a length of 9. The name ends at the NUL byte, so only "main" is
        // returned.
        assertEquals("main", ProcessUtils.decodeProcessName("main\0extra".getBytes(), 9));
    }
}
