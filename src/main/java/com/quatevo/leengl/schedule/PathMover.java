/*
 * Moves a point from an origin toward a target at a fixed speed, one update call per frame, and
 * can return to the origin and repeat. setTarget fixes the direction of travel, and update
 * advances position by speed times the elapsed time along it, snapping to the target once
 * hasReached reports arrival. A run ends, and update returns true, only after repeatCount passes;
 * a repeatCount of -1 repeats without end.
 */
package com.quatevo.leengl.schedule;

import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.math.Velocity2;
import com.quatevo.leengl.math.VectorMath;

public class PathMover {
	private Vector2 origin;
	private Vector2 target;
	public Vector2 position;
	/**
	 * Keeps the first target, because ping-pong overwrites target with origin; each new repeat
	 * restores it from here.
	 */
	private Vector2 startTarget; 
	private Velocity2 velocity;
	private boolean pingPong = false;
	private boolean forwardEnabled, backwardEnabled;
	private int repeatCount = 1, loopCount = 1;
	public Object tag;
	public long startTime;
	private boolean running = true;
	private float speed;

	public PathMover(Vector2 start, float speed, boolean forward,boolean backward) {
		this.origin = start;
		position = new Vector2(origin);
		this.speed = speed;
		forwardEnabled = forward;
		backwardEnabled = backward;
	}
	 
	/**
	 * The copy starts at origin rather than at the current position, shares the origin object, and
	 * does not carry over tag.
	 */
	public PathMover copy() {
		PathMover result = new PathMover(this.origin, speed, forwardEnabled, backwardEnabled);
		result.target = new Vector2(target);		
		result.startTarget = new Vector2(startTarget);
		result.velocity = new Velocity2(velocity.x, velocity.y);
		result.pingPong = pingPong;
		result.repeatCount = repeatCount;
		result.loopCount = loopCount;
		result.startTime = startTime;
		result.running = running;
		return result;
	}
	
	  
	/**
	 * Resetting loopCount restarts the count, so a changed repeat count applies from the next
	 * pass.
	 */
	public void setRepeatCount(int value) {
		repeatCount = value;
		loopCount = 1;
	}

	public void setTarget(Vector2 value) {
		if(target==null) {
			target = new Vector2();			
		}		
		target.set(value);
		startTarget = new Vector2(value);
		// The direction is recomputed on every call from origin, which the constructor always
		// sets.
		velocity = VectorMath.normalize(VectorMath.difference(origin, target));
	}

	public void setPingPong(boolean value) {
		pingPong = value;
	}

	/**
	 * Returns true only when the final repeat arrives, and false while waiting for startTime, when
	 * stopped, when the given direction is disabled, or mid-path. Example: speed 0.01 with 100 ms
	 * between last and now moves 1 unit along velocity.
	 */
	public boolean update(long now, long last, boolean forward) {
		if (now < startTime || !running)
			return false;
		if((forward && !forwardEnabled) || (!forward && !backwardEnabled))
			return false;
		this.position.set(position.x + (speed * (now - last)) * velocity.x,
				position.y + (speed * (now - last)) * velocity.y);
		if (this.position.hasReached(target, velocity)) {
			this.position.set(target);	
			// With ping-pong, the first arrival turns back toward origin by reversing velocity;
			// arriving at origin then counts as the end of one pass.
			if (pingPong && !target.equals(origin)) {
				target.set(origin);
				velocity.x *= -1.0f;
				velocity.y *= -1.0f;			
				return false;
			}
			if(loopCount>=repeatCount && repeatCount!=-1) {
				if(repeatCount==-1)
					loopCount = 1;
				return true;
			}			
			loopCount++;
			// The next repeat travels again from origin, toward startTarget.
			position.set(origin);
			setTarget(startTarget);
		}
		return false;
	}

	public Object clone() {
		return copy();
	}
}
