/*
 * Runs a foreground service that fetches USSD jobs over HTTP, dials each one silently and posts
 * back its outcome, all on one worker thread. onStartCommand starts the HandlerThread once and
 * posts the first poll. Each poll re-reads the shared preferences, fetches /next, and either hands
 * the job to runJob or schedules itself again after POLL_INTERVAL_MS. runJob always ends in
 * finishJob, either directly or from the USSD callback, and finishJob reports to /result, records
 * a status and schedules the next poll, so a new fetch starts only after the last job is reported.
 * Turning enabled off or clearing api_url stops the service at the next poll.
 */
package online.ralneren.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Background recharge executor of the operator build. While enabled, it asks the API at api_url
 * for the next USSD job, runs it silently with the plug-in's own rules, reports the result and
 * records last_status and last_time for getExecutorStatus.
 */
public class UssdBackgroundExecutorService extends Service {

    /**
     * The service only reads enabled, api_url and token from this file and only writes last_status
     * and last_time to it.
     */
    private static final String PREF_NAME = "ralneren_executor_config";
    private static final String CHANNEL_ID = "ralneren_executor";
    /**
     * The wait between an empty or failed fetch, or a reported result, and the next fetch: 3 s, so
     * an idle service asks about 20 times a minute.
     */
    private static final long POLL_INTERVAL_MS = 3000L;

    // One worker thread makes the requests and gets the USSD replies: one job at a time.
    private HandlerThread worker;
    /**
     * Bound to the worker's looper: polls, USSD callbacks and reports all run through it, so they
     * never overlap.
     */
    private Handler handler;
    /**
     * Re-read at the start of every poll, so changed settings apply from the next round without a
     * restart; request builds every URL and header from these two fields.
     */
    private String apiUrl;
    private String token;

