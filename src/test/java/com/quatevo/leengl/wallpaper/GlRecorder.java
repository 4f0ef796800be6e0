/*
 * Records the GL calls made under Robolectric into static state, so that tests can read each
 * frame's draws back. A single counter hands out the ids for textures, buffers, shaders and
 * programs. loseContext marks every id issued so far as gone. Uniform values are kept by location,
 * while locations are keyed by program and name, so glDrawArrays joins the two under the program
 * in use to list the uniforms by name. The methods that touch shared state are synchronized,
 * because the GL thread records while the test thread reads and clears.
 */
package com.quatevo.leengl.wallpaper;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Test GL: Robolectric's GLES20 stand-in (ids count up, compile and link succeed) that also keeps
 * what was drawn. Each glClear starts a frame; each draw records the clip w of the quad's centre
 * (its distance in front of the camera), the textures bound to units 0 and 1, the uniforms set and
 * the buffer that the a_Color array reads while it is enabled (each attribute has one location in
 * every program).
 */
@Implements(GLES20.class)
public class GlRecorder {
    /**
     * One list per glClear, oldest first; because the GL thread adds to it, callers read it
     * through frames().
     */
    public static final List<List<Draw>> frames = new ArrayList<>();
    /**
     * Keyed "program:name" and numbered from 1 in order of first request; entries are never
     * removed, so no two programs share a location.
     */
    private static final Map<String, Integer> locations = new HashMap<>();
    /**
     * Holds the last value set at each location; clear() keeps it, so a later draw still reports
     * uniforms set earlier.
     */
    private static final Map<Integer, Object> uniforms = new HashMap<>();
    /**
     * Maps an attribute name to its location, numbered from 0 and the same in every program.
     */
    private static final Map<String, Integer> attributes = new HashMap<>();
    /**
     * Maps an attribute location to the buffer bound when its pointer was set.
     */
    private static final Map<Integer, Integer> arrays = new HashMap<>();
    private static final Set<Integer> enabled = new HashSet<>();
    /**
     * ids feeds every create and gen call; lost is the value ids had at the last loseContext.
     */
    private static int ids, program, unit, buffer, lost;
    /**
     * Holds the texture per unit; only units 0 to 7 fit.
     */
    private static final int[] bound = new int[8];
    /**
     * Keeps only the latest matrix uploaded, whatever its location; each draw reads its last
     * element as w.
     */
    private static float[] mvp = new float[16];

    public static class Draw {
        public float w;
        public int tex0, tex1, color;
        public Map<String, Object> uniforms = new HashMap<>();
    }

    /**
     * Only the frames and enabled attributes are reset; ids, locations, uniforms and bindings
     * carry over.
     */
    public static synchronized void clear() {
        frames.clear();
        enabled.clear();
    }

    /** A new GL context: no program made so far is one in it. */
    public static synchronized void loseContext() {
        // With ids at 5, programs 1 to 5 now fail glIsProgram, and the next one made, 6, passes.
        lost = ids;
    }

    public static synchronized List<List<Draw>> frames() {
        // Copies only the outer list, so it can be iterated while the GL thread adds frames; the
        // inner lists are shared.
        return new ArrayList<>(frames);
    }

    @Implementation
    protected static synchronized void glGenTextures(int n, int[] out, int offset) {
        // For example, the first two textures get 1 and 2, and a shader made next gets 3.
        for (int i = 0; i < n; i++)
            out[offset + i] = ++ids;
    }

    @Implementation
    protected static synchronized void glGenBuffers(int n, int[] out, int offset) {
        // Buffers draw on the same counter, so a buffer id never equals a texture id.
        glGenTextures(n, out, offset);
    }

    @Implementation
    protected static synchronized void glBindBuffer(int target, int b) {
        buffer = b;
    }

    @Implementation
    protected static synchronized int glGetAttribLocation(int p, String name) {
        // The program is ignored: the first name asked for gets 0, the next gets 1.
        return attributes.computeIfAbsent(name, k -> attributes.size());
    }

