package com.google.android.exoplayer2.offline;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2.9's download action: download or remove the progressive media at a Uri,
 * with the caller's data. Written and read in 2.9's action-file layout.
 */
public class DownloadAction {
    public static final String TYPE_PROGRESSIVE = "progressive";

    public final String type;
    public final Uri uri;
    public final boolean isRemoveAction;
    public final byte[] data;

    public DownloadAction(String type, Uri uri, boolean isRemoveAction, byte[] data) {
        this.type = type;
        this.uri = uri;
        this.isRemoveAction = isRemoveAction;
        this.data = data != null ? data : new byte[0];
    }

    /** Reads the actions of one type from a stream. */
    public abstract static class Deserializer {
        public final String type;

        public Deserializer(String type) {
            this.type = type;
        }

        public abstract DownloadAction readFromStream(int version, DataInputStream input) throws IOException;
    }

    private static final Deserializer PROGRESSIVE = new Deserializer(TYPE_PROGRESSIVE) {
        @Override
        public DownloadAction readFromStream(int version, DataInputStream input) throws IOException {
            Uri uri = Uri.parse(input.readUTF());
            boolean isRemoveAction = input.readBoolean();
            byte[] data = new byte[input.readInt()];
            input.readFully(data);
            // A custom cache key, when present, is read and dropped in this stub. ExoPlayer's
            // progressive action keeps it and caches under it instead of the Uri.
            if (input.readBoolean()) {
                input.readUTF();
            }
            return new DownloadAction(TYPE_PROGRESSIVE, uri, isRemoveAction, data);
        }
    };

    public static Deserializer[] getDefaultDeserializers() {
        return new Deserializer[]{PROGRESSIVE};
    }

    public void writeToStream(DataOutputStream output) throws IOException {
        output.writeUTF(type);
        output.writeInt(0);
        output.writeUTF(uri.toString());
        output.writeBoolean(isRemoveAction);
        output.writeInt(data.length);
        output.write(data);
        output.writeBoolean(false);
    }

    public static DownloadAction deserializeFromStream(Deserializer[] deserializers, DataInputStream input) throws IOException {
        String type = input.readUTF();
        int version = input.readInt();
        for (Deserializer deserializer : deserializers) {
            if (deserializer.type.equals(type)) {
                return deserializer.readFromStream(version, input);
            }
        }
        throw new IOException("No deserializer for action type: " + type);
    }
}