    /**
     * A repeated start only refreshes the foreground notification: the worker check keeps one
     * thread and one chain of polls. After Android kills and recreates the service under
     * START_STICKY, the new instance has a null worker and starts a fresh chain.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService, so startForeground must come at once.
        startForeground(1, buildNotification());

        if (worker == null) {
            worker = new HandlerThread("ralneren-executor");
            worker.start();
            handler = new Handler(worker.getLooper());
            handler.post(this::poll);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // quitSafely lets messages already due finish but drops delayed ones, so a scheduled poll
        // does not run after destroy.
        if (worker != null) worker.quitSafely();
        worker = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Builds the ongoing low-importance notification that a foreground service needs. Creating a
     * channel whose id already exists leaves that channel as it is, so repeating this on every
     * start is allowed.
     */
    private Notification buildNotification() {
        final Notification.Builder builder;
        // Notification channels exist only from Android 8 (API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "منفذ الشحن", NotificationManager.IMPORTANCE_LOW)
            );
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle("منفذ الشحن يعمل في الخلفية")
            .setOngoing(true)
            .build();
    }

    /**
     * One round of the loop, always run on the worker thread. The checks come before any request,
     * so disabling takes effect within one interval. A disabled service stops without writing a
     * status, while an empty api_url first records why. Neither branch schedules another poll, so
     * the chain ends there, and stopSelf then leads to onDestroy.
     */
    private void poll() {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        apiUrl = prefs.getString("api_url", "");
        token = prefs.getString("token", "");

        if (!prefs.getBoolean("enabled", false)) {
            stopSelf();
            return;
        }
        if (apiUrl.isEmpty()) {
            saveStatus("لم يتم تحديد عنوان خادم الشحن.");
            stopSelf();
            return;
        }

        // Every failure ends in the catch and is recorded, then the loop waits and tries again.
        // This covers a refused connection, a timeout, a status other than 200 or 204, and a body
        // that is not a JSON object (an empty 200 body gives "", which JSONObject rejects). For
        // example, a wrong token records a status ending in "HTTP 401" every 3 s.
        try {
            final String job = request("/next", null);
            // null is 204: no job waiting.
            if (job != null) {
                runJob(new JSONObject(job));
                // This return skips the delayed poll below: finishJob schedules it once the result
                // is reported, which keeps jobs to one at a time.
                return;
            }
        } catch (final Exception error) {
            saveStatus("تعذر جلب طلب من خادم الشحن: " + UssdDialerPlugin.safeMessage(error));
        }
        handler.postDelayed(this::poll, POLL_INTERVAL_MS);
    }

    // An invalid code is reported failed without dialling.
    private void runJob(final JSONObject job) {
        // The id goes back unchanged, whatever its JSON type. A job without an id gives null, and
        // put("id", null) leaves the key out of the report.
        final Object id = job.opt("id");
        // A missing code becomes "". Trimming lets " *100# " through as *100#.
        final String code = job.optString("code").trim();
        // Presence decides, not value. A missing simSlot stays null, while a present value that is
        // not a number gives optInt's 0, and "1" as a string gives 1.
        final Integer simSlot = job.has("simSlot") ? job.optInt("simSlot") : null;

        if (!UssdDialerPlugin.isValidUssd(code)) {
            finishJob(id, code, false, UssdDialerPlugin.INVALID_USSD_TEXT, null);
            return;
        }

        try {
            // As in dial(): sendUssdRequest and its callback exist only from Android 8 (API 26).
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) throw new IllegalStateException("هذا الجهاز لا يدعم تنفيذ USSD الصامت. يلزم Android 8 أو أحدث.");
            // Both throws here are caught below and reported like a failed dial, so the loop goes
            // on.
            final TelephonyManager manager = UssdDialerPlugin.getTelephonyManagerForSlot(this, simSlot);
            if (manager == null) throw new IllegalStateException("تعذر الوصول لخدمة الهاتف على هذا الجهاز.");

            // The reply arrives on the worker thread, which polls again only after reporting it.
            manager.sendUssdRequest(
                code,
                new TelephonyManager.UssdResponseCallback() {
                    @Override
                    public void onReceiveUssdResponse(TelephonyManager manager, String request, CharSequence response) {
                        // A null reply still counts as success, with empty text. The text is
                        // trimmed before it is reported and recorded.
                        finishJob(id, code, true, response == null ? "" : response.toString().trim(), null);
                    }

                    @Override
                    public void onReceiveUssdResponseFailed(TelephonyManager manager, String request, int failureCode) {
                        // The raw code is reported next to its mapped text; for example,
                        // USSD_RETURN_FAILURE is sent as "failureCode":-1.
                        finishJob(id, code, false, UssdDialerPlugin.mapUssdFailure(failureCode), failureCode);
                    }
                },
                handler
            );
        } catch (final Exception error) {
            // If sendUssdRequest or anything before it threw, no callback will come, so the job
            // must be reported here or the loop would stop.
            finishJob(id, code, false, "تعذر بدء طلب USSD: " + UssdDialerPlugin.safeMessage(error), null);
        }
    }

    /**
     * The last step of every job, on the worker thread. A status is recorded and the next poll is
     * scheduled whether or not /result accepted the report, so a failing report does not stop the
     * loop, and the job is not sent again from here. putOpt drops a null failureCode, giving for
     * example {"id":1,"code":"*100#","success":true,"text":"…"}.
     */
    private void finishJob(final Object id, final String code, final boolean success, final String text, final Integer failureCode) {
        try {
            final JSONObject report = new JSONObject()
                .put("id", id)
                .put("code", code)
                .put("success", success)
                .put("text", text)
                .putOpt("failureCode", failureCode);
            // The body of the /result reply is ignored; only a status other than 200 or 204 counts
            // as a failed report.
            request("/result", report.toString());
            saveStatus((success ? "تم تنفيذ الطلب " : "فشل الطلب ") + id + " (" + code + "): " + text);
        } catch (final Exception error) {
            saveStatus("تعذر إرسال نتيجة الطلب " + id + ": " + UssdDialerPlugin.safeMessage(error));
        }
        handler.postDelayed(this::poll, POLL_INTERVAL_MS);
    }

    // GET without a body, POST with one. Returns the body, null for 204; other than 200 throws.
    private String request(final String path, final String body) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(apiUrl + path).openConnection();
        try {
            // At most 10 s to connect and 15 s of waiting on a read; past that the exception ends
            // the round like any other failure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            // setDoOutput(true) makes HttpURLConnection send POST; without a body the request
            // stays GET.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            // getResponseCode sends the request and waits for the status without throwing on 4xx
            // or 5xx, so the check below turns, for example, 401 into IOException("HTTP 401").
            final int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NO_CONTENT) return null;
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            // With \A as the delimiter, next() returns the whole body as one token; an empty body
            // has no token, so "" is returned.
            try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return scanner.hasNext() ? scanner.next() : "";
            }
        } finally {
            // Runs on every path, including the early return for 204 and the throw for other
            // statuses.
            connection.disconnect();
        }
    }

    /**
     * apply writes to disk later but updates the in-memory preferences at once, so
     * getExecutorStatus in the same process sees the new text right away. last_time holds
     * wall-clock milliseconds.
     */
    private void saveStatus(final String status) {
        getSharedPreferences(PREF_NAME, MODE_PRIVATE)
            .edit()
            .putString("last_status", status)
            .putLong("last_time", System.currentTimeMillis())
            .apply();
    }
}
