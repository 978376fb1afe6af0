package com.google.android.exoplayer2.upstream.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for ExoPlayer 2.9's SimpleCache: one folder, a file per key named by the key's hash.
 */
public final class SimpleCache implements Cache {
    private final File cacheDir;

    /**
     * The evictor is ignored, so nothing is ever evicted. The library's SimpleCache reports its
     * changes to the evictor, which may remove content.
     */
    public SimpleCache(File cacheDir, CacheEvictor evictor) {
        this.cacheDir = cacheDir;
        cacheDir.mkdirs();
    }

    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(cacheDir, String.format("%040x", new BigInteger(1, digest)) + ".exo");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public File getCachedFile(String key) {
        File file = fileFor(key);
        return file.isFile() ? file : null;
    }

    @Override
    public void write(String key, InputStream data) throws IOException {
        File file = fileFor(key);
        File partial = new File(file.getPath() + ".part");
        cacheDir.mkdirs();
        try (OutputStream out = new FileOutputStream(partial)) {
            byte[] buffer = new byte[16 * 1024];
            for (int n; (n = data.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            partial.delete();
            throw e;
        }
        if (!partial.renameTo(file)) {
            partial.delete();
            throw new IOException("Cannot store " + file);
        }
    }

    @Override
    public void removeResource(String key) {
        fileFor(key).delete();
    }
}
