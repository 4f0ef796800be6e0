package com.quatevo.leengl.wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.ETC1Util;
import android.opengl.Matrix;

import com.quatevo.leengl.math.Bounds;
import com.quatevo.leengl.math.Vector2;
import com.quatevo.wallpaper.leopard.lite.TropicalScene;
import com.quatevo.wallpaper.leopard.lite.actors.ForegroundLayer;
import com.quatevo.wallpaper.leopard.lite.actors.LeopardActor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * How a layer places its quads, and how a sprite feeds its textures to the units and samplers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GlRecorder.class)
public class QuadLayerTest {

    /**
     * Elements 12 to 14 of a column-major model matrix are its translation.
     */
    private static float[] place(QuadLayer layer, String quad) {
        float[] m = layer.getQuadModelMatrix(quad);
        return new float[] {m[12], m[13], m[14]};
    }

    @Test
    public void quadsArePlacedByAnchorPositionDepthAndScroll() {
        // Four 2.4-wide quads, each right of the one before: the chain is centred on the layer.
        ForegroundLayer ground = new ForegroundLayer(null, 1, false);
        ground.draw();
        // Four 2.4-wide quads make a 9.6-wide chain, with centres at -3.6, -1.2, 1.2 and 3.6.
        assertArrayEquals(new float[] {-3.6f, -2.9f, -5f}, place(ground, "1"), 1e-4f);
        assertArrayEquals(new float[] {-1.2f, -2.9f, -5f}, place(ground, "2"), 1e-4f);
        assertArrayEquals(new float[] {3.6f, -2.9f, -5f}, place(ground, "4"), 1e-4f);
        assertEquals(-5f, ground.getDepth(), 0f);

        // Positions are taken from the quad named with them, a pupil from its iris, the iris
        // from the torso; the layer sorts by its farthest quad, and draws at its own scroll.
        LeopardActor leopard = new LeopardActor(null, new TropicalScene(), 1, false);
        Vector2 pupil = leopard.measureOffset("pupil_left", "head");
        assertEquals(-0.455f, pupil.x, 1e-4f);
        assertEquals(0.3f, pupil.y, 1e-4f);
        // The depth of the farthest quad, compared exactly.
        assertEquals(-5.007f, leopard.getDepth(), 0f);
        leopard.setBehavior(new Bounds(-6.5f, 3.5f, 6.5f, -2.4f), 0.02f);
        // After this, every quad is placed at z -7.
        leopard.setDepth(-7f);
        leopard.getQuad("closed_eyes").setEnabled(false);
        leopard.draw();
        assertArrayEquals(new float[] {0f, -0.4f, -7f}, place(leopard, "torso"), 1e-4f);
        assertArrayEquals(new float[] {1.05f, 2f, -7f}, place(leopard, "ear_right"), 1e-4f);
    }

    @Test
    public void texturesAreBoundToTheirUnitsAndSamplers() {
        MultiTextureSprite sprite = new MultiTextureSprite(null, 1f, 1f);
        float[] identity = new float[16];
        Matrix.setIdentityM(identity, 0);
        sprite.setMatrices(identity, identity);
        sprite.setProgram(1);
        sprite.loadTextures("a.pkm", "b.pkm", "c.pkm");
        sprite.bindTextureToUnit(0, 0);
        sprite.bindTextureToUnit(1, 1);
        // One ETC1 block of 8 bytes covers 4×4 pixels.
        ETC1Util.ETC1Texture texture = new ETC1Util.ETC1Texture(4, 4, ByteBuffer.allocateDirect(8));
        sprite.onTextureLoaded(texture, 0);
        // Every enabled unit needs its texture.
        assertFalse(sprite.hasTextures());
        sprite.onTextureLoaded(texture, 1);
        assertTrue(sprite.hasTextures());
        // Copied, because deleteTexture shifts the textures that follow.
        int[] ids = sprite.textureIds.clone();

        // No glClear is made below, so all three draws land in frame 0.
        GlRecorder.clear();
        sprite.draw();
        sprite.enableTexture(1, false);
        sprite.draw();
        // Dropping the first texture moves the next one to unit 0.
        sprite.deleteTexture(0);
        sprite.draw();
        List<GlRecorder.Draw> draws = GlRecorder.frames().get(0);
        assertEquals(3, draws.size());
        assertEquals(ids[0], draws.get(0).tex0);
        assertEquals(ids[1], draws.get(0).tex1);
        // Each sampler uniform holds its unit: u_Tex1 reads unit 0 and u_Tex2 reads unit 1.
        assertEquals(0, draws.get(0).uniforms.get("u_Tex1"));
        assertEquals(1, draws.get(0).uniforms.get("u_Tex2"));
        // With unit 1 disabled, unit 0 keeps the first texture.
        assertEquals(ids[0], draws.get(1).tex0);
        assertEquals(ids[1], draws.get(2).tex0);

        // A sprite whose only texture is deleted has none, and draws nothing.
        sprite.deleteTexture(0);
        sprite.deleteTexture(0);
        assertFalse(sprite.hasTextures());
        TexturedSprite single = new TexturedSprite(null, 1f, 1f);
        single.setMatrices(identity, identity);
        single.setProgram(1);
        single.loadTextures("a.pkm");
        single.onTextureLoaded(texture, 0);
        single.deleteTexture(0);
        assertFalse(single.hasTextures());
        single.draw();
        // Still three: the empty sprite added no draw.
        assertEquals(3, GlRecorder.frames().get(0).size());
    }
}
