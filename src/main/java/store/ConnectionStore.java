package store;

import android.content.Context;
import android.content.SharedPreferences;

import device.DeviceInfo;

/**
 * Remembers the Android TV the remote connects to.
 */
public final class ConnectionStore {
    /**
     * When set, the remote's service keeps running after the screen unbinds from it.
     */
    public static boolean keepServiceAlive = false;

    private static final String PREFS = "connection_store";

    private ConnectionStore() {
    }

    /**
     * Stores device as the one to connect to; null forgets the stored device.
     */
    public static void saveDevice(Context context, DeviceInfo device) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (device == null) {
            editor.clear();
        } else {
            editor.putString("name", device.name)
                    .putString("host", device.host)
                    .putInt("port", device.port)
                    .putString("service_type", device.serviceType);
        }
        editor.apply();
    }

    /**
     * @return the stored device, or null
     */
    public static DeviceInfo loadDevice(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String host = prefs.getString("host", null);
        if (host == null) {
            return null;
        }
        return new DeviceInfo(prefs.getString("name", null), host, prefs.getInt("port", 0),
                prefs.getString("service_type", null));
    }
}
