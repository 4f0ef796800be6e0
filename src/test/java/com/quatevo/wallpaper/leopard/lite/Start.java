/*
 * Runs each entry point under Robolectric with native graphics and prints what it shows: the
 * preview's texts, the titles of the settings rows, the shortcut result, and the wallpaper's drawn
 * layers by day and by night. The activities are also drawn into PNG files under target. The
 * wallpaper draws on the engine's own GL thread, so runWallpaper waits in real time before reading
 * the scene through reflection. It then shuts the engine down in the reverse of its start-up
 * order.
 */
package com.quatevo.wallpaper.leopard.lite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quatevo.leengl.wallpaper.LeenWallpaperService.LeenEngine;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.leengl.wallpaper.QuadList;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): runs the app's entry points under Robolectric as Android would, prints
 * what each shows and saves a PNG of each screen under target/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("MainActivity (launcher icon): " + text(main, R.id.tvHeader2) + " / "
                + text(main, R.id.tvInfo) + " / " + text(main, R.id.tvEmail));
        save(main, "start-main.png");

        LeopardSettings settings = Robolectric.buildActivity(LeopardSettings.class).setup().get();
        ListAdapter rows = ((PreferenceActivity) settings).getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            // Every row item is cast to Preference, so an item of another kind would throw
            // ClassCastException; a row without a title prints its class name instead.
            android.preference.Preference row = (android.preference.Preference) rows.getItem(i);
            // The first title gets no separator, giving for example "A, B, C".
            titles.append(i == 0 ? "" : ", ")
                    .append(row.getTitle() != null ? row.getTitle() : row.getClass().getSimpleName());
        }
        System.out.println("LeopardSettings: " + rows.getCount() + " rows: " + titles);
        save(settings, "start-settings.png");

        ShortcutActivity shortcut = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(shortcut);
        Intent result = shadow.getResultIntent();
        System.out.println("ShortcutActivity: result " + (shadow.getResultCode() == Activity.RESULT_OK ? "OK" : "not OK")
                + ", name " + result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME) + ", opens "
                + ((Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getShortClassName()
                + ", finished " + shortcut.isFinishing());

        // Each mode gets its own service and engine, created after the mode is saved.
        for (String mode : new String[] {"day", "night"}) {
            runWallpaper(mode);
        }
    }

    private void runWallpaper(String mode) throws Exception {
        // commit writes synchronously, so the engine created next reads the new mode.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("day_time_mode", mode).commit();
        LeenEngine engine = (LeenEngine) Robolectric.setupService(LeopardService.class).onCreateEngine();
        SurfaceHolder holder = engine.getSurfaceHolder();
        // Same order as the platform uses: create, surface created, surface changed to a 1080 by
        // 1920 frame, then visible, which starts drawing.
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        // Real time for the GL thread to load and draw; the layers may still not be ready, which
        // allReady reports.
        Thread.sleep(3000);

        // Reads the renderer's scene and its layer list by field name, so a renamed field throws
        // at run time here.
        Object scene = ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "renderer"), "scene");
        QuadList layers = ReflectionHelpers.getField(scene, "drawables");
        StringBuilder drawn = new StringBuilder();
        for (QuadLayer layer : layers) {
            // A layer counts as drawn only when both its visible and layerVisible flags are set;
            // names print in list order, labelled back to front.
            if (layer.visible && layer.layerVisible) {
                drawn.append(layer.getLayerName()).append(' ');
            }
        }
        System.out.println("LeopardService (" + mode + "): phase " + StateManager.getCurrent().getClass().getSimpleName()
                + ", all layers ready " + layers.allReady() + ", drawn back to front: " + drawn);
        // Tears the engine down in the reverse of its start-up order.
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the laid-out size of the decor view; createBitmap throws IllegalArgumentException
        // if either dimension is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        // PNG ignores the quality argument; try-with-resources closes the file even when compress
        // fails.
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved target/" + name);
    }
}
