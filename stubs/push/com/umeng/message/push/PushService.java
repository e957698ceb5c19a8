// Stand-in for the push vendor's SDK (a vendor service, not rebuilt here), written from this app's
// caller: RaltaRoApplication registers at start-up and is handed this install's device token.
package com.umeng.message.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class PushService {
    private static final String PREFERENCES = "push-stand-in";
    private static final String KEY_TOKEN = "deviceToken";

    /** Receives the device token, on a background thread. */
    public interface TokenCallback {
        void onToken(String deviceToken);
    }

    private PushService() {}

    /** Registers this install: its token, made once and kept across starts, goes to the callback off the main thread. */
    public static void register(Context context, TokenCallback callback) {
        Context application = context.getApplicationContext();
        new Thread(() -> callback.onToken(token(application)), "push-register").start();
    }

    private static synchronized String token(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }
}
