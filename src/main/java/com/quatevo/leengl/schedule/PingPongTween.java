/*
 * Drives a float value at a fixed rate toward a goal, can bounce it back to limit, and reports
 * through update's return when the set number of passes is done. setGoal picks the direction from
 * where the goal lies relative to limit; update moves value by speed times the elapsed time and
 * clamps it at the goal.
 */
package com.quatevo.leengl.schedule;

import com.quatevo.leengl.math.Vector2;

public class PingPongTween { 
	private int direction = -1;
	private float goal, limit, start, speed;
	public Vector2 offset;
	public long startTime;
	public float value;
	public Object tag;
	private boolean pingPong = false;
	private int repeatCount = 1, loopCount = 1;
	private boolean running = true;
	public void setLimit(float limit) {
		this.limit = limit;
	}

	public void setPingPong(boolean value) {
		pingPong = value;
	}

	public void setRepeatCount(int value) {
		repeatCount = value;
		loopCount = 1;
	}

	public PingPongTween(float limit, float speed) {
		this.goal = 0.0f;
		this.start = 0.0f;
		this.limit = limit;
		this.speed = speed;
	}
	public boolean update(long now, long last ) {
		if (now < startTime || !running)
			return false;
		// direction is 1 or -1, so value changes by elapsed milliseconds times speed in that sign;
		// before setGoal is called, direction is -1 and goal is 0.
		this.value += (float) (now - last) * speed * direction;
		if (direction == 1 && this.value >= goal) {
			this.value = goal;
			// In ping-pong mode the first arrival at the goal switches the goal to limit and
			// reverses; reaching limit then ends a pass. Example: repeatCount 2 goes goal, limit,
			// goal, limit, then returns true.
			if(pingPong && goal!=limit) {
				goal = limit;
				direction *= -1;
				return false;
			}
			// A repeatCount of -1 never ends; otherwise loopCount is reset to 1 so the tween can
			// run again.
			if(loopCount>=repeatCount && repeatCount!=-1) 
			{
				loopCount = 1;
				return true;
			}
			loopCount++;
			setGoal(start);
		} else if (direction == -1 && this.value <= goal) {
			this.value = goal;
			if(pingPong && goal!=limit) {
				goal = limit;
				direction *= -1;
				return false;
			}
			if(loopCount>=repeatCount && repeatCount!=-1) 
			{
				loopCount = 1;
				return true;
			}
			loopCount++;
			setGoal(start);
		}
		return false;
	}
	public void setGoal(float goal) {
		this.goal = goal;
		this.start = goal;
		// A goal below limit makes value fall (-1); a goal at or above limit makes it rise.
		this.direction = this.goal < this.limit ? -1 : 1;
	}
}
