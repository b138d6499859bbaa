/*
 * Exposes USSD operations to the web layer through Capacitor. dial validates a code, then either
 * opens the system dialer with it or sends it silently through TelephonyManager; the silent path
 * needs the executor package, Android 8 or later and a granted phone permission. Each outcome
 * resolves the call with a JSObject carrying success and text, and most outcomes also store the
 * text and a timestamp in a private preferences file that getLastResponse reads and
 * clearLastResponse empties. configureExecutor keeps the executor settings in a separate
 * preferences file and starts or stops UssdBackgroundExecutorService, and getExecutorStatus reads
 * that file back. Permission requests return through the named callbacks, which check again before
 * continuing.
 */
package online.ralneren.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.List;

/**
 * Capacitor bridge for direct Android USSD execution.
 *
 * Important distribution rules:
 * - Any package other than online.ralneren.executor is a customer build: manual dialer only, no silent USSD or executor service.
 * - online.ralneren.executor is the operator build: silent USSD, manual dialer and background executor.
 */
@CapacitorPlugin(
    name = "UssdDialer",
    permissions = {
        @Permission(
            alias = "phone",
            strings = {
                Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_PHONE_STATE
            }
        ),
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        )
    }
)
public class UssdDialerPlugin extends Plugin {

    // Preferences file holding only the last USSD text and its time in milliseconds;
    // clearLastResponse wipes the whole file.
    private static final String PREF_NAME = "ralneren_ussd_result_store";
    private static final String KEY_TEXT = "last_text";
    private static final String KEY_TIME = "last_time";
    static final String INVALID_USSD_TEXT =
        "كود USSD غير صالح. تأكد أن الكود يبدأ بـ * وينتهي بـ # ويحتوي أرقام فقط.";

    // Checks run in a fixed order. Validation comes first, so a bad code never reaches the dialer.
    // direct=false then goes straight to the dialer, skipping the build, Android version and
    // permission checks. direct defaults to true, so a call that carries only code tries silent
    // execution.
    @PluginMethod
    public void dial(final PluginCall call) {
        final String code = call.getString("code", "").trim();
        final boolean direct = Boolean.TRUE.equals(call.getBoolean("direct", true));

        if (!isValidUssd(code)) {
            resolveFailure(
                call,
                code,
                INVALID_USSD_TEXT,
                null,
                "validation"
            );
            return;
        }

        if (!direct) {
            openDialerOnly(call, code);
            return;
        }

        if (!isExecutorBuild()) {
            resolveFailure(
                call,
                code,
                "هذه نسخة الزبائن ولا تدعم تنفيذ USSD الصامت.",
                null,
                "customer_build"
            );
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            resolveFailure(
                call,
                code,
                "هذا الجهاز لا يدعم تنفيذ USSD الصامت. يلزم Android 8 أو أحدث.",
                null,
                "unsupported_android"
            );
            return;
        }

        // Without the permission, the call is handed to the permission request and finished later
        // in phonePermCallback, which reads code from the call again.
        if (getPermissionState("phone") != PermissionState.GRANTED) {
            requestPermissionForAlias("phone", call, "phonePermCallback");
            return;
        }

        startSilentUssd(call, code);
    }

    // Runs after the user answers the phone permission prompt. A denial resolves with reason
    // permission_denied instead of rejecting, so the web side still gets a result object.
    @PermissionCallback
    private void phonePermCallback(final PluginCall call) {
        if (getPermissionState("phone") != PermissionState.GRANTED) {
            resolveFailure(
                call,
                call.getString("code", "").trim(),
                "لم يتم منح صلاحية الهاتف، لذلك لا يمكن تنفيذ USSD من الخلفية.",
                null,
                "permission_denied"
            );
            return;
        }

        startSilentUssd(call, call.getString("code", "").trim());
    }

