// Stand-in for Capacitor's Android runtime (not served whole by a registry here): only what
// UssdDialerPlugin and its start use.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Capacitor's requestCodes element is left out.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
    String name();

    Permission[] permissions() default {};
}
