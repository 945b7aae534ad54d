/*
 * Maps a ConnectorModeEnum value to a connector: WEAK builds WeakConnector and FOREGROUND builds
 * ForegroundConnector. A null context or a null mode throws IllegalArgumentException.
 */
package com.pelnerix.push.connectors;

import android.content.Context;

public class ConnectorFactory {
    public static ConnectorContract create(Context context, ConnectorModeEnum mode) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null when creating connector");
        }
        if (mode == ConnectorModeEnum.WEAK) {
            return new WeakConnector(context);
        } else if (mode == ConnectorModeEnum.FOREGROUND) {
            return new ForegroundConnector(context);
        }else {
            throw new IllegalArgumentException();
        }
    }
}
