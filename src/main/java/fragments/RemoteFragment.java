/*
 * Shows a spinner and a label for the connection state code it is given. updateState may run
 * before the view exists; it stores the code, and onCreateView applies it.
 */
package fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Shown over the remote while a connection is being made; shows the connection state.
 */
public class RemoteFragment extends Fragment {
    /**
     * Indexed by state code minus one, so code 3 shows "Disconnected", and codes 2 and 6 both read
     * "Connecting…".
     */
    private static final String[] STATES = {"Connected", "Connecting\u2026", "Disconnected", "No connection",
            "Starting\u2026", "Connecting\u2026", "Not connected"};

    /**
     * Starts at 2, so a view built before any update shows "Connecting…" with the spinner.
     */
    private int state = 2;
    private TextView stateView;
    private ProgressBar progress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        progress = new ProgressBar(inflater.getContext());
        layout.addView(progress);
        stateView = new TextView(inflater.getContext());
        stateView.setTextSize(18);
        layout.addView(stateView);
        updateState(state);
        return layout;
    }

    /**
     * @param state the screen's connection state code (1 connected, 2 connecting, 3 disconnected,
     *              4 no connection, 5 starting, 6 bound, 7 not bound)
     */
    public void updateState(int state) {
        this.state = state;
        // A code outside 1 to 7 is stored but leaves the screen unchanged. The null check covers
        // calls made before onCreateView.
        if (stateView != null && state >= 1 && state <= STATES.length) {
            stateView.setText(STATES[state - 1]);
            // The spinner shows only while connecting, starting or bound (codes 2, 5 and 6).
            progress.setVisibility(state == 2 || state == 5 || state == 6 ? View.VISIBLE : View.GONE);
        }
    }
}
