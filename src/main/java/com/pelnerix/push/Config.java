/*
 * Holds the push SDK's settings, filled by the app through setters that each return this so calls
 * can chain. Every field is a plain value. This lets PushApi.register save the whole object as
 * JSON through PersistUtil.saveServiceParams, and lets PushApi.socketIntent pass it to
 * SocketService as the "config" extra, where JsonUtil.fromJson rebuilds it field by field. Unset
 * fields keep their initializers: WSS, FOREGROUND mode, a five-minute weak poll interval, bursts
 * enabled and a twenty-second burst minimum. The two burst lengths stay null until the resolve
 * methods turn them into defaults.
 */
package com.pelnerix.push;

import com.pelnerix.push.connectors.ConnectorModeEnum;

/**
 * Settings of the push SDK, set by the app through the fluent setters. It is saved as the service
 * params and handed to the socket service as JSON (JsonUtil), so its fields are plain values.
 */
public class Config {
    /** The socket's scheme: WSS opens wss://, WS opens ws://. */
    public enum SocketProtocolEnum {
        WS,
        WSS
    }

    /**
     * These fallbacks are used only by resolveWeakBurstSeconds and
     * resolveWeakBurstCooldownSeconds, when the matching boxed field is null.
     */
    private static final int DEFAULT_WEAK_BURST_SECONDS = 60;
    private static final int DEFAULT_WEAK_BURST_COOLDOWN_SECONDS = 300;

    private String baseUrl;
    /**
     * SocketService lowercases the enum name to get the URL scheme, so the default WSS yields wss.
     */
    private SocketProtocolEnum socketProtocol = SocketProtocolEnum.WSS;
    private String socketAddress;
    private String mobileNo;
    private String appName;
    private String fullName;
    private String notifTitle;
    private String foregroundNotifText;
    /**
     * A drawable resource id; the foreground notification and each message notification both use
     * it as their small icon.
     */
    private int notifSmallIcon;
    /** Kept as a class name, read back through Class.forName. */
    private String mainAppActivity;
    private boolean enableFcm;
    /**
     * Passed to ConnectorFactory.create in PushApi.init to pick the connector.
     */
    private ConnectorModeEnum connectionMode = ConnectorModeEnum.FOREGROUND;
    private boolean autoStartService;
    private boolean autoSeenOnNotificationClick;
    /**
     * SocketService reconnects after a closed or failed socket only when this is true.
     */
    private boolean retryToConnect;
    private boolean encryptionEnabled;
    private boolean encryptionRequired;
    private String encryptionKeyBase64;
    private boolean debugMode;
    private int weakPollIntervalMinutes = 5;
    private boolean weakBurstEnabled = true;
    /** Unset (null) values resolve to the defaults above. */
    private Integer weakBurstSeconds;
    private Integer weakBurstCooldownSeconds;
    private int weakBurstMinSeconds = 20;

    public Config setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public Config setSocketProtocol(SocketProtocolEnum socketProtocol) {
        this.socketProtocol = socketProtocol;
        return this;
    }

    public Config setSocketAddress(String socketAddress) {
        this.socketAddress = socketAddress;
        return this;
    }

    public Config setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
        return this;
    }

    public Config setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public Config setFullName(String fullName) {
        this.fullName = fullName;
        return this;
    }

    public Config setNotifTitle(String notifTitle) {
        this.notifTitle = notifTitle;
        return this;
    }

    public Config setForegroundNotifText(String foregroundNotifText) {
        this.foregroundNotifText = foregroundNotifText;
        return this;
    }

    public Config setNotifSmallIcon(int notifSmallIcon) {
        this.notifSmallIcon = notifSmallIcon;
        return this;
    }

    /**
     * A null class stores null; otherwise only the name is kept, as a plain string that the JSON
     * round trip carries.
     */
    public Config setMainAppActivity(Class<?> mainAppActivity) {
        this.mainAppActivity = mainAppActivity == null ? null : mainAppActivity.getName();
        return this;
    }

    public Config setEnableFcm(boolean enableFcm) {
        this.enableFcm = enableFcm;
        return this;
    }

    public Config setConnectionMode(ConnectorModeEnum connectionMode) {
        this.connectionMode = connectionMode;
        return this;
    }

    public Config setAutoStartService(boolean autoStartService) {
        this.autoStartService = autoStartService;
        return this;
    }

    public Config setAutoSeenOnNotificationClick(boolean autoSeenOnNotificationClick) {
        this.autoSeenOnNotificationClick = autoSeenOnNotificationClick;
        return this;
    }

    public Config setRetryToConnect(boolean retryToConnect) {
        this.retryToConnect = retryToConnect;
        return this;
    }

    public Config setEncryptionEnabled(boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public SocketProtocolEnum getSocketProtocol() {
        return socketProtocol;
    }

    public String getSocketAddress() {
        return socketAddress;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public String getAppName() {
        return appName;
    }

    public String getFullName() {
        return fullName;
    }

    public String getNotifTitle() {
        return notifTitle;
    }

    public String getForegroundNotifText() {
        return foregroundNotifText;
    }

    public int getNotifSmallIcon() {
        return notifSmallIcon;
    }

    public String getMainAppActivity() {
        return mainAppActivity;
    }

    public ConnectorModeEnum getConnectionMode() {
        return connectionMode;
    }

    public boolean isAutoStartService() {
        return autoStartService;
    }

    public boolean isAutoSeenOnNotificationClick() {
        return autoSeenOnNotificationClick;
    }

    public boolean isRetryToConnect() {
        return retryToConnect;
    }

    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public boolean isEncryptionRequired() {
        return encryptionRequired;
    }

    public String getEncryptionKeyBase64() {
        return encryptionKeyBase64;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public int getWeakPollIntervalMinutes() {
        return weakPollIntervalMinutes;
    }

    public boolean isWeakBurstEnabled() {
        return weakBurstEnabled;
    }

    public int getWeakBurstMinSeconds() {
        return weakBurstMinSeconds;
    }

    /**
     * Example: if never set, weakBurstSeconds is null and this returns 60; if set to 30, it
     * returns 30.
     */
    public int resolveWeakBurstSeconds() {
        return weakBurstSeconds != null ? weakBurstSeconds : DEFAULT_WEAK_BURST_SECONDS;
    }

    /**
     * Example: if never set, this returns 300; any stored value, including 0, is returned as is.
     */
    public int resolveWeakBurstCooldownSeconds() {
        return weakBurstCooldownSeconds != null ? weakBurstCooldownSeconds : DEFAULT_WEAK_BURST_COOLDOWN_SECONDS;
    }
}
