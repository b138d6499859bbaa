// Stand-in for Capacitor's Android runtime: a call's data, and the result it resolved with.
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private JSObject result;

    public PluginCall(final JSObject data) {
        this.data = data;
    }

    public String getString(final String name, final String defaultValue) {
        final Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(final String name, final Boolean defaultValue) {
        final Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(final String name) {
        final Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : null;
    }

    // Here every call can be resolved later: nothing to keep.
    public void setKeepAlive(final Boolean keepAlive) {}

    /**
     * Only keeps the result for getResult, whereas Capacitor's resolve sends it back to the
     * calling web page.
     */
    public void resolve(final JSObject result) {
        this.result = result;
    }

    public JSObject getResult() {
        return result;
    }
}