    // simSlot is optional; null or negative uses the default TelephonyManager chosen in
    // getTelephonyManagerForSlot.
    private void startSilentUssd(final PluginCall call, final String code) {
        final Integer simSlot = call.getInt("simSlot");
        final TelephonyManager telephonyManager = getTelephonyManagerForSlot(getContext(), simSlot);

        if (telephonyManager == null) {
            resolveFailure(
                call,
                code,
                "تعذر الوصول لخدمة الهاتف على هذا الجهاز.",
                null,
                "no_telephony"
            );
            return;
        }

        try {
            // Keeps the Capacitor call alive after this method returns, because the network reply
            // arrives later in a callback. Each exit path turns it off again before resolving.
            call.setKeepAlive(true);

            // Both USSD callbacks are delivered on the main thread's looper.
            final Handler handler = new Handler(Looper.getMainLooper());

            telephonyManager.sendUssdRequest(
                code,
                new TelephonyManager.UssdResponseCallback() {
                    @Override
                    public void onReceiveUssdResponse(
                        TelephonyManager manager,
                        String request,
                        CharSequence response
                    ) {
                        // A null or blank reply still counts as success, but it is replaced by a
                        // fixed message, so the stored and returned text is not empty.
                        final String text = response == null ? "" : response.toString().trim();
                        final String safeText = text.isEmpty()
                            ? "تم تنفيذ USSD، لكن الشبكة لم تُرجع نصًا واضحًا."
                            : text;

                        saveLastResponse(safeText);

                        final JSObject result = new JSObject();
                        result.put("success", true);
                        result.put("mode", "silent");
                        result.put("code", code);
                        result.put("text", safeText);
                        result.put("capturedAt", System.currentTimeMillis());
                        result.put("simSlot", simSlot);

                        call.setKeepAlive(false);
                        call.resolve(result);
                    }

                    @Override
                    public void onReceiveUssdResponseFailed(
                        TelephonyManager manager,
                        String request,
                        int failureCode
                    ) {
                        // failureCode is also returned raw, so the caller can tell codes apart
                        // even when the text is the generic message.
                        final String failureText = mapUssdFailure(failureCode);

                        saveLastResponse(failureText);

                        final JSObject result = new JSObject();
                        result.put("success", false);
                        result.put("mode", "silent");
                        result.put("code", code);
                        result.put("text", failureText);
                        result.put("failureCode", failureCode);
                        result.put("capturedAt", System.currentTimeMillis());
                        result.put("simSlot", simSlot);

                        call.setKeepAlive(false);
                        call.resolve(result);
                    }
                },
                handler
            );
        } catch (final SecurityException error) {
            // Reached when the platform refuses the request despite the earlier permission check;
            // it is reported with reason security_exception.
            call.setKeepAlive(false);
            resolveFailure(
                call,
                code,
                "صلاحية الهاتف غير كافية لتنفيذ USSD من الخلفية.",
                null,
                "security_exception"
            );
        } catch (final Exception error) {
            call.setKeepAlive(false);
            resolveFailure(
                call,
                code,
                "تعذر بدء طلب USSD من الخلفية: " + safeMessage(error),
                null,
                "start_exception"
            );
        }
    }

    // Only fills the dial pad, and the user must press call. A success here is not saved as the
    // last response, unlike failures.
    private void openDialerOnly(final PluginCall call, final String code) {
        final Integer simSlot = call.getInt("simSlot");

        try {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // '#' must be percent-encoded in a URI or it starts a fragment. For example, *100#
            // becomes tel:*100%23.
            intent.setData(Uri.parse("tel:" + encodeUssdForTelUri(code)));
            // FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            putSimExtras(intent, simSlot);

            getContext().startActivity(intent);

            final JSObject result = new JSObject();
            result.put("success", true);
            result.put("mode", "dial");
            result.put("code", code);
            result.put("text", "تم فتح الكود في شاشة الاتصال بدون تنفيذ تلقائي.");
            result.put("simSlot", simSlot);
            call.resolve(result);
        } catch (final Exception error) {
            resolveFailure(
                call,
                code,
                "تعذر فتح شاشة الاتصال: " + safeMessage(error),
                null,
                "dialer_exception"
            );
        }
    }

    // The package name alone separates the operator build from customer builds. Any other name
    // disables silent USSD and the executor methods.
    private boolean isExecutorBuild() {
        return "online.ralneren.executor".equals(getContext().getPackageName());
    }

    // Shared reply for executor configuration in customer builds. It resolves with success false
    // rather than rejecting, and it stores nothing.
    private void resolveExecutorOnly(final PluginCall call) {
        final JSObject result = new JSObject();
        result.put("success", false);
        result.put("enabled", false);
        result.put("text", "هذه نسخة الزبائن ولا تحتوي على صلاحيات منفذ USSD.");
        call.resolve(result);
    }

