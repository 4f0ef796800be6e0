/*
 * Square settings button that loads two texture files onto units 0 and 1 and is placed relative to
 * a screen corner. setX stores the horizontal follow position, and setAnchor stores the corner
 * offset plus user adjustment. placeAndDraw rebuilds the model matrix from both each frame.
 * containsPoint shifts a touch point by the scaled anchor, then tests it against a padded box
 * around the origin.
 */
package com.quatevo.wallpaper.sprite;

import android.graphics.RectF;

import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.MultiTextureSprite;

public class DirectButtonSprite extends MultiTextureSprite
{	
	private float offsetX = 0f;
	private float offsetY = 0f;
	private float scale;
	
	private Vector2 position = new Vector2();
	
	private float currentX;
	private float currentY;
	
	private Vector2 computeOffsetPoint(Vector2 point)
	{
		Vector2 offset = new Vector2();
		// Scaled by 0.35 to match the displacement applied in placeAndDraw when mapping the touch
		// into button space.
		float dx = currentX * 0.35f;
		float dy = currentY * 0.35f;

		offset.x = point.x - dx;
		offset.y = point.y - dy;

		return offset;
	}
	
	/**
	 * y is always reset to 0, so only the horizontal follow position changes.
	 */
	public void setX(float x)
	{
		this.position.x = x;
		this.position.y = 0f;
	}
	
	/**
	 * Each branch picks the sign of each offset and adds the adjustment in steps of scale.
	 * Example: topright in portrait with posX 2 gives currentX = 1.35 + 2 × scale. An unknown
	 * anchor leaves the previous position unchanged.
	 */
	public void setAnchor(String anchor, int posX, int posY)
	{
		if (anchor.equals("topleft"))
		{
			currentX = - offsetX + posX * scale;
			currentY = offsetY + posY * scale;
		}
		if (anchor.equals("topright"))
		{
			currentX = offsetX + posX * scale;
			currentY = offsetY + posY * scale;
		}
		if (anchor.equals("bottomleft"))
		{
			currentX = - offsetX + posX * scale;
			currentY = - offsetY + posY * scale;
		}
		if (anchor.equals("bottomright"))
		{
			currentX = offsetX + posX * scale;
			currentY = - offsetY + posY * scale;
		}
	}
	
	public DirectButtonSprite(LeenSurfaceView view, float width, int program, float offsetX, float offsetY)
	{
		super(view, width, width);
		
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		
		this.currentX = offsetX;
		this.currentY = offsetY;
		
		// A tenth of the width, so each adjustment step moves the button by a tenth of its size.
		scale = getSize().width / 10;
		
		createBuffers();
		setProgram(program);
		
		String[] textures = {
				"Settings.pkm",
				"Settings_alpha.pkm"
		};
		
		loadTextures(textures);
		// Index 0 goes to unit 0 and sampler u_Tex1, and index 1 to unit 1 and sampler u_Tex2.
		// Calling this after loadTextures is required, because that call allocates the slots.
		bindTextureToUnit(0, 0);
		bindTextureToUnit(1, 1);
	}
	
	public boolean containsPoint(Vector2 point)
	{
		if (point == null)
			return false;
		
		point = computeOffsetPoint(point);
		
		RectF bounds = new RectF();
		// Pads the box by 0.1 on every side: a 0.3-wide sprite accepts points from -0.25 to 0.25.
		// RectF.contains excludes the right and bottom edges.
		bounds.left = -(getSize().width / 2 + 0.1f);
		bounds.right = getSize().width / 2 + 0.1f;
		bounds.top = -(getSize().height / 2 + 0.1f);
		bounds.bottom = getSize().height / 2 + 0.1f;
		
		return bounds.contains(point.x, point.y);
	}
	
	@Override
	protected float[] buildVertices()
	{
		float halfSizeX = getSize().width / 2;
		float halfSizeY = getSize().height / 2;
		
		// Twelve floats per vertex with NaN in the padding slots. The corners run top-left,
		// bottom-left, top-right, bottom-right, with alpha 0.75, and v = 0 maps the texture's
		// first row to the top edge.
		return new float[] {
				// x, y, z, padding, r, g, b, a, u, v, padding, padding
				
		    	-halfSizeX, halfSizeY, 1f, Float.NaN, 1f, 1f, 1f, 0.75f, 0f, 0f, Float.NaN, Float.NaN,
		    	-halfSizeX,-halfSizeY, 1f, Float.NaN, 1f, 1f, 1f, 0.75f, 0f, 1f, Float.NaN, Float.NaN,
		    	 halfSizeX, halfSizeY, 1f, Float.NaN, 1f, 1f, 1f, 0.75f, 1f, 0f, Float.NaN, Float.NaN,
		    	 halfSizeX,-halfSizeY, 1f, Float.NaN, 1f, 1f, 1f, 0.75f, 1f, 1f, Float.NaN, Float.NaN
			};
	}
	
	public void placeAndDraw()
	{
		resetModelMatrix();
		// Recomputed from the identity each frame, so earlier translations never accumulate; the
		// button sits at depth -4.
		translate(position.x + currentX, position.y + currentY, -4f);
		
		draw();
	}
}
