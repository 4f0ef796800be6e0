package com.quatevo.leengl.math;

import android.opengl.Matrix;

/**
 * Vector helpers for movers and particles, and the touch-to-scene unprojection.
 */
public final class VectorMath {

	private VectorMath() {
	}

	/**
	 * The unit vector along v; a zero vector stays zero.
	 */
	public static Velocity2 normalize(Vector2 v) {
		// For example, (3, 4) has length 5 and unit (0.6, 0.8).
		float length = (float) Math.hypot(v.x, v.y);
		// Only an exact zero is caught; a tiny vector is still scaled to length 1.
		if (length == 0f)
			return new Velocity2(0f, 0f);
		return new Velocity2(v.x / length, v.y / length);
	}

	/**
	 * The way from a to b, that is b - a.
	 */
	public static Vector2 difference(Vector2 a, Vector2 b) {
		return new Vector2(b.x - a.x, b.y - a.y);
	}

	/**
	 * The point distance along v from p, that is p + v * distance.
	 */
	public static Vector2 translate(Vector2 p, Vector2 v, float distance) {
		return new Vector2(p.x + v.x * distance, p.y + v.y * distance);
	}

	public static float clamp(float value, float min, float max) {
		// When min exceeds max the result is always min.
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * The point of the model's z = 0 plane seen under a touch, in the model's own coordinates.
	 * nx and ny are the touch in normalized device coordinates (-1..1, y up) of viewport; near and
	 * far are the projection's clip distances. Gives null while there is no viewport, when the
	 * matrices can't be inverted, or when the ray meets the plane outside near..far or not at all.
	 */
	public static Vector2 unproject(float nx, float ny, float[] model, float[] view,
			float[] projection, int[] viewport, float near, float far) {
		// viewport holds x, y, width and height; an empty one means there is no surface yet.
		if (viewport == null || viewport[2] <= 0 || viewport[3] <= 0)
			return null;
		float[] modelView = new float[16];
		float[] mvp = new float[16];
		float[] inverse = new float[16];
		// view times model, then projection on top: the usual model-view-projection order.
		Matrix.multiplyMM(modelView, 0, view, 0, model, 0);
		Matrix.multiplyMM(mvp, 0, projection, 0, modelView, 0);
		if (!Matrix.invertM(inverse, 0, mvp, 0))
			return null;
		// The touch's ray from the near plane (depth -1) to the far plane (depth 1), in model space.
		float[] from = new float[4];
		float[] to = new float[4];
		Matrix.multiplyMV(from, 0, inverse, 0, new float[] { nx, ny, -1f, 1f }, 0);
		Matrix.multiplyMV(to, 0, inverse, 0, new float[] { nx, ny, 1f, 1f }, 0);
		// A w of 0 is a point at infinity, which has no place in model space.
		if (from[3] == 0f || to[3] == 0f)
			return null;
		for (int i = 0; i < 3; i++) {
			from[i] /= from[3];
			to[i] /= to[3];
		}
		float dz = to[2] - from[2];
		// A dz of 0 means the ray runs parallel to the plane.
		if (dz == 0f)
			return null;
		// t is where z reaches 0; it may fall outside 0..1, and the depth check below decides.
		float t = -from[2] / dz;
		float[] hit = { from[0] + t * (to[0] - from[0]), from[1] + t * (to[1] - from[1]), 0f, 1f };
		// The plane must be met within the visible depth: near..far in front of the eye.
		float[] eye = new float[4];
		Matrix.multiplyMV(eye, 0, modelView, 0, hit, 0);
		// Positive in front of the eye, since GL eye space looks down -z.
		float depth = -eye[2] / eye[3];
		// For example, near 1 and far 101 give a slack of 0.01, so depths 0.99..101.01 pass.
		float slack = (far - near) * 1e-4f;
		if (depth < near - slack || depth > far + slack)
			return null;
		return new Vector2(hit[0], hit[1]);
	}
}
