// Stand-in for Capacitor's Android runtime: the state of a permission alias.
package com.getcapacitor;

/**
 * Only GRANTED and PROMPT exist here; Capacitor's enum also has DENIED and PROMPT_WITH_RATIONALE.
 */
public enum PermissionState {
    GRANTED,
    PROMPT
}
