/*
 * Extends a textured sprite so each loaded texture can be routed to its own GL texture unit and
 * switched on or off. The textureUnits array runs parallel to the base textureIds, one slot per
 * texture index: loadTextures sizes it, appendTextures grows it, and releaseTextures drops it.
 * bindTextureToUnit fills a slot, and bindTextures then activates, binds and wires a sampler
 * uniform for every enabled slot.
 */
package com.quatevo.leengl.wallpaper;

import android.opengl.GLES20;

import java.util.Arrays;

public class MultiTextureSprite extends TexturedSprite
{
	/**
	 * Indexed by texture index, not by GL unit; a null slot means that texture has never been
	 * bound and is skipped when drawing.
	 */
	private TextureUnit[] textureUnits;
	
	public MultiTextureSprite(LeenSurfaceView view, float width, float height)
	{
		super(view, width, height);
	}
	
	@Override
	protected void bindTextures()
	{
		// For each enabled slot the unit is made active before glBindTexture, so the texture lands
		// on that unit. Example: index 1 bound to unit 1 activates GL_TEXTURE1, sets sampler
		// u_Tex2 to 1, then binds textureIds[1].
		for (int i = 0; i < textureUnits.length; i++)
		{
			if (textureUnits[i] == null || !textureUnits[i].enabled)
				continue;
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnits[i].unit);
			GLES20.glUniform1i(getUniformLocation("u_Tex" + (textureUnits[i].unit + 1)), textureUnits[i].unit);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[textureUnits[i].textureIndex]);
		}
	}
	
	/**
	 * loadTextures must run first, since it allocates textureUnits. A new slot starts enabled; for
	 * an existing slot only the unit changes, and its enabled flag is kept.
	 */
	public void bindTextureToUnit(int textureIndex, int unit)
	{
		if (textureIndex < 0 || textureIndex >= textureIds.length)
			throw new RuntimeException("BindTextureIndexToUnit. List index out of bounds.");
		
		if (textureUnits[textureIndex] == null)
			textureUnits[textureIndex] = new TextureUnit(this, textureIndex, unit, true);
		else
			textureUnits[textureIndex].unit = unit;
	}
	
	/**
	 * Has no effect on a texture that has not been bound to a unit yet.
	 */
	public void enableTexture(int textureIndex, boolean enabled)
	{
		if (textureIndex < 0 || textureIndex >= textureIds.length)
			throw new RuntimeException("EnableTexture. List index out of bounds.");
		
		if (textureUnits[textureIndex] != null)
			textureUnits[textureIndex].enabled = enabled;
	}
	
	@Override
	public void loadTextures(String... fileNames)
	{
		super.loadTextures(fileNames);
		// Replaces any earlier slots, so earlier unit bindings are lost on reload.
		textureUnits = new TextureUnit[fileNames.length];
	}
	
	@Override
	public void appendTextures(String... fileNames)
	{
		super.appendTextures(fileNames);
		
		int existingTextures = textureUnits.length;
		// copyOf keeps existing slots and leaves the appended ones null until they are bound.
		textureUnits = Arrays.copyOf(textureUnits, existingTextures + fileNames.length);
	}
	
	@Override
	public boolean hasTextures()
	{
		if (textureIds == null)
			return false;
		
		// Returns false when no slot is enabled, or when any enabled slot points past textureIds
		// or at id 0.
		int activeCount = 0;
		for (int i = 0; i < textureUnits.length; i++)
		{
			if (textureUnits[i] == null || !textureUnits[i].enabled)
				continue;
			
			activeCount++;
			
			// A unit whose texture was deleted has none.
			if (textureUnits[i].textureIndex >= textureIds.length
					|| textureIds[textureUnits[i].textureIndex] == 0)
				return false;
		}
		return activeCount != 0;
	}
	
	@Override
	public void releaseTextures()
	{
		super.releaseTextures();
		textureUnits = null;
	}
}
