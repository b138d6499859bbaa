// Stand-in for the phone network that answers USSD requests (a device, so a plain stand-in):
// Robolectric's TelephonyManager has no sendUssdRequest. Listed under shadows= in
// robolectric.properties, it answers on the given Handler with the reply that its table holds for
// the request, and with USSD_RETURN_FAILURE for any code that the table does not know.
package online.ralneren.stubs;

import android.os.Handler;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Map;

@Implements(TelephonyManager.class)
public class ShadowUssdTelephonyManager extends ShadowTelephonyManager {

    private static final Map<String, String> REPLIES = Map.of(
        "*100#", "رصيدك الحالي 1500 ل.س",
        "*150*1#", "تم شحن رصيدك بنجاح"
    );

    /**
     * There is no CALL_PHONE check here, unlike TelephonyManager, whose sendUssdRequest throws
     * SecurityException without that permission.
     */
    @Implementation
    protected void sendUssdRequest(
        final String request,
        final TelephonyManager.UssdResponseCallback callback,
        final Handler handler
    ) {
        final String reply = REPLIES.get(request);
        // The reply is posted at once with no network delay; a real request waits on the
        // operator's network.
        handler.post(() -> {
            if (reply != null) {
                callback.onReceiveUssdResponse(realTelephonyManager, request, reply);
            } else {
                callback.onReceiveUssdResponseFailed(realTelephonyManager, request, TelephonyManager.USSD_RETURN_FAILURE);
            }
        });
    }
}
