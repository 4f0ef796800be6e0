package com.quatevo.wallpaper.leopard.lite;

import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;

import com.quatevo.leengl.wallpaper.*;
import com.quatevo.leengl.wallpaper.LeenWallpaperService.LeenEngine;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRecorder.class)
public class ScratchRunTest {
    @Test
    public void run() throws Exception {
        for (String mode : new String[] {"day", "night", "auto"}) {
            GlRecorder.clear();
            Calendar c = Calendar.getInstance();
            int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
            System.out.println("=== " + mode + " now " + h + ":" + m);
            // auto: dawn now-1min, day now+2min -> FLASHING at now+~20s... 
            String t0 = String.format("%02d:%02d", h, m), t1 = String.format("%02d:%02d", (h + (m + 3) / 60) % 24, (m + 3) % 60);
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("day_time_mode", mode).putString("dawn_time", t0).putString("day_time", t1)
                .putString("dusk_time", "23:58").putString("night_time", "23:59").commit();
            LeenEngine engine = (LeenEngine) Robolectric.setupService(LeopardService.class).onCreateEngine();
            SurfaceHolder holder = engine.getSurfaceHolder();
            engine.onCreate(holder);
            engine.onSurfaceCreated(holder);
            engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
            engine.onVisibilityChanged(true);
            Object renderer = ReflectionHelpers.getField(engine, "renderer");
            TropicalScene scene = null;
            for (int i = 0; i < 500; i++) {
                Thread.sleep(10);
                scene = ReflectionHelpers.getField(renderer, "scene");
                if (scene != null && ((QuadList) ReflectionHelpers.getField(scene, "drawables")).size() > 0 && ((QuadList) ReflectionHelpers.getField(scene, "drawables")).allReady()) break;
            }
            QuadList layers = ReflectionHelpers.getField(scene, "drawables");
            System.out.println("ready " + layers.allReady() + " n " + layers.size() + " state " + StateManager.getCurrent());
            for (QuadLayer l : layers) System.out.print(l.getLayerName() + "(" + l.getDepth() + (l.visible ? "" : ",hidden") + ") ");
            System.out.println();
            int nonEmpty = 0; String firstFrames = "";
            for (List<GlRecorder.Draw> f : GlRecorder.frames()) { if (!f.isEmpty() && nonEmpty++ < 3) firstFrames += f.size() + " "; }
            System.out.println("frames " + GlRecorder.frames().size() + " first nonempty sizes " + firstFrames);
            for (int s = 0; s < 8; s++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(25000));
                Thread.sleep(150);
                List<List<GlRecorder.Draw>> fr = GlRecorder.frames();
                List<GlRecorder.Draw> last = fr.get(fr.size() - 2);
                MultiTextureSprite sky = (MultiTextureSprite) layers.findLayer("Sky").getQuad("main");
                int[] ids = ReflectionHelpers.getField(sky, "textureIds");
                System.out.println("t+" + (s + 1) * 25 + "s state " + StateManager.getCurrent().getClass().getSimpleName() + " draws " + last.size()
                    + " sky w=" + last.get(0).w + " tex0 " + last.get(0).tex0 + " tex1 " + last.get(0).tex1 + " uniforms " + fmt(last.get(0).uniforms)
                    + " skyIds " + Arrays.toString(ids)
                    + " cloud " + layers.findLayer("LargeCloud1").getQuadVertices("1")[12]
                    + " paw " + layers.findLayer("Paws").getQuadVertices("right")[13]
                    + " leo " + fmt(GlRecorder.frames().get(fr.size() - 2).get(last.size() / 2).uniforms));
            }
            engine.onSurfaceDestroyed(holder);
            engine.onDestroy();
        }
    }
    static String fmt(Map<String, Object> u) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, Object> e : u.entrySet()) b.append(e.getKey()).append('=').append(e.getValue() instanceof float[] ? Arrays.toString((float[]) e.getValue()) : e.getValue()).append(' ');
        return b.toString();
    }
}