    @Implementation
    protected static synchronized void glEnableVertexAttribArray(int index) {
        enabled.add(index);
    }

    @Implementation
    protected static synchronized void glDisableVertexAttribArray(int index) {
        enabled.remove(index);
    }

    @Implementation
    protected static synchronized void glVertexAttribPointer(int index, int size, int type,
            boolean normalized, int stride, int offset) {
        // Keeps the buffer bound at this call; binding another buffer later does not change it.
        arrays.put(index, buffer);
    }

    @Implementation
    protected static synchronized int glCreateShader(int type) {
        return ++ids;
    }

    @Implementation
    protected static synchronized int glCreateProgram() {
        return ++ids;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int name, int[] out, int offset) {
        // Every status asked for reads 1, so compile checks pass.
        out[offset] = 1;
    }

    @Implementation
    protected static void glGetProgramiv(int p, int name, int[] out, int offset) {
        // Every status asked for reads 1, so link checks pass.
        out[offset] = 1;
    }

    @Implementation
    protected static synchronized boolean glIsProgram(int p) {
        // Before any loseContext, lost is 0, so every id handed out counts as a program.
        return p > lost;
    }

    @Implementation
    protected static synchronized void glUseProgram(int p) {
        program = p;
    }

    @Implementation
    protected static synchronized int glGetUniformLocation(int p, String name) {
        // For example, u_Tex1 asked first in program 7 and then in program 9 gets two locations, 1
        // and 2.
        return locations.computeIfAbsent(p + ":" + name, k -> locations.size() + 1);
    }

    private static synchronized void uniform(int location, Object value) {
        uniforms.put(location, value);
    }

    @Implementation
    protected static void glUniform1i(int location, int v) {
        uniform(location, v);
    }

    @Implementation
    protected static void glUniform1f(int location, float v) {
        uniform(location, v);
    }

    @Implementation
    protected static void glUniform3f(int location, float x, float y, float z) {
        uniform(location, new float[] {x, y, z});
    }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
        uniform(location, new float[] {x, y, z, w});
    }

    @Implementation
    protected static synchronized void glUniformMatrix4fv(int location, int count, boolean t,
            float[] v, int offset) {
        // count and the transpose flag are ignored; 16 floats are read starting at offset.
        mvp = Arrays.copyOfRange(v, offset, offset + 16);
    }

    @Implementation
    protected static synchronized void glActiveTexture(int texture) {
        // For example, GL_TEXTURE1 selects index 1.
        unit = texture - GLES20.GL_TEXTURE0;
    }

    @Implementation
    protected static synchronized void glBindTexture(int target, int texture) {
        bound[unit] = texture;
    }

    @Implementation
    protected static synchronized void glClear(int mask) {
        // A frame starts whatever the mask is.
        frames.add(new ArrayList<Draw>());
    }

    @Implementation
    protected static synchronized void glDrawArrays(int mode, int first, int count) {
        // A draw made before any glClear opens a frame of its own.
        if (frames.isEmpty())
            frames.add(new ArrayList<Draw>());
        Draw d = new Draw();
        d.w = mvp[15];
        d.tex0 = bound[0];
        d.tex1 = bound[1];
        // color stays 0 unless a_Color has a location and that array is enabled.
        Integer color = attributes.get("a_Color");
        if (color != null && enabled.contains(color))
            d.color = arrays.get(color);
        // Keeps only the keys of the program in use and names them without the prefix: with
        // program 7, "7:u_Tex1" is listed as u_Tex1 and "17:u_Tex1" is not.
        for (Map.Entry<String, Integer> e : locations.entrySet())
            if (e.getKey().startsWith(program + ":") && uniforms.containsKey(e.getValue()))
                d.uniforms.put(e.getKey().substring(e.getKey().indexOf(':') + 1),
                        uniforms.get(e.getValue()));
        frames.get(frames.size() - 1).add(d);
    }
}
