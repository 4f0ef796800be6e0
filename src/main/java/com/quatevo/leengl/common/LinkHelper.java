package com.quatevo.leengl.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links, such as a store page, in the app that handles them.
 */
public final class LinkHelper {
    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private LinkHelper() {
    }

    public static void open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Throws ActivityNotFoundException when no installed app can handle the link.
        context.startActivity(intent);
    }
}
