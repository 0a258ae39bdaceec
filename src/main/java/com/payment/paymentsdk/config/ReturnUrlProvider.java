package com.payment.paymentsdk.config;

import java.util.Date;

import app.util.StringUtils;

public final class ReturnUrlProvider {

    /**
     * Fixed once per class load, so every caller in the process shares the same URL.
     */
    private static final String url;

    public static final String getUrl() {
        return url;
    }

    // Return URL made unique by the current time in milliseconds.
    static {
        // The millisecond count is appended to this base, e.g. time 1700000000000 gives the base
        // followed by 1700000000000.
        String s = "https://sdk-return.example/";
        url = StringUtils.builderOf(s).append((new Date()).getTime()).toString();
    }
}
