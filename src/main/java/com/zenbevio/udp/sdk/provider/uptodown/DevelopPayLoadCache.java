/*
 * Stores each order's developer payload in a private SharedPreferences file, keyed by the game's
 * order id, so it can be read back when that order's receipt returns.
 */
package com.zenbevio.udp.sdk.provider.uptodown;

import android.content.Context;
import android.content.SharedPreferences;

public class DevelopPayLoadCache {

    private static final String preference_file_key = "developPayLoad";
    private SharedPreferences sharedPreferences;

    public DevelopPayLoadCache(Context context) {
        sharedPreferences = context.getSharedPreferences(preference_file_key, Context.MODE_PRIVATE);
    }

    public void saveDevelopPayLoad(String cpOrderid, String developPayLoad) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(cpOrderid, developPayLoad);
        editor.apply();
    }

    public String getDevelopPayLoad(String cpOrderid) {
        // Returns an empty string, not null, when no payload was saved for this id.
        return sharedPreferences.getString(cpOrderid, "");
    }
}
