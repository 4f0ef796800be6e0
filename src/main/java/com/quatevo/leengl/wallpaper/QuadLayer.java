package com.quatevo.leengl.wallpaper;

import android.opengl.GLES20;

import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.util.Size;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One layer of a scene: named quads drawn in the order they were added, with the layer's program.
 * A quad is placed against the edge of another (the chain of anchored quads is centred on the
 * layer), or at a position from another quad or from the layer's origin; the layer's scroll offset
 * moves all of them. Subclasses set their uniforms in onAfterDraw, which runs with the program in
 * use right before each quad is drawn.
 */
public abstract class QuadLayer implements TimeListener {

    /**
     * Read by the scene: a layer that is not visible is not drawn.
     */
    public boolean visible = true;

    /**
     * Read by the layer itself: while false, draw draws nothing.
     */
    public boolean layerVisible = true;

    private int program;

    private float depth;

    private float scrollX;

    private float scrollY;

    private float[] viewMatrix;

    private float[] projectionMatrix;

    /**
     * Both collections are filled by addQuad and cleared by reset. A repeated name repoints the
     * map, but the earlier quad stays in the list and is still drawn.
     */
    private final ArrayList<Quad> quads = new ArrayList<Quad>();

    private final Hashtable<String, Quad> quadsByName = new Hashtable<String, Quad>();

    /**
     * Texture changes asked for off the GL thread, made at the start of the next draw.
     */
    private final ArrayList<Runnable> pending = new ArrayList<Runnable>();

    private static class Quad {
        String name;
        TexturedSprite sprite;
        float depth;
        EdgeAlignment anchor;
        Vector2 position;
        String relativeTo;
        /**
         * The centre worked out by layout, before the scroll offset is added.
         */
        Vector2 placed = new Vector2();
    }

    public QuadLayer(int program) {
        this.program = program;
    }

    protected abstract TexturedSprite createSprite(LeenSurfaceView view, float width, float height);

    public abstract void applySetting(String name, boolean visible);

    public abstract String getLayerName();

    /**
     * Runs for every quad before it is placed and its uniforms are set; the quad's model matrix
     * already holds its place, so transforms here are in the quad's own frame.
     */
    protected void onBeforeDraw(String name) {
    }

    protected void onAfterDraw(String name) {
    }

    public void addQuad(LeenSurfaceView view, String name, float width, float height) {
        Quad quad = new Quad();
        quad.name = name;
        // A new quad takes the layer's current depth.
        quad.depth = this.depth;
        quad.sprite = createSprite(view, width, height);
        quad.sprite.createBuffers();
        quad.sprite.setProgram(this.program);
        // Before the first setMatrices a new sprite gets no matrices here; setMatrices passes them
        // on to every quad later.
        if (this.viewMatrix != null) {
            quad.sprite.setMatrices(this.viewMatrix, this.projectionMatrix);
        }
        this.quads.add(quad);
        this.quadsByName.put(name, quad);
    }

    public String getName() {
        // The last added quad's name, or null when the layer is empty.
        return this.quads.isEmpty() ? null : this.quads.get(this.quads.size() - 1).name;
    }

    public String getPreviousName() {
        return this.quads.size() < 2 ? null : this.quads.get(this.quads.size() - 2).name;
    }

    public String getNameAt(int i) {
        return this.quads.get(i).name;
    }

    public int getQuadCount() {
        return this.quads.size();
    }

    public TexturedSprite getQuad(String name) {
        Quad quad = this.quadsByName.get(name);
        // Null for an unknown name; the callers below that use the result directly need a name
        // that exists.
        return quad == null ? null : quad.sprite;
    }

    /**
     * The model matrix the quad was last drawn with.
     */
    public float[] getQuadModelMatrix(String name) {
        // Rebuilt at each draw from the scroll, place and depth, then changed by onBeforeDraw.
        return getQuad(name).getModelMatrix();
    }

    /**
     * Places the quad against the given edge of relativeTo; with no relativeTo it starts a chain.
     */
    public void setQuadAnchor(String name, EdgeAlignment edge, String relativeTo) {
        Quad quad = this.quadsByName.get(name);
        quad.anchor = edge;
        quad.position = null;
        quad.relativeTo = relativeTo;
        // Every change lays out all quads again, since moving one can shift the whole centred
        // chain.
        layout();
    }

    /**
     * Places the quad's centre at position from the centre of relativeTo, or from the layer's
     * origin when relativeTo is null.
     */
    public void setQuadPosition(String name, Vector2 position, String relativeTo) {
        Quad quad = this.quadsByName.get(name);
        quad.anchor = null;
        // Copied, so the caller can reuse its vector.
        quad.position = new Vector2(position);
        quad.relativeTo = relativeTo;
        layout();
    }