    // Settings are written before permission is checked, so disabling persists and stops the
    // service even without phone permission. A null token or URL is stored as an empty string.
    @PluginMethod
    public void configureExecutor(final PluginCall call) {
        if (!isExecutorBuild()) {
            resolveExecutorOnly(call);
            return;
        }

        final boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        final String token = call.getString("token", "");
        final String apiUrl = call.getString("apiUrl", "");

        getContext()
            .getSharedPreferences("ralneren_executor_config", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", enabled)
            .putString("token", token == null ? "" : token)
            .putString("api_url", apiUrl == null ? "" : apiUrl)
            .apply();

        if (!enabled) {
            try {
                // Any exception from stopping the service is swallowed, so disabling still reports
                // success.
                getContext().stopService(new Intent(getContext(), UssdBackgroundExecutorService.class));
            } catch (Exception ignored) {}

            final JSObject result = new JSObject();
            result.put("success", true);
            result.put("enabled", false);
            result.put("text", "تم إيقاف منفذ الخلفية.");
            call.resolve(result);
            return;
        }

        if (getPermissionState("phone") != PermissionState.GRANTED) {
            // Notification permission is requested together with phone, but only phone is checked
            // afterwards, so a notification denial does not block the start.
            requestPermissionForAliases(new String[] { "phone", "notifications" }, call, "executorPermCallback");
            return;
        }

        startExecutorService(call);
    }

    @PermissionCallback
    private void executorPermCallback(final PluginCall call) {
        if (getPermissionState("phone") != PermissionState.GRANTED) {
            final JSObject result = new JSObject();
            result.put("success", false);
            result.put("enabled", false);
            result.put("text", "لم يتم منح صلاحيات الهاتف اللازمة لتشغيل منفذ الخلفية.");
            call.resolve(result);
            return;
        }

        startExecutorService(call);
    }

    // From Android 8 on, startForegroundService is used, as the platform restricts plain service
    // starts from the background. A service started this way has to call startForeground promptly.
    private void startExecutorService(final PluginCall call) {
        try {
            final Intent intent = new Intent(getContext(), UssdBackgroundExecutorService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }

            final JSObject result = new JSObject();
            result.put("success", true);
            result.put("enabled", true);
            result.put("text", "تم تشغيل منفذ الشحن في الخلفية.");
            call.resolve(result);
        } catch (final Exception error) {
            final JSObject result = new JSObject();
            result.put("success", false);
            result.put("enabled", false);
            result.put("text", "تعذر تشغيل منفذ الخلفية: " + safeMessage(error));
            call.resolve(result);
        }
    }

    // Reads the executor preferences file. Missing keys yield enabled false, a default message and
    // capturedAt 0.
    @PluginMethod
    public void getExecutorStatus(final PluginCall call) {
        final SharedPreferences prefs = getContext().getSharedPreferences("ralneren_executor_config", Context.MODE_PRIVATE);
        final JSObject data = new JSObject();
        data.put("success", true);
        data.put("enabled", prefs.getBoolean("enabled", false));
        data.put("text", prefs.getString("last_status", "لم يتم تشغيل المنفذ بعد."));
        data.put("capturedAt", prefs.getLong("last_time", 0L));
        call.resolve(data);
    }

    @PluginMethod
    public void getLastResponse(final PluginCall call) {
        final SharedPreferences prefs = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        final String text = prefs.getString(KEY_TEXT, "");
        final long capturedAt = prefs.getLong(KEY_TIME, 0L);

        final JSObject data = new JSObject();
        data.put("success", true);
        data.put("text", text);
        data.put("capturedAt", capturedAt);
        // ageSeconds is whole seconds since capture: a time stored 12,500 ms ago gives 12. A clock
        // set back gives 0 through Math.max, and a time of 0 (nothing stored) gives null.
        data.put("ageSeconds", capturedAt > 0 ? Math.max(0, (System.currentTimeMillis() - capturedAt) / 1000) : null);
        call.resolve(data);
    }

    @PluginMethod
    public void clearLastResponse(final PluginCall call) {
        getContext()
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply();

        final JSObject data = new JSObject();
        data.put("success", true);
        call.resolve(data);
    }

    // Maps a SIM slot index to its active subscription: simSlot 1 returns a manager bound to the
    // subscription whose slot index is 1. If there is no match, no subscription list, or any
    // exception (such as a missing phone-state permission), it returns the default manager. It
    // returns null only when the telephony service is absent.
    static TelephonyManager getTelephonyManagerForSlot(final Context context, final Integer simSlot) {
        final TelephonyManager base = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (base == null) return null;
        if (simSlot == null || simSlot < 0) return base;

        try {
            final SubscriptionManager subscriptionManager = (SubscriptionManager) context
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            if (subscriptionManager == null) return base;

            final List<SubscriptionInfo> subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
            if (subscriptions == null) return base;

            for (SubscriptionInfo subscription : subscriptions) {
                if (subscription != null && subscription.getSimSlotIndex() == simSlot) {
                    return base.createForSubscriptionId(subscription.getSubscriptionId());
                }
            }
        } catch (Exception ignored) {
            return base;
        }

        return base;
    }

    // Puts the slot under six different extra names; which one the dialer app honours, if any, is
    // up to that app. A null or negative slot adds nothing.
    private static void putSimExtras(Intent intent, Integer simSlot) {
        if (simSlot == null || simSlot < 0) return;

        intent.putExtra("com.android.phone.extra.slot", simSlot);
        intent.putExtra("slot", simSlot);
        intent.putExtra("simSlot", simSlot);
        intent.putExtra("sim_slot", simSlot);
        intent.putExtra("phone", simSlot);
        intent.putExtra("subscription", simSlot);
    }

    // Every failure is saved as the last response and resolved, never rejected. mode comes from
    // the call's direct flag rather than from the path taken, so it reads silent whenever direct
    // is missing or true. failureCode is added only when non-null, and every caller in this class
    // passes null.
    private void resolveFailure(
        final PluginCall call,
        final String code,
        final String text,
        final Integer failureCode,
        final String reason
    ) {
        saveLastResponse(text);

        final JSObject result = new JSObject();
        result.put("success", false);
        result.put("mode", Boolean.TRUE.equals(call.getBoolean("direct", true)) ? "silent" : "dial");
        result.put("code", code);
        result.put("text", text);
        result.put("reason", reason);
        result.put("capturedAt", System.currentTimeMillis());

        if (failureCode != null) {
            result.put("failureCode", failureCode);
        }

        call.resolve(result);
    }

    // Overwrites the single stored text and stamps the current time. apply writes to disk
    // asynchronously.
    private void saveLastResponse(final String text) {
        getContext()
            .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TEXT, text == null ? "" : text)
            .putLong(KEY_TIME, System.currentTimeMillis())
            .apply();
    }

