package com.quatevo.leengl.util;

/**
 * An immutable width and height.
 */
public final class Size {
	/**
	 * Final fields: to change a size, make a new one.
	 */
	public final float width, height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}
}
