/*
 * Builds the settings screen from the preferences XML resource and sets the activity title on
 * every resume. A PreferencesListDir entry gets a folder chooser that starts from the app's files
 * directory; every other preference dialog is left to the library.
 */
package com.calvinix.app.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.calvinix.app.R;
import com.calvinix.app.custompref.PreferenceListDirFragment;
import com.calvinix.app.custompref.PreferencesListDir;

/**
 * The settings screen. The download folder preference opens the folder chooser.
 */
public class PreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(R.string.action_settings);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // If the activity or fragment manager is gone, even a folder preference falls back to the
        // library's default handling.
        if (preference instanceof PreferencesListDir && getActivity() != null && getFragmentManager() != null) {
            DialogFragment dialog = PreferenceListDirFragment.newInstance(preference, getActivity().getFilesDir(), getView());
            // The target fragment links the dialog back to this screen. The tag is the one
            // PreferenceFragmentCompat uses to find its open dialog, so the library sees this
            // dialog as showing.
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}
