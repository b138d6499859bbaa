/*
 * Hosts the plug-in under Robolectric, both for the tests and for a run from the command line.
 * load binds a new plug-in to the Robolectric application, and invoke calls a @PluginMethod by
 * reflection and returns what it resolved. run replays a file of calls, printing each result and
 * any dialer intent, and it builds, drives and destroys the executor service the plug-in asks for.
 * run reads the system properties calls (the file, required), seconds (the wait after each call,
 * default 1) and allow (grant phone permissions).
 */
package online.ralneren.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

// The start (see the README): plays Capacitor's and Android's part for the plug-in in the build
// whose tests Maven runs. Its name matches no test pattern, so `mvn test` leaves it out.
@RunWith(RobolectricTestRunner.class)
public class PluginHost {

    static UssdDialerPlugin load() {
        final UssdDialerPlugin plugin = new UssdDialerPlugin();
        plugin.setContext(RuntimeEnvironment.getApplication());
        return plugin;
    }

    // Calls the @PluginMethod as Capacitor does; returns its result, or null while pending.
    static JSObject invoke(final UssdDialerPlugin plugin, final String method, final String json) throws Exception {
        // getMethod finds only public methods; a name with no such method throws
        // NoSuchMethodException before anything runs.
        final Method target = UssdDialerPlugin.class.getMethod(method, PluginCall.class);
        if (!target.isAnnotationPresent(PluginMethod.class)) {
            throw new IllegalArgumentException(method + " is not a @PluginMethod");
        }
        final PluginCall call = new PluginCall(new JSObject(json));
        target.invoke(plugin, call);
        // Runs what the call posted to the main thread, so a reply delivered there resolves the
        // call before getResult is read.
        shadowOf(Looper.getMainLooper()).idle();
        return call.getResult();
    }

    // As a user who allows calls and phone state but not notifications.
    static void grantPhonePermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE
        );
    }

    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final UssdDialerPlugin plugin = load();
        final long seconds = Long.getLong("seconds", 1L);
        if (Boolean.getBoolean("allow")) grantPhonePermissions();
        System.out.println("build: " + app.getPackageName());

        ServiceController<UssdBackgroundExecutorService> executor = null;
        // calls must be set: without it, Paths.get gets null and throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            // The limit of 2 keeps spaces inside the JSON. For example, "dial {"code": "*100#"}"
            // splits into the name dial and the rest, and a name alone sends {}.
            final String[] parts = line.trim().split("\\s+", 2);
            final String input = parts.length > 1 ? parts[1] : "{}";
            System.out.println(parts[0] + " " + input + "\n  -> " + invoke(plugin, parts[0], input));

            final Intent dialer = shadowOf(app).getNextStartedActivity();
            if (dialer != null) {
                System.out.println("  dialer: " + dialer.getAction() + " " + dialer.getData() + " " + dialer.getExtras());
            }
            final Intent start = shadowOf(app).getNextStartedService();
            // Only one executor runs at a time: a start request while one runs is taken off the
            // queue and ignored.
            if (start != null && executor == null) {
                executor = Robolectric.buildService(UssdBackgroundExecutorService.class, start).create().startCommand(0, 1);
            }
            // Read before the wait, so a stop requested by this call is seen even though the
            // service is destroyed only afterwards.
            final boolean stopped = shadowOf(app).getNextStoppedService() != null;
            // Robolectric's clock moves only when asked: here in step with the real one.
            for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end; ) {
                // Sleeping gives the worker thread real time for its HTTP calls, while idleFor
                // moves the clock its delayed polls are due on.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            // The service is destroyed when the plug-in asked to stop it or when it stopped itself
            // (disabled, or no api_url), so the next start request builds a fresh one.
            if (executor != null && (stopped || shadowOf(executor.get()).isStoppedBySelf())) {
                executor.destroy();
                executor = null;
            }
        }
    }
}
