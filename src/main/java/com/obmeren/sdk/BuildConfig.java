package com.obmeren.sdk;

/**
 * Build settings of the SDK. DEBUG turns on LogUtils, which writes SDKLogs.txt.
 */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
