// Stand-in for Capacitor's Android runtime: marks a method that the web page can call.
package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Capacitor's returnType element is left out.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
