/*
 * Dialog for picking a folder for a PreferencesListDir preference. It must be built through
 * newInstance, so that setParent supplies the preference, the default folder and a view for the
 * snackbar; the empty constructor leaves them null. onBindDialogView keeps the current path in
 * actual, always ending in a slash, and rebuilds the list on each tap. The OK button creates the
 * folder and stores actual under the preference's key.
 */
package com.calvinix.app.custompref;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinix.app.R;
import com.calvinix.app.helper.Util;

import java.io.File;
import java.util.ArrayList;

public class PreferenceListDirFragment extends PreferenceDialogFragmentCompat {
    PreferencesListDir parent;
    /**
     * At field initialization the fragment is not yet attached, so getContext() returns null here.
     * onBindDialogView later replaces it with the activity.
     */
    private Context context = getContext();
    private TextView dirs_path;
    private ListView dirs;
    private String actual;
    private File fileDir;
    private View rootView;


    public PreferenceListDirFragment() {
    }

    /**
     * key must be a PreferencesListDir, otherwise the cast throws ClassCastException. Its key
     * string is put in the arguments under ARG_KEY, which the base dialog class uses to look up
     * the preference.
     */
    public static PreferenceListDirFragment newInstance(Preference key, @NonNull File path, View root) {
        PreferenceListDirFragment fragment = new PreferenceListDirFragment();
        fragment.setParent((PreferencesListDir) key, path, root);
        Bundle args = new Bundle(1);
        args.putString(ARG_KEY, key.getKey());
        fragment.setArguments(args);
        return fragment;
    }

    public PreferencesListDir getParent() {
        return parent;
    }

    @Override
    public void onBindDialogView(@NonNull View view) {
        Context context1 = getContext();
        assert context1 != null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context1);
        // A stored value wins, and fileDir supplies the default. fileDir must be non-null on this
        // path, because getAbsolutePath is evaluated as the default argument even when a value is
        // stored.
        if (sharedPref != null && parent != null && parent.getKey() != null)
            actual = sharedPref.getString(parent.getKey(), fileDir.getAbsolutePath());
        else {
            if ( fileDir != null ) actual = fileDir.getAbsolutePath();
        }
        // Navigation below appends names after a trailing "/".
        if (actual != null && !actual.endsWith("/")) actual += "/";

        dirs = view.findViewById(R.id.dirList);
        dirs_path = view.findViewById(R.id.dirBreadcrumb);
        context = getActivity();
        ArrayList<String> values = Util.getInstance().dirList(actual);
        ArrayAdapterDirectory adapter = new ArrayAdapterDirectory(context, R.layout.listitem_dir, values);

        dirs_path.setText(actual);
        dirs.setAdapter(adapter);
        dirs.setOnItemClickListener((parent, view1, position, id) -> {
            String item = (String) dirs.getItemAtPosition(position);
            // Going down appends a name, so "/sdcard/" plus "Music" gives "/sdcard/Music/". ".."
            // cuts at the last slash and then again just after the one before it: "/sdcard/Music/"
            // becomes "/sdcard/Music" and then "/sdcard/". Each time a fresh adapter replaces the
            // old one.
            if ( !item.equals("..") ) {
                actual += item + "/";
            }
            else {
                // go one level up, keeping the trailing slash
                actual = actual.substring(0,actual.lastIndexOf("/"));
                actual = actual.substring(0,actual.lastIndexOf("/")+1);
            }

            ArrayList<String> values1 = Util.getInstance().dirList(actual);
            ArrayAdapterDirectory adapter1 = new ArrayAdapterDirectory(context, R.layout.listitem_dir, values1);

            dirs_path.setText(actual);
            dirs.setAdapter(adapter1);
        });

        super.onBindDialogView(view);
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        Context context1 = getContext();
        assert context1 != null;
        // mkdirs creates any missing parents. createNewFile on an existing directory does nothing,
        // and the exceptions of both calls are ignored, so only folder.exists() in the finally
        // block decides the outcome.
        builder.setPositiveButton(context1.getString(R.string.ok), (dialog, which) -> {
            File folder = new File(actual,"");
            try {

                folder.mkdirs();
            }
            catch (Exception ignored){}
            try
            {
                folder.createNewFile();
            }
            catch (Exception ignored) {}
            finally {
                // Saving needs context, which is set only in onBindDialogView. The stored path
                // keeps its trailing slash. Without a rootView, a toast is shown instead of the
                // restart snackbar.
                if ( folder.exists() ) {
                    if ( context != null ) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor edit = sharedPref.edit();
                        edit.putString(parent.getKey(), actual);
                        edit.apply();

                        if ( rootView != null ) {
                            try {
                                // The snackbar's OK action calls Util.restartApp. If building the
                                // snackbar throws, the exception is swallowed and no message
                                // appears.
                                Snackbar.make(rootView, context.getResources().getString(R.string.restart_app), Snackbar.LENGTH_LONG)
                                        .setActionTextColor(Color.WHITE).setAction(context.getResources().getString(R.string.ok),
                                        v -> Util.getInstance().restartApp(context)).show();
                            }
                            catch (Exception ignored){}
                        }
                        else {
                            Toast.makeText(context, context.getResources().getString(R.string.folder_changed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                else {
                    if ( context != null ) Toast.makeText(context,context.getResources().getString(R.string.unwritable_folder),Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getContext().getString(R.string.no),
                (dialog, which) -> dialog.dismiss());
        super.onPrepareDialogBuilder(builder);
    }

    /**
     * Left empty, so closing the dialog changes nothing; the value is saved only in the
     * positive-button listener.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
    }

    public void setParent(PreferencesListDir parent, File fileDir, View view) {
        this.parent = parent;
        this.fileDir = fileDir;
        rootView = view;
    }
}
