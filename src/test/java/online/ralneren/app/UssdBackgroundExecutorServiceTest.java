/*
 * Runs UssdBackgroundExecutorService end to end against stubs/RechargeApi.java, started as a
 * separate process on a free port with examples/jobs.txt. startExecutor launches the server,
 * configures the executor through the plug-in and builds the service from the start intent the
 * plug-in recorded. awaitStatus then advances time until getExecutorStatus shows a given text.
 * Reports are read from the server's standard output, one JSON line per POST /result, and @After
 * destroys the service and the server process.
 */
package online.ralneren.app;

import static online.ralneren.app.PluginHost.invoke;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;

// Run in the operator build, against the stand-in recharge API serving examples/jobs.txt.
@RunWith(RobolectricTestRunner.class)
public class UssdBackgroundExecutorServiceTest {

    private final UssdDialerPlugin plugin = PluginHost.load();
    private Process api;
    private ServiceController<UssdBackgroundExecutorService> executor;

    @After
    public void stop() {
        if (executor != null) executor.destroy();
        if (api != null) api.destroy();
    }

    // Starts the stand-in API (token "secret"), then the executor as the plug-in starts it.
    private BufferedReader startExecutor(final String token) throws Exception {
        final int port;
        // Port 0 gets a free port from the system; the socket is closed at once so the server
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The JDK's java runs the .java file directly as a source program. The paths are relative,
        // so the test must run where stubs/ and examples/ resolve.
        api = new ProcessBuilder(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "stubs/RechargeApi.java", String.valueOf(port), "secret", "examples/jobs.txt"
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final BufferedReader output = new BufferedReader(new InputStreamReader(api.getInputStream(), StandardCharsets.UTF_8));
        // Waits for the server's first line, printed once it listens, so the service's first
        // request finds it ready; this line is not a report.
        output.readLine();

        PluginHost.grantPhonePermissions();
        // The server always expects "secret", so any other token makes every request fail with
        // 401.
        invoke(plugin, "configureExecutor", "{\"enabled\":true,\"token\":\"" + token + "\",\"apiUrl\":\"http://127.0.0.1:" + port + "\"}");
        // The plug-in's start request was only recorded; here the service is built and started by
        // hand from that intent.
        executor = Robolectric.buildService(
            UssdBackgroundExecutorService.class,
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
        ).create().startCommand(0, 1);
        return output;
    }

    private String awaitStatus(final String expected) throws Exception {
        String text = null;
        // At most 300 rounds of 0.1 s real time and 1 s of Android time: about 30 s real, enough
        // for many 3 s poll intervals.
        for (int i = 0; i < 300; i++) {
            text = invoke(plugin, "getExecutorStatus", "{}").getString("text");
            if (text.contains(expected)) return text;
            // Moves Android's clock, on which the executor's next poll is due.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        fail("no executor status with " + expected + ": " + text);
        return null;
    }

    @Test
    public void runsEachJobAndReportsItsResult() throws Exception {
        final BufferedReader output = startExecutor("secret");

        // Job 4, "12ab", fails validation without dialling, so its status carries
        // INVALID_USSD_TEXT. The trailing space keeps "الطلب 4 " from matching job 40. By then all
        // four reports are on the server's output, in order.
        assertTrue(awaitStatus("الطلب 4 ").contains(UssdDialerPlugin.INVALID_USSD_TEXT));
        // Matching the whole line depends on JSONObject keeping insertion order and on putOpt
        // leaving out the null failureCode.
        assertEquals("{\"id\":1,\"code\":\"*100#\",\"success\":true,\"text\":\"رصيدك الحالي 1500 ل.س\"}", output.readLine());
        // Job 2's report is read past without a check.
        output.readLine();
        // The failing job's raw failure code is the last key, after its mapped text.
        assertTrue(output.readLine().endsWith(",\"failureCode\":-1}"));
        assertTrue(output.readLine().startsWith("{\"id\":4,\"code\":\"12ab\",\"success\":false,"));
        assertTrue(invoke(plugin, "getExecutorStatus", "{}").getLong("capturedAt") > 0);
    }

    @Test
    public void wrongTokenLeavesAnErrorStatusAndRunsNothing() throws Exception {
        final BufferedReader output = startExecutor("wrong");

        // Every /next gets 401, so the status ends with "HTTP 401" and no job is handed out.
        awaitStatus("HTTP 401");
        // No report line is waiting on the server's output.
        assertFalse(output.ready());
    }
}
