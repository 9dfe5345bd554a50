/*
 * Inflates fragment_main and wires its premium button to start PremiumActivity for a result. It
 * shows or hides that button from AppPreferences.isPremium each time refresh runs, which happens
 * once when the view is created and again whenever the host calls it.
 */
package fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.exatools.laserlevel.R;
import com.rennenia.laserlevel.activity.PremiumActivity;

import core.AppPreferences;

/**
 * The main menu: the tools and settings (their buttons call MainActivity's handlers), and the way
 * to premium for users who are not premium.
 */
public class MainFragment extends Fragment {
    private View premiumButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        premiumButton = view.findViewById(R.id.premium_button);
        premiumButton.setOnClickListener(v -> onPurchaseRequested());
        refresh();
        return view;
    }

    /** Shows the premium button only to users who are not premium. */
    public void refresh() {
        // The button exists only after onCreateView, so refresh does nothing before then.
        if (premiumButton != null) {
            premiumButton.setVisibility(AppPreferences.isPremium(requireContext()) ? View.GONE : View.VISIBLE);
        }
    }

    /** Opens the premium screen; the menu refreshes on its result (593). */
    public void onPurchaseRequested() {
        // Started from the activity, so the result with request code 593 reaches the activity's
        // onActivityResult and not this fragment's.
        requireActivity().startActivityForResult(new Intent(requireContext(), PremiumActivity.class), 593);
    }
}
