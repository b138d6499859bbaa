/*
 * Checks, with the operator build's resources, that a silent dial resolves with the network's
 * reply or failure and stores it, that nothing runs without phone permission, and that
 * configureExecutor starts and stops UssdBackgroundExecutorService. Replies come from
 * ShadowUssdTelephonyManager's table. invoke idles the main looper before reading the result, and
 * service starts and stops are only recorded by Robolectric, not run.
 */
package online.ralneren.app;

import static online.ralneren.app.PluginHost.invoke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Run with the operator build's resource APK.
@RunWith(RobolectricTestRunner.class)
public class OperatorBuildTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final UssdDialerPlugin plugin = PluginHost.load();

    @Test
    public void silentDialResolvesTheNetworkReplyAndStoresIt() throws Exception {
        PluginHost.grantPhonePermissions();

        final JSObject result = invoke(plugin, "dial", "{\"code\":\"*100#\"}");

        // This package name shows that the operator resource APK is loaded.
        assertEquals("online.ralneren.executor", app.getPackageName());
        assertEquals("silent", result.getString("mode"));
        // This is the shadow's table entry for *100#, passed through unchanged.
        assertEquals("رصيدك الحالي 1500 ل.س", result.getString("text"));
        assertEquals("رصيدك الحالي 1500 ل.س", invoke(plugin, "getLastResponse", "{}").getString("text"));
    }

    @Test
    public void silentDialFailureResolvesItsCodeAndMappedText() throws Exception {
        PluginHost.grantPhonePermissions();

        // *999# is not in the shadow's table, so the request fails with USSD_RETURN_FAILURE, which
        // is -1.
        final JSObject result = invoke(plugin, "dial", "{\"code\":\"*999#\",\"simSlot\":0}");

        assertFalse(result.getBoolean("success"));
        assertEquals(-1, result.getInt("failureCode"));
        // Only one phrase of the mapped text is checked, so other wording in it may change.
        assertTrue(result.getString("text").contains("Connection problem or invalid MMI code"));
        assertEquals(result.getString("text"), invoke(plugin, "getLastResponse", "{}").getString("text"));
    }

    @Test
    public void withoutPhonePermissionNothingRuns() throws Exception {
        // Without granted permissions, the permission callback runs at once and finds them
        // missing; neither a dial nor an executor start follows.
        assertEquals("permission_denied", invoke(plugin, "dial", "{\"code\":\"*100#\"}").getString("reason"));
        assertFalse(invoke(plugin, "configureExecutor", "{\"enabled\":true,\"apiUrl\":\"http://localhost\"}").getBoolean("enabled"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void executorIsStartedAndStopped() throws Exception {
        PluginHost.grantPhonePermissions();

        assertTrue(invoke(plugin, "configureExecutor", "{\"enabled\":true,\"apiUrl\":\"http://localhost\"}").getBoolean("enabled"));

        final Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UssdBackgroundExecutorService.class.getName(), start.getComponent().getClassName());
        assertTrue(invoke(plugin, "getExecutorStatus", "{}").getBoolean("enabled"));

        assertFalse(invoke(plugin, "configureExecutor", "{\"enabled\":false}").getBoolean("enabled"));
        // The stop request names the same component as the start.
        assertEquals(start.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertFalse(invoke(plugin, "getExecutorStatus", "{}").getBoolean("enabled"));
    }
}
