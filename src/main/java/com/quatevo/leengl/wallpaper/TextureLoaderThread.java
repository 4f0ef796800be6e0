/*
 * Reads a whole .pkm asset into memory on its own thread, checks its header and length, copies the
 * compressed blocks into a direct buffer and wraps them as an ETC1 texture. The texture is not
 * delivered on this thread: run posts the callback through the loader's surface view with
 * queueEvent, so it runs on the GL thread. If there is no asset manager, the file fails to load,
 * or there is no listener or view, the thread ends and the callback is never called for that tag.
 * Only I/O failures are logged.
 */
package com.quatevo.leengl.wallpaper;

import android.content.res.AssetManager;
import android.opengl.ETC1Util;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Loads one ETC1 texture from a .pkm asset on its own thread and hands it to the loader's listener
 * on the surface's GL thread, where the upload can run.
 */
public class TextureLoaderThread extends Thread {
    private static final String TAG = "TextureLoader";

    /**
     * "PKM 10", the format, the padded width and height, then the width and height, each number
     * a big-endian 16-bit value.
     */
    private static final int HEADER_SIZE = 16;

    private final TextureLoader loader;
    private final String assetName;
    private final Object tag;

    public TextureLoaderThread(TextureLoader loader, String assetName, Object tag) {
        synchronized (TextureLoader.sharedLock) {
            // The counter is static and shared by every loader thread, so it is incremented under
            // the shared lock. This gives each thread a distinct name, such as TextureLoader-1,
            // then TextureLoader-2.
            setName("TextureLoader-" + (++TextureLoader.counter));
        }
        this.loader = loader;
        this.assetName = assetName;
        this.tag = tag;
    }

    @Override
    public void run() {
        AssetManager assets = this.loader.getAssets();
        if (assets == null) {
            return;
        }
        final ETC1Util.ETC1Texture texture;
        try {
            texture = readPkm(assets);
        } catch (IOException e) {
            Log.e(TAG, "Cannot load " + this.assetName, e);
            return;
        }
        // Listener and view are fetched only after the file is read, so the values current at
        // delivery time are the ones used.
        final TextureCallback listener = this.loader.getListener();
        LeenSurfaceView view = this.loader.getView();
        if (listener == null || view == null) {
            return;
        }
        // texture and tag are captured as finals, and the upload callback runs later on the GL
        // thread's queue.
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                listener.onTextureLoaded(texture, tag);
            }
        });
    }

    private ETC1Util.ETC1Texture readPkm(AssetManager assets) throws IOException {
        byte[] file;
        InputStream in = assets.open(this.assetName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            file = out.toByteArray();
        } finally {
            in.close();
        }
        // Only the four magic bytes "PKM " and the header length are checked. The version and
        // format fields at bytes 4 to 7 are not read.
        if (file.length < HEADER_SIZE || file[0] != 'P' || file[1] != 'K' || file[2] != 'M'
                || file[3] != ' ') {
            throw new IOException("Not a PKM file");
        }
        int paddedWidth = readShort(file, 8);
        int paddedHeight = readShort(file, 10);
        int width = readShort(file, 12);
        int height = readShort(file, 14);
        // 8 bytes for every 4x4 block of the padded image
        int size = (paddedWidth / 4) * (paddedHeight / 4) * 8;
        if (file.length < HEADER_SIZE + size) {
            throw new IOException("Truncated PKM file");
        }
        // A direct buffer in native order is rewound to position 0, so the reader starts at the
        // first block.
        ByteBuffer data = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        data.put(file, HEADER_SIZE, size).position(0);
        // The texture carries the real width and height; the padding is used only to size the
        // data.
        return new ETC1Util.ETC1Texture(width, height, data);
    }

    private static int readShort(byte[] b, int offset) {
        // Big-endian: the bytes 0x01 0x00 give 256. Masking with 0xff stops bytes above 0x7f from
        // sign-extending into negative values.
        return ((b[offset] & 0xff) << 8) | (b[offset + 1] & 0xff);
    }
}
