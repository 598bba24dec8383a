/*
 * Lists a device's apps over HTTP and launches one on tap. onCreate builds the base URL from the
 * parcelable extra, falling back to the picker's stored IP. A background thread then fetches and
 * parses the app list and hands the result to the UI thread. appIds and the adapter are filled
 * together in the same order, so a tapped position indexes the matching id. Each launch is a POST
 * on its own thread.
 */
package w.a.l;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import cysalin.tvremote.philips.R;
import k.h.a.n.Discovery.Device;
import roku.DevicePickerFragment;

/**
 * Lists a Roku device's apps and launches the one tapped. The device comes in the
 * "selected_device" extra, else it is the one picked in {@link DevicePickerFragment}.
 */
public class AppsListRoku extends Activity {
    private String baseUrl;
    private final List<String> appIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apps_list_roku);

        Device device;
        // The getParcelableExtra overload that takes a class exists from API 33; older releases
        // use the untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            device = getIntent().getParcelableExtra("selected_device", Device.class);
        } else {
            device = getIntent().getParcelableExtra("selected_device");
        }
        // 8060 is the port of the Roku external control protocol.
        baseUrl = "http://" + (device != null ? device.getIp() : DevicePickerFragment.deviceIp) + ":8060/";

        TextView status = findViewById(R.id.apps_status);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.apps_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String appId = appIds.get(position);
            // Network calls may not run on the main thread. The connection is disconnected once
            // answered; a failed launch is only logged.
            new Thread(() -> {
                HttpURLConnection launched = request("POST", "launch/" + appId);
                if (launched != null) launched.disconnect();
            }).start();
        });

        new Thread(() -> {
            List<String[]> apps = queryApps();
            // appIds and the adapter change only on the UI thread, which is also where the click
            // listener reads appIds.
            runOnUiThread(() -> {
                if (apps == null) {
                    status.setText("Could not reach the Roku");
                    return;
                }
                status.setVisibility(View.GONE);
                for (String[] app : apps) {
                    appIds.add(app[0]);
                    adapter.add(app[1]);
                }
            });
        }).start();
    }

    /** The apps of GET /query/apps as {id, name}; null when the device does not answer. */
    private List<String[]> queryApps() {
        HttpURLConnection connection = request("GET", "query/apps");
        if (connection == null) return null;
        List<String[]> apps = new ArrayList<>();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            // For each app start tag, the id attribute and the element's text make one entry. For
            // example, <app id="12">Name</app> gives {"12", "Name"}. nextText leaves the parser on
            // the end tag, and the following next() moves past it.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("app")) {
                    String appId = parser.getAttributeValue(null, "id");
                    apps.add(new String[]{appId, parser.nextText()});
                }
            }
            return apps;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /** Sends the request and returns the connection once answered with 2xx, else null. */
    private HttpURLConnection request(String method, String path) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestMethod(method);
            // setDoOutput plus closing the untouched output stream sends the POST with an empty
            // body.
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            // Integer division keeps only the status class. Codes 200–299 give 2 and return the
            // still-open connection, which the caller must disconnect. A 404 gives 4, so that
            // connection is disconnected here and null is returned.
            if (connection.getResponseCode() / 100 == 2) return connection;
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