    /**
     * Where name lies from relativeTo, centre to centre.
     */
    public Vector2 measureOffset(String name, String relativeTo) {
        // Uses centres from the last layout, without the scroll; for example, (2, 1) and (-1, 1)
        // give (3, 0).
        Vector2 a = this.quadsByName.get(name).placed;
        Vector2 b = this.quadsByName.get(relativeTo).placed;
        return new Vector2(a.x - b.x, a.y - b.y);
    }

    public void setQuadDepth(String name, float d) {
        this.quadsByName.get(name).depth = d;
        // The layer sorts by its farthest quad.
        float farthest = d;
        // A smaller depth counts as farther: quads at -2 and -5 give the layer -5.
        for (Quad quad : this.quads) {
            farthest = Math.min(farthest, quad.depth);
        }
        this.depth = farthest;
    }

    /**
     * Sets the layer's depth and moves every quad to it.
     */
    public void setDepth(float d) {
        // Also becomes the depth of quads added later.
        this.depth = d;
        for (Quad quad : this.quads) {
            quad.depth = d;
        }
    }

    public float getDepth() {
        return this.depth;
    }

    public void setQuadTextures(String name, String... textures) {
        // Unlike delete and append, this runs at once rather than at the next draw.
        getQuad(name).loadTextures(textures);
    }

    public void unloadTextures() {
        for (Quad quad : this.quads) {
            quad.sprite.releaseTextures();
        }
    }

    /**
     * Drops the quad's texture at index; later textures move down one place. Made at the next
     * draw, on the GL thread.
     */
    public void deleteQuadTexture(final String name, final int index) {
        // The lock guards pending between the caller's thread and the draw on the GL thread.
        synchronized (this.pending) {
            this.pending.add(new Runnable() {
                @Override
                public void run() {
                    // The quad is looked up when the change runs, so it must still exist then.
                    getQuad(name).deleteTexture(index);
                }
            });
        }
    }

    /**
     * Loads textures after the quad's present ones. Started at the next draw, after any earlier
     * deleteQuadTexture.
     */
    public void appendQuadTextures(final String name, final String[] textures) {
        synchronized (this.pending) {
            this.pending.add(new Runnable() {
                @Override
                public void run() {
                    getQuad(name).appendTextures(textures);
                }
            });
        }
    }

    public void setProgram(int p) {
        // draw sets the program on every sprite again, so this mostly matters for work done before
        // the next draw.
        this.program = p;
        for (Quad quad : this.quads) {
            quad.sprite.setProgram(p);
        }
    }

    public void setScrollOffset(float x, float y) {
        // Added to every quad's place at draw time; the layout itself is untouched.
        this.scrollX = x;
        this.scrollY = y;
    }

    public void setMatrices(float[] view, float[] projection) {
        // Held here, not copied, so quads added later get the same arrays.
        this.viewMatrix = view;
        this.projectionMatrix = projection;
        for (Quad quad : this.quads) {
            quad.sprite.setMatrices(view, projection);
        }
    }

    public void setUniform1f(String name, float v) {
        // Looks the location up on every call and needs the program in use, which holds inside
        // onAfterDraw. A name the program lacks gives location -1, which GL ignores.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(this.program, name), v);
    }

    public void setUniform3f(String name, float x, float y, float z) {
        GLES20.glUniform3f(GLES20.glGetUniformLocation(this.program, name), x, y, z);
    }

    public void setUniform4f(String name, float x, float y, float z, float w) {
        GLES20.glUniform4f(GLES20.glGetUniformLocation(this.program, name), x, y, z, w);
    }

