/*
 * Animates a fixed number of items scrolling horizontally across a band from startPosition to
 * endPosition, taking their pace and sign from PulseClock. Sequences live in a static registry
 * keyed by a SceneBase's hash code and a name, and update(name, sb) runs one frame by giving every
 * filled slot to a SequenceTask on a thread pool and waiting for them all. Slots start empty and
 * fill one at a time: the newest item, the focus, spawns the next once it has moved margin into
 * the band. An item leaving one end is placed again at the other with a new height and speed.
 */
package com.quatevo.leengl.schedule;

import android.os.SystemClock;

import com.quatevo.leengl.math.MathUtil;
import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.wallpaper.SceneBase;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SceneSequence {
	/**
	 * The outer key is SceneBase.hashCode(), so two scenes with equal hash codes share one table
	 * of names.
	 */
	private static Hashtable<Integer, Hashtable<String, SceneSequence>> sequences = new Hashtable<Integer, Hashtable<String, SceneSequence>>();
	
	private Vector2[] items;
	private float segmentLength, startPosition, endPosition, baseSegmentLength,
			basePosition, minValue, maxValue, margin;
	private float[] speeds;
	private int count = 0;
	/**
	 * Base speed of each item; init overwrites this value with its speed argument.
	 */
	private float jitter = 0.003f;
	private ExecutorService executor;
	/**
	 * Slot of the most recently placed item, or -1 once every slot is filled and spawning has
	 * stopped.
	 */
	private int focusIndex;
	private Hashtable<Integer, SequenceTask> tasks;

	/**
	 * now and lastTime are uptime milliseconds; a lastTime of 0 marks a sequence that has not yet
	 * run a frame.
	 */
	private long now = 0L;
	private long lastTime = 0L;
	private float scale = 1;
	private float scaleSpeed = 0.001f;
	private float targetScale;
	private boolean scaling = false;

	public static Vector2 getItem(String name, SceneBase sb, int index) {
		SceneSequence s = find(name, sb);
		if (s == null)
			return Vector2.zero();
		return s.itemAt(index);
	}

	public static SceneSequence find(String name, SceneBase sb) {
		if (!sequences.containsKey(sb.hashCode()))
			return null;
		Hashtable<String, SceneSequence> t = sequences.get(sb.hashCode());
		if (t == null)
			return null;
		return t.get(name);
	}

	public static SceneSequence create(String name, SceneBase sb, int length,
			float segmentLength, float startPoint, float minValue,
			float maxValue, float speed) {
		if (!sequences.containsKey(sb.hashCode()))
			sequences.put(sb.hashCode(), new Hashtable<String, SceneSequence>());
		SceneSequence ss = new SceneSequence();
		ss.init(length, segmentLength, startPoint, minValue, maxValue, speed);
		sequences.get(sb.hashCode()).put(name, ss);
		return ss;
	}

	public SceneSequence() {
		tasks = new Hashtable<Integer, SequenceTask>();
		executor = Executors.newCachedThreadPool();
	}

	/**
	 * Runs on a pool thread for one slot. Moves the item by its speed times elapsed times the
	 * pulse level and sign, so a negative sign runs every item backward.
	 */
	void advance(int index, long elapsed) {
		Vector2 item = slotAt(index);
		if (item == null)
			return;
		float speed = speedAt(index);
		// Example: speed 0.003, elapsed 16 and level 0.5 move the item 0.024 units, leftward when
		// direction() is -1.
		item.x += speed * elapsed * PulseClock.level() * PulseClock.direction();
		if (index == focusIndex) {
			// The focus item spawns the next once it is margin inside the band from its entry
			// edge, spacing new items about segmentLength / count apart.
			if (PulseClock.direction() > 0 && item.x >= startPosition + margin) {
				placeItem(-1, startPosition, 0);
			}
			if (PulseClock.direction() < 0 && item.x <= endPosition - margin) {
				placeItem(-1, endPosition, 0);
			}
		}
		// Items leaving one end re-enter at the other, keeping their overshoot
		if (item.x >= endPosition) {
			// The overshoot modulo segmentLength is kept. Example: endPosition 1, segmentLength 2
			// and x 1.5 give overshoot 0.5, 0.25 segments and 0 whole ones, so the item re-enters
			// at startPosition + 0.5.
			float overshoot = item.x - endPosition;
			float segments = overshoot / segmentLength;
			int wholeSegments = (int) Math.floor(segments);
			placeItem(index, startPosition, segmentLength
					* (segments - (float) wholeSegments));
		} else if (item.x <= startPosition) {
			float overshoot = startPosition - item.x;
			float segments = overshoot / segmentLength;
			int wholeSegments = (int) Math.floor(segments);
			placeItem(index, endPosition, -segmentLength
					* (segments - (float) wholeSegments));
		}
	}

	/**
	 * Disposes and removes every sequence of the scene; the scene's outer entry stays, emptied.
	 */
	public static void releaseAll(final SceneBase sb) {
		if (!sequences.containsKey(sb.hashCode()))
			return;
		final Hashtable<String, SceneSequence> t = sequences.get(sb.hashCode());
		if (t == null)
			return;
		for (SceneSequence o : t.values()) {
			o.dispose();
		}
		t.clear();
	}

	private Vector2 slotAt(int index) {
		synchronized (items) {
			return items[index];
		}
	}

	/**
	 * The first frame only stamps lastTime and places the first item at the entry edge for the
	 * current pulse sign, so nothing moves on it.
	 */
	private void update() {
		
		now = SystemClock.uptimeMillis();
		if (lastTime == 0L) {
			lastTime = now;
			placeItem(-1, PulseClock.direction() > 0 ? startPosition : endPosition, 0);
			return;
		}
		if (scaling)
			updateScale();
		long elapsed = now - lastTime;
		// Every task gets the same elapsed value before the batch runs, so all slots advance by
		// one shared time step.
		for (SequenceTask task : tasks.values()) {
			task.setElapsed(elapsed);
		}
		try {
			// invokeAll blocks until every slot has moved, so the frame finishes before lastTime
			// is updated; an interrupt is ignored. It runs a copy, as the focus task may add a task.
			executor.invokeAll(new ArrayList<SequenceTask>(tasks.values()));
		} catch (InterruptedException e) {
		}

		// Set after the batch, so the next frame's elapsed counts from this frame's start.
		lastTime = now;
	}

	private void updateScale() {
		// Scale moves linearly toward targetScale and is clamped there, which ends scaling; the
		// band's length and start are then rescaled from their base values.
		scale += (float) (now - lastTime) * scaleSpeed;
		if ((scaleSpeed > 0 && scale >= targetScale)
				|| (scaleSpeed < 0 && scale <= targetScale)) {
			scale = targetScale;
			scaling = false;
		}
		segmentLength = baseSegmentLength * scale;
		startPosition = basePosition * scale;
		endPosition = startPosition + segmentLength;
	}

	/**
	 * Returns the stored vector, which advance changes in place; an empty slot yields a new
	 * placeholder at the entry edge and mid height.
	 */
	public Vector2 itemAt(int index) {
		synchronized (items) {
			if (items[index] == null) {
				return new Vector2(PulseClock.direction() > 0 ? startPosition
						: endPosition, (minValue + maxValue) / 2.0f);
			}
			return items[index];
		}
	}

	/**
	 * Shuts down the pool and drops the arrays and tasks, leaving the sequence unusable afterward.
	 */
	public void dispose() {
		executor.shutdown();
		executor = null;
		tasks.clear();
		tasks = null;
		items = null;
		speeds = null;
	}

	/**
	 * Keeps the initial band as base values for scaling and leaves every slot empty.
	 */
	private void init(int length, float segmentLength, float startPoint,
			float minValue, float maxValue, float speed) {
		count = length;
		this.segmentLength = segmentLength;
		this.startPosition = startPoint;
		baseSegmentLength = this.segmentLength;
		basePosition = this.startPosition;
		this.endPosition = startPoint + segmentLength;
		this.minValue = minValue;
		this.maxValue = maxValue;
		lastTime = 0;
		jitter = speed;
		items = new Vector2[length];
		speeds = new float[length];
	}

	/**
	 * Index -1 fills the first empty slot and makes it the focus; any other index replaces that
	 * slot's item. Either way y is random between minValue and maxValue, and speed is jitter plus
	 * a random offset, so a jitter of 0.003 gives about 0.002 to 0.005.
	 */
	public void placeItem(int index, float start, float offset) {
		float y = MathUtil.randomFloat(minValue, maxValue);
		float speedOffset = MathUtil.randomFloat(-jitter / 3.0f, jitter / 1.5f);
		if (index == -1) {
			if (!allFilled()) {
				// Recomputed on each spawn, e.g. 0.5 for a band length of 2 with 4 slots.
				margin = segmentLength / count;
				synchronized (items) {
					// find an empty slot
					int slot = -1;
					for (int i = 0; i < count; i++) {
						if (items[i] == null) {
							slot = i;
							break;
						}
					}
					if (slot >= 0) {
						items[slot] = new Vector2(start + offset, y);
						speeds[slot] = jitter + speedOffset;
						focusIndex = slot;
						tasks.put(slot, new SequenceTask(this, slot));
					}
				}
				return;
			}
			// All slots are full, so no item is in focus and advance stops spawning.
			focusIndex = -1;
			return;
		}

		synchronized (items) {
			// A new vector replaces the old one, so a reference taken earlier from itemAt keeps
			// the old position.
			items[index] = new Vector2(start + offset, y);
			speeds[index] = jitter + speedOffset;
			// One task per slot, added the first time that slot is filled and kept afterward.
			if (!tasks.containsKey(index))
				tasks.put(index, new SequenceTask(this, index));
		}
	}

	private boolean allFilled() {
		synchronized (items) {
			for (int i = 0; i < count; i++) {
				if (items[i] == null) {
					return false;
				}
			}
		}
		return true;
	}

	private float speedAt(int index) {
		synchronized (items) {
			return speeds[index];
		}
	}

	// Advances the named sequence by one frame.
	public static void update(String name, SceneBase sb) {
		SceneSequence s = SceneSequence.find(name, sb);
		if (s == null)
			return;
		s.update();
	}
}
