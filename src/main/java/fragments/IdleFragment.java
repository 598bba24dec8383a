package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import device.DeviceInfo;

/**
 * Shown while the remote has no TV: the Android TV picker. Its host activity implements Listener.
 */
public class IdleFragment extends Fragment {

    /**
     * The host's side of the connection flow that starts here: a TV is picked, then pairing may
     * follow.
     */
    public interface Listener {
        void onDeviceSelected(DeviceInfo info);

        void onPairingStarted();

        void onPairingCodeRequested();

        void onPairingCompleted();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list of discovered Android TVs is issue 5's; until then the picker is empty.
        return new FrameLayout(inflater.getContext());
    }
}
