// Stand-in for Capacitor's Android runtime: the plug-in base class. With no prompt, a permission
// request resumes in its callback at once, which sees what the user (host or test) granted.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;

public class Plugin {

    private Context context;

    public void setContext(final Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    // GRANTED when the app holds every permission that the alias lists, else PROMPT.
    public PermissionState getPermissionState(final String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (!permission.alias().equals(alias)) continue;
            for (String name : permission.strings()) {
                if (context.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                    return PermissionState.PROMPT;
                }
            }
        }
        return PermissionState.GRANTED;
    }

    /**
     * Only the first alias is used, while Capacitor requests every alias listed.
     */
    public void requestPermissionForAliases(final String[] aliases, final PluginCall call, final String callbackName) {
        requestPermissionForAlias(aliases[0], call, callbackName);
    }

    /**
     * Calls the callback at once with no dialog, whereas Capacitor first shows the system
     * permission request and resumes after the user answers.
     */
    public void requestPermissionForAlias(final String alias, final PluginCall call, final String callbackName) {
        try {
            final Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
}
