package device;

import android.net.Uri;

import java.net.InetAddress;
import java.net.UnknownHostException;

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
    public static void connect(final Uri uri, final ConnectCallback callback) {
        new Thread(() -> {
            DeviceInfo device;
            try {
                if (uri.getHost() == null) {
                    throw new UnknownHostException("No host in " + uri);
                }
                String path = uri.getPath();
                device = new DeviceInfo(uri.getFragment(), InetAddress.getByName(uri.getHost()).getHostAddress(),
                        uri.getPort() == -1 ? 6466 : uri.getPort(), path == null ? null : path.replaceFirst("^/", ""));
            } catch (UnknownHostException e) {
                callback.onConnectFailed(e);
                return;
            }
            callback.onConnected(device);
        }, "DeviceInfo.connect").start();
    }

    public interface ConnectCallback {
        void onConnected(DeviceInfo deviceInfo);

        void onConnectFailed(Exception error);

        void onProgress(DeviceInfo deviceInfo);
    }
}
