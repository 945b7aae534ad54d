/*
 * Selects which connector class ConnectorFactory builds, one class per constant.
 */
package com.pelnerix.push.connectors;

public enum ConnectorModeEnum {
    FOREGROUND,
    WEAK
}
