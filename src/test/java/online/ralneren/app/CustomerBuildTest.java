/*
 * Checks, with the customer build's resources, that the plug-in only opens the dialer and refuses
 * both silent dialling and the background executor. Each test loads a fresh plug-in through
 * PluginHost, calls its methods by name with JSON input, then checks the resolved result and the
 * activities or services that Robolectric recorded as started.
 */
package online.ralneren.app;

import static online.ralneren.app.PluginHost.invoke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Run with the customer build's resource APK.
@RunWith(RobolectricTestRunner.class)
public class CustomerBuildTest {

    private final UssdDialerPlugin plugin = PluginHost.load();

    @Test
    public void dialOnlyOpensTheDialerWithTheEncodedCodeAndSimExtras() throws Exception {
        // The code has spaces around it, and the plug-in is expected to trim them.
        assertEquals("dial", invoke(plugin, "dial", "{\"code\":\" *150*1# \",\"direct\":false,\"simSlot\":1}").getString("mode"));

        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        // The # is percent-encoded as %23, because a bare # in a URI would start a fragment.
        assertEquals("tel:*150*1%23", intent.getDataString());
        // The default of -1 would show up if the slot extra were missing.
        assertEquals(1, intent.getIntExtra("com.android.phone.extra.slot", -1));
        // Dial mode leaves the stored last response alone.
        assertEquals("", invoke(plugin, "getLastResponse", "{}").getString("text"));
    }

    @Test
    public void invalidCodesFailValidation() throws Exception {
        // Each code differs from a form like *100# in one way: empty, no leading *, a letter, no
        // trailing # or no digits. The code is the assertion message, so a failure names which one
        // passed.
        for (String code : new String[] {"", "100#", "*10a#", "*100", "*#"}) {
            assertEquals(code, "validation", invoke(plugin, "dial", "{\"direct\":false,\"code\":\"" + code + "\"}").getString("reason"));
        }
        // None of the invalid codes may reach the dialer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void silentDialIsRefusedAndTheRefusalReadAndCleared() throws Exception {
        // Permissions are granted so that the refusal can only come from the build.
        PluginHost.grantPhonePermissions();

        final JSObject result = invoke(plugin, "dial", "{\"code\":\"*100#\"}");

        // The package name confirms that the customer resource APK is loaded; the operator build's
        // package ends in executor.
        assertEquals("online.ralneren.app", RuntimeEnvironment.getApplication().getPackageName());
        assertEquals("customer_build", result.getString("reason"));
        final JSObject last = invoke(plugin, "getLastResponse", "{}");
        assertEquals(result.getString("text"), last.getString("text"));
        // The refusal was stored within the same second, so its age is 0.
        assertEquals(0, last.getLong("ageSeconds"));

        invoke(plugin, "clearLastResponse", "{}");
        final JSObject cleared = invoke(plugin, "getLastResponse", "{}");
        assertEquals("", cleared.getString("text"));
        // After clearing, the reply has no age at all, not an age of 0.
        assertFalse(cleared.has("ageSeconds"));
    }

    @Test
    public void executorIsRefusedAndItsStatusStaysUnset() throws Exception {
        // With no service start requested, the status still gives the not-yet-started text.
        assertFalse(invoke(plugin, "configureExecutor", "{\"enabled\":true,\"apiUrl\":\"http://localhost\"}").getBoolean("enabled"));

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        final JSObject status = invoke(plugin, "getExecutorStatus", "{}");
        assertFalse(status.getBoolean("enabled"));
        assertEquals("لم يتم تشغيل المنفذ بعد.", status.getString("text"));
    }
}
