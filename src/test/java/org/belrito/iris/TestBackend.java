package org.belrito.iris;

import android.preference.PreferenceManager;

import com.belrito.android.xsilibrary.LoginToken;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.http.ApiClient;
import org.belrito.iris.util.AppHelper;
import org.belrito.iris.util.ColorUtils;
import org.belrito.iris.util.LoginFlags;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.stream.Stream;

import standin.BackendStandIn;

/** Starts the server stand-in on a free port and points the app's base-URL setting at it. */
public final class TestBackend {

    private TestBackend() {
    }

    public static BackendStandIn start() throws IOException {
        freshProcess();
        BackendStandIn backend = new BackendStandIn("stubs/standin/seed.json", 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ApiClient.PREF_BASE_URL, backend.getBaseUrl()).commit();
        ApiClient.getInstance().reinitialize();
        return backend;
    }

    /**
     * The tests share one JVM: clears what the app keeps in statics, as a new process starts
     * (the fast-login flag, configuration, branding, every singleton but the application).
     */
    private static void freshProcess() throws IOException {
        LoginFlags.started.set(false);
        AppHelper.setConfigDetails(null);
        ColorUtils.setBranding(null);
        ColorUtils.reset();
        ColorUtils.setTextStrings(new HashMap<>());
        ColorUtils.cacheDir = null;
        Path classes = Paths.get("target/classes");
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = classes.relativize(file).toString();
                if (name.endsWith(".class") && name.matches("(org/belrito|com/belrito|com/cisco)/.*")) {
                    clearInstance(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                            TestBackend.class.getClassLoader()));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clearInstance(Class<?> type) throws IllegalAccessException {
        for (Field field : type.getDeclaredFields()) {
            if (field.getName().equals("instance") && field.getType() == type && type != IrisApp.class
                    && Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /** Signs the user in at the stand-in and stores the session as the login screen does. */
    public static void signIn(String user, String password) throws IOException {
        LoginToken token = ApiClient.getInstance().signIn(user, password);
        IrisApp.getInstance().getAppModel().saveSession(user, token.getToken(), user);
    }
}
