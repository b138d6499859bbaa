// Stand-in for Capacitor's Android runtime: a JSON object whose put overloads throw no checked
// exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    public JSObject() {}

    public JSObject(final String json) throws JSONException {
        super(json);
    }

    @Override
    public JSObject put(final String key, final boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(final String key, final int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(final String key, final long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(final String key, final Object value) {
        try {
            super.put(key, value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return this;
    }
}
