package com.quatevo.leengl.util;

/**
 * An immutable width and height, also read as the pair first (width) and second (height).
 */
public final class Size {
	public final float width, height;
	public final float first, second;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
		this.first = width;
		this.second = height;
	}
}