    // The two named constants belong to the API 26 USSD callback, so they are compared only there.
    // Any other code, and every code on older devices, gets a generic message with the number
    // appended.
    static String mapUssdFailure(final int failureCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (failureCode == TelephonyManager.USSD_RETURN_FAILURE) {
                return "فشل تنفيذ USSD. الرد من الشبكة: Connection problem or invalid MMI code. تحقق من صيغة الكود، رمز التحويل، الرصيد، الشبكة، أو الشريحة المختارة.";
            }

            if (failureCode == TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL) {
                return "خدمة USSD غير متاحة حاليًا من الشبكة. جرّب لاحقًا أو بدّل الشريحة.";
            }
        }

        return "فشل تنفيذ USSD. رمز الخطأ: " + failureCode;
    }

    // Accepts 3 to 100 characters made only of *, # and digits, starting with * and ending with #.
    // For example, *100# passes, *100*5 fails on the ending, and *# is too short. The input is
    // trimmed first, so surrounding spaces are tolerated.
    static boolean isValidUssd(final String value) {
        if (value == null) return false;

        final String code = value.trim();

        return code.length() >= 3
            && code.length() <= 100
            && code.startsWith("*")
            && code.endsWith("#")
            && code.matches("^[*#0-9]+$");
    }

    private static String encodeUssdForTelUri(final String code) {
        return code.replace("#", Uri.encode("#"));
    }

    // Falls back to the exception's simple class name when its message is null or blank.
    static String safeMessage(final Exception error) {
        final String value = error == null ? "" : error.getMessage();
        return value == null || value.trim().isEmpty() ? error.getClass().getSimpleName() : value;
    }
}
