package roku;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Lists the Roku devices discovery finds; the one picked sets {@link #deviceIp}.
 */
public class DevicePickerFragment extends Fragment {
    public static String deviceIp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("issue 7");
    }
}