    /**
     * True once every quad has its textures.
     */
    public boolean isReady() {
        // An empty layer counts as ready.
        for (Quad quad : this.quads) {
            if (!quad.sprite.hasTextures()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the quads in the order they were added. Every quad goes through onBeforeDraw, so its
     * animation keeps time, but a disabled one is not drawn.
     */
    public void draw() {
        // Changes run in the order they were asked for, before anything is drawn, even when the
        // layer is hidden.
        synchronized (this.pending) {
            for (Runnable change : this.pending) {
                change.run();
            }
            this.pending.clear();
        }
        // A hidden layer skips onBeforeDraw as well, so its animation does not advance.
        if (!this.layerVisible) {
            return;
        }
        GLES20.glUseProgram(this.program);
        for (Quad quad : this.quads) {
            TexturedSprite sprite = quad.sprite;
            // Set on every draw, so a setProgram between frames takes effect.
            sprite.setProgram(this.program);
            sprite.resetModelMatrix();
            // For example, scroll (0.5, 0), place (-1, 2) and depth -3 translate by (-0.5, 2, -3).
            sprite.translate(this.scrollX + quad.placed.x, this.scrollY + quad.placed.y, quad.depth);
            onBeforeDraw(quad.name);
            // Checked after onBeforeDraw, so changes it makes to the sprite count for this frame.
            if (!sprite.isEnabled() || !sprite.isVisible()) {
                continue;
            }
            onAfterDraw(quad.name);
            // onAfterDraw sets uniforms just before the draw call, with this layer's program in
            // use.
            sprite.draw();
        }
    }

    /**
     * Frees the quads' textures and buffers; the layer draws nothing after this.
     */
    public void reset() {
        for (Quad quad : this.quads) {
            quad.sprite.destroy();
        }
        this.quads.clear();
        this.quadsByName.clear();
        synchronized (this.pending) {
            // Pending changes are dropped too, since they name quads that no longer exist.
            this.pending.clear();
        }
    }

    /**
     * Works out every quad's centre from the anchors and positions. The anchored quads are
     * chained from the layer's origin, then shifted so that together they are centred on it.
     */
    private void layout() {
        // These start inverted so the first anchored quad sets all four edges; with no anchored
        // quads the centring loop has nothing to move.
        float left = Float.MAX_VALUE, right = -Float.MAX_VALUE;
        float bottom = Float.MAX_VALUE, top = -Float.MAX_VALUE;
        for (Quad quad : this.quads) {
            if (quad.anchor == null) {
                continue;
            }
            // A missing or unknown relativeTo puts the quad at the origin, starting a chain.
            Quad ref = quad.relativeTo == null ? null : this.quadsByName.get(quad.relativeTo);
            // Quads are handled in the order they were added, so a quad anchored to one added
            // later uses that quad's centre from the previous layout.
            quad.placed = ref == null ? new Vector2() : alignTo(quad, ref);
            Size size = quad.sprite.getSize();
            left = Math.min(left, quad.placed.x - size.width / 2f);
            right = Math.max(right, quad.placed.x + size.width / 2f);
            bottom = Math.min(bottom, quad.placed.y - size.height / 2f);
            top = Math.max(top, quad.placed.y + size.height / 2f);
        }
        for (Quad quad : this.quads) {
            if (quad.anchor != null) {
                // For example, two 2-wide quads, A at 0 and B right of A at 2, span -1..3, so both
                // shift by -1 to -1 and 1.
                quad.placed = new Vector2(quad.placed.x - (left + right) / 2f,
                        quad.placed.y - (bottom + top) / 2f);
            }
        }
        // Positioned quads come last, so they measure from the anchored quads' final centres.
        for (Quad quad : this.quads) {
            if (quad.anchor == null) {
                quad.placed = positionOf(quad);
            }
        }
    }

    private Vector2 alignTo(Quad quad, Quad ref) {
        Size size = quad.sprite.getSize();
        Size refSize = ref.sprite.getSize();
        // The centre-to-centre gap of two touching quads: widths 2 and 4 give 3.
        float dx = (refSize.width + size.width) / 2f;
        float dy = (refSize.height + size.height) / 2f;
        switch (quad.anchor) {
            case LeftOf:
                return new Vector2(ref.placed.x - dx, ref.placed.y);
            case RightOf:
                return new Vector2(ref.placed.x + dx, ref.placed.y);
            case TopOf:
                return new Vector2(ref.placed.x, ref.placed.y + dy);
            // Every other edge puts the quad below ref.
            default:
                return new Vector2(ref.placed.x, ref.placed.y - dy);
        }
    }

    private Vector2 positionOf(Quad quad) {
        if (quad.anchor != null) {
            // Anchored quads already hold their final centre.
            return quad.placed;
        }
        Vector2 p = quad.position == null ? new Vector2() : new Vector2(quad.position);
        Quad ref = quad.relativeTo == null ? null : this.quadsByName.get(quad.relativeTo);
        // A quad relative to itself counts from the origin; other relativeTo chains must end,
        // since each step recurses.
        if (ref != null && ref != quad) {
            // The reference is resolved first, so relative positions add up: (1, 0) from a quad at
            // (2, 3) gives (3, 3).
            Vector2 base = positionOf(ref);
            p.set(p.x + base.x, p.y + base.y);
        }
        return p;
    }
}
