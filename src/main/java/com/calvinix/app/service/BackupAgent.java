package com.calvinix.app.service;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

/**
 * Бекап настроек, вроде чтной истории и настроек приложения
 */
public class BackupAgent extends BackupAgentHelper {

    /**
     * Say that the data has been updated and the backup starts the onBackup() callback method
     * @param item context used to reach the backup manager
     */
    public static void requestBackup(Context context) {
        try {
            BackupManager backupManager = new BackupManager(context);
            backupManager.dataChanged();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper prefs;
        // getDefaultSharedPreferencesName exists only from Android N. Older versions build the
        // same default name by hand as "<package>_preferences".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            prefs = new SharedPreferencesBackupHelper(this, PreferenceManager.getDefaultSharedPreferencesName(this));
        } else {
            String prefsName = this.getPackageName() + "_preferences";
            prefs = new SharedPreferencesBackupHelper(this, prefsName);
        }
        addHelper("prefs", prefs);
        try {
            // The Realm file is backed up as is. If it cannot be attached, only the preferences
            // are backed up.
            FileBackupHelper file = new FileBackupHelper(this, "read_list_news.realm");
            addHelper("read_list_news.realm", file);
        } catch (Exception ignore) {

        }
    }
}
