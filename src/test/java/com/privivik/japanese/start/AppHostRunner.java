package com.privivik.japanese.start;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;
import com.privivik.japanese.database.JLPTDatabase;
import com.privivik.japanese.database.MyDatabase;
import com.privivik.japanese.database.MyWordDatabase;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Random;
import javax.inject.Inject;
import javax.inject.Named;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.android.internal.RoboMonitoringInstrumentation;
import org.robolectric.internal.AndroidSandbox.TestEnvironmentSpec;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.pluginapi.config.ConfigurationStrategy.Configuration;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric as the host that starts the app the way Android does: every test is a new process (nothing that an
 * earlier test left in static fields), the manifest's content providers (androidx.startup's WorkManager initializer,
 * the Facebook SDK's initializer) are installed before Application.onCreate, and the device is one that a phone is:
 * it has an ANDROID_ID, the app runs in its default process, and a validated network is up. Screens are drawn with
 * native graphics.
 */
public class AppHostRunner extends RobolectricTestRunner {
    static {
        System.getProperties().putIfAbsent("robolectric.graphicsMode", "NATIVE");
    }

    public AppHostRunner(Class<?> testClass) throws InitializationError {
        super(testClass, defaultInjector()
                .bind(TestEnvironmentSpec.class, new TestEnvironmentSpec(Environment.class)).build());
    }

    public static class Environment extends AndroidTestEnvironment {
        @Inject
        public Environment(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
                ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
            super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
            setInstallContentProviders(true);
        }

        @Override
        public void setUpApplicationState(String tmpDirName, Configuration config, AndroidManifest appManifest) {
            // a new process: what an earlier start in this JVM left in static fields is not its own
            MyDatabase.Companion.closeInstance();
            MyWordDatabase.Companion.closeInstance();
            JLPTDatabase.Companion.closeInstance();
            set(AndroidViewModelFactory.class, "sInstance", null);
            set(AppInitializer.class, "sInstance", null);
            set(WorkManagerImpl.class, "sDelegatedInstance", null);
            set(WorkManagerImpl.class, "sDefaultInstance", null);
            // the storage roots that FileProvider read for an earlier start
            set(FileProvider.class, "sCache", new HashMap<>());
            super.setUpApplicationState(tmpDirName, config, appManifest);
        }

        @Override
        protected RoboMonitoringInstrumentation pickInstrumentation() {
            return new RoboMonitoringInstrumentation() {
                @Override
                public void callApplicationOnCreate(Application app) {
                    // the application runs in its default process (WorkManager schedules work only there)
                    app.getApplicationInfo().processName = app.getPackageName();
                    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                            Long.toHexString(new Random().nextLong() | Long.MIN_VALUE));
                    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
                    shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
                    super.callApplicationOnCreate(app);
                }
            };
        }

        private static void set(Class<?> type, String name, Object value) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
