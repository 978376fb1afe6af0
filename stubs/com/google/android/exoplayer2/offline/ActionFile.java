package com.google.android.exoplayer2.offline;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.9's action file: a list of download actions kept on disk (version 0,
 * count, then each action).
 */
public final class ActionFile {
    private final File file;

    public ActionFile(File file) {
        this.file = file;
    }

    public DownloadAction[] load(DownloadAction.Deserializer... deserializers) throws IOException {
        if (!file.exists()) {
            return new DownloadAction[0];
        }
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            int version = input.readInt();
            if (version != 0) {
                throw new IOException("Unsupported action file version: " + version);
            }
            DownloadAction[] actions = new DownloadAction[input.readInt()];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = DownloadAction.deserializeFromStream(deserializers, input);
            }
            return actions;
        }
    }

    /**
     * Unlike ExoPlayer, which stores through an AtomicFile keeping a backup of the old file, this
     * stub writes a sibling ".new" file and renames it over the target.
     */
    public void store(DownloadAction... actions) throws IOException {
        File partial = new File(file.getPath() + ".new");
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (DataOutputStream output = new DataOutputStream(new FileOutputStream(partial))) {
            output.writeInt(0);
            output.writeInt(actions.length);
            for (DownloadAction action : actions) {
                action.writeToStream(output);
            }
        }
        if (!partial.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }
}
