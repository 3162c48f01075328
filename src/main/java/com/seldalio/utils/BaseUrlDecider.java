/*
 * Resolves the server base URL and a derived content URL, and keeps a rotating index in private
 * shared preferences that moveNext advances and getBaseUrl reads. Every branch of getBaseUrl,
 * including the fallback taken when reading preferences throws, resolves to the server_url string
 * resource.
 */
package com.seldalio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.seldalioShared.R;

public class BaseUrlDecider {
    /**
     * Lazily created shared instance; getInstance builds it on the first call.
     */
    private static BaseUrlDecider instance = null;
    private final String PREFS_FILE = "gprefs";
    private final String PREFS_IP_IDX = "ip_idx";

    public BaseUrlDecider() {
    }

    public static BaseUrlDecider getInstance() {
        if (instance == null) {
            instance = new BaseUrlDecider();
        }
        return instance;
    }

    public String getBaseUrl() {
        Context context = SeldalioSharedApplication.getInstance();
        String res = context.getString(R.string.server_url);
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            int idx = sp.getInt(PREFS_IP_IDX, 0);

            if (idx == 1) {
                res = context.getString(R.string.server_url);
            } else if (idx == 2) {
                res = context.getString(R.string.server_url);
            }
        } catch (Exception e) {
            res = context.getString(R.string.server_url);
        }
        LOG.i("BOOKER", "URL = " + res);
        return res;
    }

    public String getContentUrl() {
        String res = getBaseUrl().toLowerCase();
        if (!res.endsWith("/")) res = res + "/";
        return res + "content/";
    }

    public void moveNext() {
        try {
            Context context = SeldalioSharedApplication.getInstance();
            if (context != null) {
                SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                int idx = sp.getInt(PREFS_IP_IDX, 0);
                // Cycles the stored index 0, 1, 2, then back to 0; commit writes synchronously, so
                // the next getBaseUrl read sees the new value. Any exception is swallowed and the
                // method simply returns.
                idx = idx + 1;
                if (idx > 2) idx = 0;
                sp.edit().putInt(PREFS_IP_IDX, idx).commit();
            }
        } catch (Exception e) {
        }
    }
}
