package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shown over the remote while a connection is being made; shows the connection state.
 */
public class RemoteFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        throw new UnsupportedOperationException("issue 5");
    }

    /**
     * @param state the screen's connection state code (1 connected, 2 connecting, 3 disconnected,
     *              4 no connection, 5 starting, 6 bound, 7 not bound)
     */
    public void updateState(int state) {
        throw new UnsupportedOperationException("issue 5");
    }
}
