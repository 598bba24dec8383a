package app.pairing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

/**
 * Fragment asking the user for a pairing code.
 */
public class PairingFragment extends androidx.fragment.app.Fragment {
	private View rootView;
	private EditText codeInput;
	private Button cancelButton;
	private Button submitButton;

	private OnPairingListener listener;
	/**
	 * Set on submit or cancel so the teardown override below reports no further cancel; cleared
	 * each time onResume runs.
	 */
	private boolean submitting;

	public interface OnPairingListener {
		void onPairingCodeSubmitted(String code);
		void onPairingCancelled();
	}

	/**
	 * Reports a cancel only when no code was submitted and cancel was not tapped, so one entry
	 * yields one callback.
	 * The keyboard is hidden in either case.
	 */
	private void cancelIfNotSubmitted() {
		if (!submitting) {
			listener.onPairingCancelled();
		}
		// Hide keyboard if open
		hideSoftInput();
	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
	}

	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		codeInput.requestFocus();
		// move cursor to end
		codeInput.setSelection(codeInput.getText().length());
		imm.showSoftInput(codeInput, 0);
	}

	/**
	 * Makes the form usable again after a submit. submitting stays set until onResume, so the teardown
	 * that follows a submit still reports no cancel.
	 */
	public void resetPairing() {
		if (rootView != null) {
			codeInput.setEnabled(true);
			submitButton.setEnabled(true);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the fragment counts as cancelling unless a code has been submitted.
		cancelIfNotSubmitted();
	}

	@Override
	public void onResume() {
		super.onResume();
		submitting = false;
		// Cleared so a code from an earlier pass is never prefilled.
		codeInput.setText("");
		showKeyboard();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host activity must implement the listener. Failing here surfaces bad wiring at
		// attach time, not at the first button tap.
		if(activity instanceof OnPairingListener) {
			listener = (OnPairingListener)activity;
		} else {
			throw new ClassCastException(activity.toString()+" must implement OnPairingListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the returned view is attached by the caller.
		rootView = inflater.inflate(R.layout.fragment_pairing, container, false);
		codeInput = rootView.findViewById(R.id.codeInput);
		cancelButton = rootView.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Set so the teardown that follows does not report the cancel a second time.
				submitting = true;
				hideSoftInput();
				listener.onPairingCancelled();
			}
		});

		submitButton = rootView.findViewById(R.id.confirm_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The flag is set before the callback so the teardown path skips its cancel
				// report. Disabling both views blocks a second submit.
				submitting = true;
				hideSoftInput();
				submitButton.setEnabled(false);
				codeInput.setEnabled(false);
				listener.onPairingCodeSubmitted(codeInput.getText().toString());
			}
		});

		return rootView;
	}
}
