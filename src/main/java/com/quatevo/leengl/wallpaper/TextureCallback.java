package com.quatevo.leengl.wallpaper;

import android.opengl.ETC1Util;

/**
 * Receives a loaded texture on the GL thread, with the tag the load was started with.
 */
public interface TextureCallback {

    /**
     * The texture's data is a direct buffer rewound to position 0.
     */
    void onTextureLoaded(ETC1Util.ETC1Texture texture, Object tag);
}
