/*
 * A textured rectangle drawn with OpenGL ES 2.0. createBuffers builds four interleaved vertices
 * into a vertex buffer object. loadTextures and appendTextures start async ETC1 loads whose
 * onTextureLoaded callbacks fill textureIds by slot index. Model transforms accumulate in
 * modelMatrix, and draw multiplies it with the shared view and projection matrices before binding
 * program, texture, buffer and attributes and drawing a triangle strip. Listeners are told once
 * every slot holds a texture, and destroy frees the GL objects.
 */
package com.quatevo.leengl.wallpaper;

import android.opengl.ETC1;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.quatevo.leengl.util.Size;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class TexturedSprite implements TextureCallback {
	
	/**
	 * Buffer name from createBuffers; 0 before that.
	 */
	private int bufferId;
	
	/**
	 * 0 until setProgram; draw does nothing while glIsProgram rejects it.
	 */
	private int programId;
	
    /**
     * Starts all zeros, not identity. resetModelMatrix must run before translate, rotate or scale
     * give a usable transform.
     */
    private final float[] modelMatrix = new float[16];
    
    /**
     * Recomputed in every uploadMatrices call.
     */
    private final float[] mvpMatrix = new float[16];
    
    private final float[] viewModelMatrix = new float[16];
    
    /**
     * Only stored and returned here; draw does not check it.
     */
    private boolean visible = true;
    
    private boolean enabled = true;
    
    /**
     * Weak references, so registration does not keep a listener reachable.
     */
    private ArrayList<WeakReference<QuadListener>> listeners;
    
    private LeenSurfaceView view;
    
    protected FloatBuffer vertexBuffer;
    
    protected Size size;
    
    /**
     * Held by reference, not copied, so later edits to the caller's array show up at the next
     * draw.
     */
    private float[] viewMatrix;
    
    private float[] projectionMatrix;
    
    /**
     * One GL texture name per slot; 0 means the load has not finished. It is null before
     * loadTextures and after releaseTextures.
     */
    protected int[] textureIds;
    
    public TexturedSprite(LeenSurfaceView view) {
        this.view = view;
    }
    
    public TexturedSprite(LeenSurfaceView view, float w, float h) {
        this(view);
        this.size = new Size(w, h);
    }
    
    /**
     * GL needs a direct buffer in native byte order, 4 bytes per float. Position is reset to 0 so
     * reads start at the first float.
     */
    private void uploadVertices(float[] verts) {
        if (this.vertexBuffer != null) {
            this.vertexBuffer.clear();
            this.vertexBuffer = null;
        }
        this.vertexBuffer = ByteBuffer.allocateDirect(verts.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        this.vertexBuffer.put(verts).position(0);
    }
    
    /**
     * Returns at the first empty slot, so listeners are told only once every texture has arrived.
     * Cleared references are skipped.
     */
    private void notifyLoaded() {
        if (this.listeners == null || this.listeners.size() == 0) {
            return;
        }
        for (int id : this.textureIds) {
            if (id == 0) {
                return;
            }
        }
        for (WeakReference<QuadListener> ref : this.listeners) {
            QuadListener listener = ref.get();
            if (listener == null) {
            } else {
                listener.onQuadEvent(this);
            }
        }
    }
    
    /**
     * Looked up by name on each call against the current program.
     */
    public int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(this.programId, name);
    }
    
    /**
     * Binds only slot 0, on unit 0, to the sampler u_Tex1; subclasses using more slots must
     * override this.
     */
    protected void bindTextures() {
        if (this.textureIds == null) {
            return;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glUniform1i(getUniformLocation("u_Tex1"), 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
    }
    
    /**
     * Matrix.translateM multiplies on the right, so the offset is applied in the sprite's local
     * frame. After scale(2,2,1), translate(1,0,0) moves 2 units.
     */
    public void translate(float x, float y, float z) {
        Matrix.translateM(this.modelMatrix, 0, x, y, z);
    }
    
    /**
     * Only stores the id; glUseProgram happens in draw.
     */
    public void setProgram(int p) {
        if (this.programId == p) {
            return;
        }
        this.programId = p;
    }

	@Override
	public void onTextureLoaded(ETC1Util.ETC1Texture texture, Object object) {
		// Needs a current GL context on the calling thread. The texture uses linear filtering,
		// edge clamping and a single ETC1 RGB level with no mipmaps.
		int[] tex_ids = new int[1];
        GLES20.glGenTextures(1, tex_ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex_ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glCompressedTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, ETC1.ETC1_RGB8_OES,
                texture.getWidth(), texture.getHeight(), 0,
                texture.getData().remaining(),
                texture.getData());
        if (this.textureIds != null) {
            // The tag is the slot index given in loadTextures or appendTextures. A result arriving
            // after releaseTextures is not recorded, and its texture is deleted again.
            this.textureIds[((Integer) object).intValue()] = tex_ids[0];
        } else {
            GLES20.glDeleteTextures(1, tex_ids, 0);
        }
        // Called after each result, but listeners fire only once the last slot is non-zero.
        notifyLoaded();
	}
	
	public void setEnabled(boolean b) {
        this.enabled = b;
    }
	
	public void setViewMatrix(float[] m) {
        this.viewMatrix = m;
    }
	
	public void setMatrices(float[] view, float[] proj) {
        setViewMatrix(view);
        setProjectionMatrix(proj);
    }
	
	 public void loadTextures(String... texNames) {
	        // Slots are sized and zeroed before any load starts, so callbacks can write by index.
	        // Without a view, the slots stay 0 and nothing loads.
	        this.textureIds = new int[texNames.length];
	        if (this.view == null) {
	            return;
	        }
	        // A new loader per call, and each name gets its own thread through loadAsync. Results
	        // can arrive in any order, which is why each carries its slot index.
	        TextureLoader loader = TextureLoader.forView(this.view);
	        loader.setListener(this);
	        for (int i = 0; i < texNames.length; i++) {
	            loader.loadAsync(texNames[i], Integer.valueOf(i));
	        }
	    }
	 
	 protected int getAttribLocation(String attributeName) {
	        return GLES20.glGetAttribLocation(this.programId, attributeName);
	    }
	 
	 /**
	  * Each call multiplies on the right, giving model × T(-x,-y) × R × T(x,y). The point left
	  * fixed is (-x, -y) in model space.
	  */
	 public void rotateZ(float x, float y, float degrees) {
	        Matrix.translateM(this.modelMatrix, 0, -x, -y, 0f);
	        Matrix.rotateM(this.modelMatrix, 0, degrees, 0f, 0f, 1f);
	        Matrix.translateM(this.modelMatrix, 0, x, y, 0f);
	    }
	 
	 /**
	  * Later ids shift down one slot and the array shrinks. For example, [5,7,9] with idx 1
	  * becomes [5,9], and texture 7 is deleted.
	  */
	 public void deleteTexture(int idx) {
	        if (this.textureIds == null) {
	            return;
	        }
	        int texture_id = this.textureIds[idx];
	        for (int i = idx; i < this.textureIds.length - 1; i++) {
	            this.textureIds[i] = this.textureIds[i + 1];
	        }
	        this.textureIds = Arrays.copyOf(this.textureIds, this.textureIds.length - 1);
	        int[] textures = new int[]{texture_id};
	        GLES20.glDeleteTextures(1, textures, 0);
	    }
	 
	 public void setProjectionMatrix(float[] m) {
	        this.projectionMatrix = m;
	    }
	 
	 /**
	  * Requires an existing textureIds array from loadTextures. With 2 slots, appending 3 names
	  * grows it to 5 and tags the loads 2, 3 and 4.
	  */
	 public void appendTextures(String... texNames) {
	        if (this.view == null) {
	            return;
	        }
	        int first = this.textureIds.length;
	        this.textureIds = Arrays.copyOf(this.textureIds, this.textureIds.length + texNames.length);
	        TextureLoader loader = TextureLoader.forView(this.view);
	        loader.setListener(this);
	        for (int i = 0; i < texNames.length; i++) {
	            loader.loadAsync(texNames[i], Integer.valueOf(first + i));
	        }
	    }
	 
	 public boolean hasTextures() {
	        // Only slot 0 is checked; with every texture deleted there is none.
	        return this.textureIds != null && this.textureIds.length > 0 && this.textureIds[0] != 0;
	    }
	 
	 /**
	  * Deletes every slot's texture in one call, including zero slots, which GL ignores.
	  */
	 public void releaseTextures() {
	        if (this.textureIds == null || this.textureIds.length <= 0) {
	            return;
	        }
	        GLES20.glDeleteTextures(this.textureIds.length, this.textureIds, 0);
	        this.textureIds = null;
	    }
	 
	 /**
	  * Same translate-rotate-translate pattern as rotateZ, about the Y axis, with the offset in x
	  * and z.
	  */
	 public void rotateY(float x, float z, float degrees) {
	        Matrix.translateM(this.modelMatrix, 0, -x, 0f, -z);
	        Matrix.rotateM(this.modelMatrix, 0, degrees, 0f, 1f, 0f);
	        Matrix.translateM(this.modelMatrix, 0, x, 0f, z);
	    }
	 
	 protected String getPositionName() {
	        return "a_Position";
	    }
	 
	 /**
	  * Same pattern about the X axis, with the offset in y and z.
	  */
	 public void rotateX(float y, float z, float degrees) {
	        Matrix.translateM(this.modelMatrix, 0, 0f, -y, -z);
	        Matrix.rotateM(this.modelMatrix, 0, degrees, 1f, 0f, 0f);
	        Matrix.translateM(this.modelMatrix, 0, 0f, y, z);
	    }
	 
	 protected String getColorName() {
	        return "a_Color";
	    }
	 
	 /**
	  * Right-multiplied like translate, so it scales the sprite's local axes.
	  */
	 public void scale(float x, float y, float z) {
	        Matrix.scaleM(this.modelMatrix, 0, x, y, z);
	    }
	 
	 protected String getTexCoordName() {
	        return "a_TexCoord";
	    }
	 
	 public Size getSize() {
	        return this.size;
	    }
	 
	 /**
	  * Returns the live array; changes by the caller alter the next draw.
	  */
	 public float[] getModelMatrix() {
	        return this.modelMatrix;

	    }
	 
	 /**
	  * Queries GL state on each call, so it reflects programs bound by any other sprite.
	  */
	 public int getCurrentProgram() {
	        int[] used_id = new int[1];
	        GLES20.glGetIntegerv(GLES20.GL_CURRENT_PROGRAM, used_id, 0);
	        return used_id[0];
	    }
	 
	 public boolean isVisible() {
	        return this.visible;
	    }
	 
	 public boolean isEnabled() {
	        return this.enabled;
	    }
	 
	 /**
	  * Clears each reference before dropping the list, so no notification can reach an old
	  * listener.
	  */
	 public void clearListeners() {
	        if (this.listeners == null) {
	            return;
	        }
	        for (WeakReference<QuadListener> ref : this.listeners) {
	            ref.clear();
	        }
	        this.listeners.clear();
	        this.listeners = null;
	    }
	    
	    /**
	     * Needs size to be set, as the two-size constructor does. 48 floats × 4 gives 192 bytes.
	     * The buffer is unbound afterwards so later client-side calls are not affected.
	     */
	    public void createBuffers() {
	        uploadVertices(buildVertices());
	        int[] buffers = new int[1];
	        GLES20.glGenBuffers(1, buffers, 0);
	        this.bufferId = buffers[0];
	        bindBuffer();
	        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.vertexBuffer.capacity() * 4, this.vertexBuffer,
	                GLES20.GL_DYNAMIC_DRAW);
	        unbindBuffer();
	    }
	    
	    /**
	     * Also safe before createBuffers, since GL ignores buffer name 0.
	     */
	    public void destroy() {
	        clearListeners();
	        releaseTextures();
	        int[] is = new int[]{this.bufferId};
	        GLES20.glDeleteBuffers(1, is, 0);
	        if (this.vertexBuffer != null) {
	            this.vertexBuffer.clear();
	            this.vertexBuffer = null;
	        }
	    }
	    
	    /**
	     * Must run before the first transform, since the matrix starts as all zeros.
	     */
	    public void resetModelMatrix() {
	        Matrix.setIdentityM(this.modelMatrix, 0);
	    }
	    
	    /**
	     * Skips the frame when slot 0 is empty or the program is invalid. glUseProgram runs only
	     * when another program is current.
	     */
	    public void draw() {
	        if (hasTextures() && isProgramValid()) {
	            if (getCurrentProgram() != this.programId) {
	                GLES20.glUseProgram(this.programId);
	            }
	            uploadMatrices();
	            bindTextures();
	            bindBuffer();
	            enableAttributes();
	            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	            unbindBuffer();
	        }
	    }

		/**
		 * Builds a rectangle centred on the origin, at z = 1. A 2 × 1 size gives x from -1 to 1
		 * and y from -0.5 to 0.5.
		 */
		protected float[] buildVertices() {
	        float left = -this.size.width / 2f;
	        float right = this.size.width / 2f;
	        float top = this.size.height / 2f;
	        float bottom = -this.size.height / 2f;
	        // 4 vertices of 12 floats. enableAttributes reads floats 0–2 as position, 4–7 as
	        // colour and 8–9 as texture coordinates, so floats 3, 10 and 11 are not read.
	        float[] verts = new float[48];
	        // Order is top-left, bottom-left, top-right, bottom-right, as a triangle strip needs.
	        // Texture coordinates run from (0,0) at top-left to (1,1) at bottom-right.
	        verts[0] = left;
	        verts[1] = top;
	        verts[2] = 1f;
	        verts[3] = Float.NaN;
	        verts[4] = 1f;
	        verts[5] = 1f;
	        verts[6] = 1f;
	        verts[7] = 1f;
	        verts[8] = 0f;
	        verts[9] = 0f;
	        verts[10] = Float.NaN;
	        verts[11] = Float.NaN;
	        verts[12] = left;
	        verts[13] = bottom;
	        verts[14] = 1f;
	        verts[15] = Float.NaN;
	        verts[16] = 1f;
	        verts[17] = 1f;
	        verts[18] = 1f;
	        verts[19] = 1f;
	        verts[20] = 0f;
	        verts[21] = 1f;
	        verts[22] = Float.NaN;
	        verts[23] = Float.NaN;
	        verts[24] = right;
	        verts[25] = top;
	        verts[26] = 1f;
	        verts[27] = Float.NaN;
	        verts[28] = 1f;
	        verts[29] = 1f;
	        verts[30] = 1f;
	        verts[31] = 1f;
	        verts[32] = 1f;
	        verts[33] = 0f;
	        verts[34] = Float.NaN;
	        verts[35] = Float.NaN;
	        verts[36] = right;
	        verts[37] = bottom;
	        verts[38] = 1f;
	        verts[39] = Float.NaN;
	        verts[40] = 1f;
	        verts[41] = 1f;
	        verts[42] = 1f;
	        verts[43] = 1f;
	        verts[44] = 1f;
	        verts[45] = 1f;
	        verts[46] = Float.NaN;
	        verts[47] = Float.NaN;
	        return verts;
	    }
		
		/**
		 * False for id 0, so draw waits until setProgram gives a real program.
		 */
		protected boolean isProgramValid() {
	        return GLES20.glIsProgram(this.programId);
	    }
		
		protected void uploadMatrices() {
	        // The result is projection * view * model. Both matrices must be set before the first
	        // draw.
	        // The result must not share an array with an operand, so view * model goes to its own.
	        Matrix.multiplyMM(this.viewModelMatrix, 0, this.viewMatrix, 0, this.modelMatrix, 0);
	        Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.viewModelMatrix, 0);
	        GLES20.glUniformMatrix4fv(getUniformLocation("u_MVPMatrix"), 1, false, this.mvpMatrix, 0);
	    }
		
		protected void enableAttributes() {
	        int color_handle;
	        int pos_handle;
	        // 12 floats (48 bytes) per vertex
	        int stride = 48;
	        // Offsets match buildVertices: position at byte 0, colour at byte 16, texture
	        // coordinates at byte 32. An attribute the shader lacks returns -1 and is skipped.
	        if (usesPosition() && (pos_handle = getAttribLocation(getPositionName())) != -1) {
	            GLES20.glEnableVertexAttribArray(pos_handle);
	            GLES20.glVertexAttribPointer(pos_handle, 3, GLES20.GL_FLOAT, false, stride, 0);
	        }
	        if (usesColor() && (color_handle = getAttribLocation(getColorName())) != -1) {
	            GLES20.glEnableVertexAttribArray(color_handle);
	            GLES20.glVertexAttribPointer(color_handle, 4, GLES20.GL_FLOAT, false, stride, 16);
	        } else if (!usesColor() && (color_handle = getAttribLocation(getColorName())) != -1) {
	            // GL keeps an array enabled until it is disabled: without it the sprite reads the
	            // constant default colour (alpha 1), not the array a sprite before it enabled.
	            GLES20.glDisableVertexAttribArray(color_handle);
	        }
	        // Unlike colour, this array is left enabled when a subclass turns it off.
	        if (usesTexCoord()) {
	            int texCoord_handle = getAttribLocation(getTexCoordName());
	            if (texCoord_handle != -1) {
	                GLES20.glEnableVertexAttribArray(texCoord_handle);
	                GLES20.glVertexAttribPointer(texCoord_handle, 2, GLES20.GL_FLOAT, false, stride, 32);
	            }
	        }
	    }
		
		 /**
		  * Draw binds this before the attribute pointers, since their offsets are relative to the
		  * bound buffer.
		  */
		 protected void bindBuffer() {
		        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferId);
		    }
		 
		 protected void unbindBuffer() {
		        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		    }
		 
		 /**
		  * These three default to true; subclasses override them to leave attributes out.
		  */
		 protected boolean usesPosition() {
		        return true;
		    }
		 
		 protected boolean usesColor() {
		        return true;
		    }
		 
		 protected boolean usesTexCoord() {
		        return true;
		    }
}
