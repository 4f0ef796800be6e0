/*
 * Moves value from 1 toward a target at a fixed rate and, on arrival, either heads back to 1 in
 * ping-pong mode or aims at the target again, finishing after repeatCount passes. update returns
 * true on the pass that completes the count; a repeatCount of -1 never completes.
 */
package com.quatevo.leengl.schedule;

public class RepeatTween { 
	private int direction;
	private float goal, base, start, speed;
	public long startTime;
	public float value;
	private boolean pingPong = false;
	private int repeatCount = 1, loopCount = 1;
	private boolean running = true;
	
	public RepeatTween(float speed) {
		this.base = 1f;
		this.value = 1f;
		this.speed = speed;
	}
	
	public void setTarget(float goal) {
		this.goal = goal;
		this.start = goal;
		// A target at or above base (1) makes value rise; one below it makes value fall.
		this.direction = this.goal >= this.base ? 1 : -1;
	}
	
	public void setRepeatCount(int value) {
		repeatCount = value;
	}
	
	public void setPingPong(boolean value) {
		pingPong =value;
	}
	
	public boolean update(long now, long last ) {
		if (now < startTime || !running)
			return false;
		// Elapsed milliseconds times speed, signed by direction.
		this.value += (float) (now - last) * speed * direction;
		if (direction == 1 && this.value >= goal) {
			this.value = goal;
			// Ping-pong sends value back to base after it reaches the target; reaching base then
			// completes a pass, and setTarget(start) aims at the target again.
			if(pingPong && goal!=base) {
				goal = base;
				direction *= -1;
				return false;
			}
			if(loopCount>=repeatCount && repeatCount!=-1) 
			{
				loopCount = 1;
				return true;
			}
			loopCount++;
			setTarget(start);
		} else if (direction == -1 && this.value < goal) {
			this.value = goal;
			if(pingPong && goal!=base) {
				goal = base;
				direction *= -1;
				return false;
			}
			if(loopCount>=repeatCount && repeatCount!=-1) 
			{
				loopCount = 1;
				return true;
			}
			loopCount++;
			setTarget(start);
		}
		return false;
	}
}
