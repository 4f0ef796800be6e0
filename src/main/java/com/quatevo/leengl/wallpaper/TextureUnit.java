package com.quatevo.leengl.wallpaper;

/**
 * Pairs one texture index with the GL unit it is bound to and whether it takes part in drawing.
 */
class TextureUnit
{
	final MultiTextureSprite owner;
	public int textureIndex;
	public int unit;
	public boolean enabled;
	
	public TextureUnit(MultiTextureSprite owner, int textureIndex, int textureUnit, boolean enabled)
	{
		this.owner = owner;
		this.textureIndex = textureIndex;
		this.unit = textureUnit;
		this.enabled = enabled;
	}
}
