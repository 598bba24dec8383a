// Stand-in for AndroidX Fragment's Fragment under the obfuscated name (and member names) the first commit extends.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class h_2 extends Fragment {
    /** onCreateView. */
    public View u0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /** onAttach(Activity). */
    public void m0(Activity activity) {
        super.onAttach(activity);
    }

    /** onResume. */
    public void L0() {
        super.onResume();
    }

    /** onPause. */
    public void G0() {
        super.onPause();
    }

    /** getActivity. */
    public final FragmentActivity l() {
        return getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return u0(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        m0(activity);
    }

    @Override
    public void onResume() {
        L0();
    }

    @Override
    public void onPause() {
        G0();
    }
}
