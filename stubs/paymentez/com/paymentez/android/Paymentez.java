/*
 * Stand-in for the Paymentez SDK, written for this project. The payment service cannot be reached
 * here and nothing is ever charged through it: it keeps the environment it is given and hands out
 * a session id made on the device.
 */
package com.paymentez.android;

import android.content.Context;

import java.util.UUID;

public final class Paymentez {

    private static boolean testMode;
    private static String clientAppCode;
    private static String clientAppKey;

    private Paymentez() {
    }

    public static void setEnvironment(boolean isTestMode, String appCode, String appKey) {
        testMode = isTestMode;
        clientAppCode = appCode;
        clientAppKey = appKey;
    }

    public static String getSessionId(Context context) {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
