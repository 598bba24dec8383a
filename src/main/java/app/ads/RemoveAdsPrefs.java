/*
 * Persists one remove-ads boolean in a private SharedPreferences file, read and written with the
 * Context that each caller passes.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;

public final class RemoveAdsPrefs {

    @NotNull
    public static final RemoveAdsPrefs INSTANCE = new RemoveAdsPrefs();

    private RemoveAdsPrefs() {}

    private final SharedPreferences getPrefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("utrc_tv_remove_ads", 0);
    }

    public final boolean isAllAdsRemoved(@NotNull Context context) {
        return getPrefs(context).getBoolean("remove_all_ads", false);
    }

    public final void setAllAdsRemoved(@NotNull Context context, boolean v) {
        // apply() writes to disk asynchronously, but later reads in the same process already see
        // the new value.
        getPrefs(context).edit().putBoolean("remove_all_ads", v).apply();
    }
}
