/*
 * Holds the push connection settings; isConfigured requires the base URL's API path and a bare
 * socket address.
 */
package com.taldetix

data class SandbodPushConfig(
    val baseUrl: String,
    val socketAddress: String,
    val socketProtocol: String,
    val appName: String,
    val fcmEnabled: Boolean
) {
    val isConfigured: Boolean
        get() = baseUrl.endsWith("/push/api/v1/app/") &&
            socketAddress.isNotBlank() &&
            !socketAddress.contains("://") &&
            !socketAddress.endsWith("/server") &&
            appName.isNotBlank()
}
