/*
 * Base for connectors tied to an Android Context: subclasses implement connect, which takes a
 * Config and returns a success flag, and disconnect.
 */
package com.pelnerix.push.connectors;

import android.content.Context;

import com.pelnerix.push.Config;

import org.json.JSONException;

public abstract class ConnectorContract {
    protected Context context;

    public ConnectorContract(Context context) {
        this.context = context;
    }

    public abstract boolean connect(Config config) throws IllegalAccessException, JSONException;
    public abstract void disconnect();
}
