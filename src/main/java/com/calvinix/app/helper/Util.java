package com.calvinix.app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Small app-wide helpers: restart, grid columns from the screen width, folder listing.
 */
public class Util {
    private static final Util INSTANCE = new Util();
    /** The width one book card needs, in dp. */
    private static final int CARD_WIDTH_DP = 160;

    public static Util getInstance() {
        return INSTANCE;
    }

    /** Restarts the app at its launcher activity, as a new task. */
    public void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /** As many card columns as the screen is wide, at least one. */
    public int getGridColumnSizeFromWidth(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.max(1, (int) (metrics.widthPixels / metrics.density) / CARD_WIDTH_DP);
    }

    /** The sub-folders of a folder, sorted, after a ".." entry for going up. */
    public ArrayList<String> dirList(String path) {
        ArrayList<String> dirs = new ArrayList<>();
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.isHidden()) {
                    dirs.add(file.getName());
                }
            }
        }
        Collections.sort(dirs);
        dirs.add(0, "..");
        return dirs;
    }
}
