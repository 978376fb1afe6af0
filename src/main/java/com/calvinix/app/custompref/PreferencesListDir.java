/*
 * A dialog preference using the dialog_select_directory layout; PreferenceListDirFragment stores
 * the chosen folder under its key.
 */
package com.calvinix.app.custompref;

import android.content.Context;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import com.calvinix.app.R;

public class PreferencesListDir extends DialogPreference {
    public PreferencesListDir(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_select_directory);
    }
}
