package device;

import android.net.Uri;

/**
 * An Android TV to connect to: its name and the address of its remote service.
 */
public class DeviceInfo {
    public final String name;
    public final String host;
    public final int port;
    /**
     * The mDNS service type, e.g. "_androidtvremote2._tcp.".
     */
    public final String serviceType;

    public DeviceInfo(String name, String host, int port, String serviceType) {
        this.name = name;
        this.host = host;
        this.port = port;
        this.serviceType = serviceType;
    }

    /**
     * Resolves a device uri ("tcp://host:port/serviceType#name") off the calling thread and
     * reports the result to callback.
     */
    public static void connect(Uri uri, ConnectCallback callback) {
        throw new UnsupportedOperationException("issue 5");
    }

    public interface ConnectCallback {
        void onConnected(DeviceInfo deviceInfo);

        void onConnectFailed(Exception error);

        void onProgress(DeviceInfo deviceInfo);
    }
}
