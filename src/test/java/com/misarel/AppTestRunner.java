/*
 * Robolectric runner that makes every test start like a fresh app process. Before each test,
 * beforeTest turns on manifest providers, lets the previous WorkManager finish and closes it,
 * rewinds lifecycle and payment-config state, writes an android_id, and resets each
 * PROCESS_STATICS entry; only then does Robolectric's own setup run. All lookups go through the
 * sandbox's class loader, because the app's classes live there and not in the runner's loader.
 */
package com.misarel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Starts each test as a device starts the app: manifest providers (androidx.startup) before
 * Application.onCreate. All tests of a sandbox share one class loader, while a device starts the
 * app once per process, so the statics that a start fills are cleared before each test.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * Singletons and counters the SDK fills once per process (class, field[, class of the fresh
     * value]); a field goes back to null, a number to 0.
     */
    private static final String[][] PROCESS_STATICS = {
            {"androidx.startup.AppInitializer", "sInstance"},
            {"com.misarel.gsp.android.BasicEnvironment", "instance"},
            {"com.misarel.hei.android.HeSDKBuilder", "instance"},
            {"com.misarel.hei.adapter.ChannelAdapterFactory", "instance"},
            {"com.misarel.hei.android.helper.HeSDKCoreHelper", "instance"},
            {"com.misarel.hei.android.helper.HeSDKPushHelper", "instance"},
            {"com.misarel.hei.android.helper.HeSDKAccountHelper", "instance"},
            {"com.misarel.hei.android.helper.HeSDKAccountHelper", "_user", "com.misarel.hei.adapter.entity.UserInfo"},
            {"com.misarel.hei.android.helper.HeSDKAccountHelper", "_loginChannelName"},
            {"com.misarel.hei.android.helper.HeSDKUIHelper", "instance"},
            {"com.misarel.hei.android.helper.HeSDKPayHelper", "instance"},
            {"com.misarel.hei.android.helper.HeSDKPayHelper", "listener"},
            {"com.misarel.hei.android.helper.HeSDKPayHelper", "db"},
            {"com.misarel.hei.net.usercenter.HeSDKUserCenterHelper", "mInstance"},
            {"com.misarel.hei.common.SdkClient", "activity"},
            {"com.misarel.hei.common.SdkClient", "sdkCallback"},
            {"com.misarel.hei.android.utils.UIUtils", "sLoadingWindow"},
            {"com.misarel.hei.android.utils.PropertiesUtils", "instance"},
            {"com.misarel.hei.push.PushAdapterGooglePlay", "callback"},
            {"com.misarel.hei.push.PushAdapterGooglePlay", "heSDKResultCallback"},
            {"com.misarel.hei.android.crash.CrashUpload", "index"},
    };

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod)
            throws Throwable {
        // The environment is reached by reflection on its runtime class, and true makes
        // Robolectric install the manifest's content providers.
        Object env = ((AndroidSandbox) sandbox).getTestEnvironment();
        env.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(env, true);
        // Every class name below is resolved through this loader, so the statics changed are the
        // ones the test's code actually reads.
        ClassLoader cl = sandbox.getRobolectricClassLoader();
        Object oldWorkManager = getStatic(cl, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance");
        // The latch task runs only once the tasks queued ahead of it have run; await's result is
        // ignored, so after 5 s the database is closed anyway.
        if (oldWorkManager != null) { // let its task queue drain, then close its database
            Object tasks = oldWorkManager.getClass().getMethod("getWorkTaskExecutor").invoke(oldWorkManager);
            Executor serial = (Executor) tasks.getClass().getMethod("getBackgroundExecutor").invoke(tasks);
            CountDownLatch drained = new CountDownLatch(1);
            serial.execute(drained::countDown);
            drained.await(5, TimeUnit.SECONDS);
            Object db = oldWorkManager.getClass().getMethod("getWorkDatabase").invoke(oldWorkManager);
            db.getClass().getMethod("close").invoke(db);
        }
        // Both the delegated and the default instance are cleared, so the next start cannot get
        // the old WorkManager back and builds its own.
        setStatic(cl, "androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null);
        setStatic(cl, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null);
        ((AtomicBoolean) getStatic(cl, "androidx.lifecycle.LifecycleDispatcher", "initialized")).set(false);
        // The counters go to 0 and pauseSent and stopSent go to true, the state of a process in
        // which no activity has started or resumed yet.
        Object plo = getStatic(cl, "androidx.lifecycle.ProcessLifecycleOwner", "newInstance");
        set(plo, "startedCounter", 0);
        set(plo, "resumedCounter", 0);
        set(plo, "pauseSent", true);
        set(plo, "stopSent", true);
        // This holder's instance is kept and reset in place, and the shared channel map is
        // emptied, so config loaded by an earlier test is not seen as already loaded.
        Object payConfig = getStatic(cl, "com.misarel.hei.android.config.PaymentConfigManager$Inner", "instance");
        set(payConfig, "loadPaymentConfig", false);
        ((Map<?, ?>) getStatic(cl, "com.misarel.hei.android.config.PaymentConfigManager", "channelConfigMap")).clear();
        // a device has an ANDROID_ID before any app starts; Robolectric's has none
        Class.forName("android.provider.Settings$Secure", true, cl)
                .getMethod("putString", Class.forName("android.content.ContentResolver", false, cl), String.class, String.class)
                .invoke(null, null, "android_id", "5e1f0a2b3c4d6e7f");
        // An entry with a third element gets a new object from that class's public no-arg
        // constructor, so _user becomes an empty UserInfo; any other entry gets null, which
        // setStatic turns into 0 for an int field such as CrashUpload.index.
        for (String[] s : PROCESS_STATICS) {
            setStatic(cl, s[0], s[1], s.length > 2 ? Class.forName(s[2], true, cl).getConstructor().newInstance() : null);
        }
        // Robolectric's own setup, which builds the application, runs last, so it starts against
        // the reset statics.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * Class.forName with true runs the class's static initializer first; a renamed field throws
     * NoSuchFieldException and fails the test before it starts.
     */
    private static Object getStatic(ClassLoader cl, String cls, String name) throws Exception {
        Field f = Class.forName(cls, true, cl).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void setStatic(ClassLoader cl, String cls, String name, Object value) throws Exception {
        Field f = Class.forName(cls, true, cl).getDeclaredField(name);
        f.setAccessible(true);
        // Field.set rejects null for a primitive field, so null on an int becomes 0; only int is
        // mapped this way.
        f.set(null, value == null && f.getType() == int.class ? 0 : value);
    }

    private static void set(Object o, String name, Object value) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass is not found here.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }
}
