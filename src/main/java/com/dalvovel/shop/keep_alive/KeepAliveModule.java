package com.dalvovel.shop.keep_alive;

import android.content.Context;

/**
 * Holds the app's context, set at start, so the services read the same "hsps" preferences.
 */
public class KeepAliveModule {

    public static Context context;
}
