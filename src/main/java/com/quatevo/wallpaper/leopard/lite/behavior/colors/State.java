/*
 * Base for the day phases that StateManager maps to sky textures and colours. Each subclass names
 * its successor through next and says through hasDuration whether progress is tracked. The shared
 * constants form one ring: RISING, PAUSED, FLASHING, HIDDEN, DIMMING, FADING, STARTING, SHOWN,
 * then RISING again. StateManager.configure gives a state its start and end times of day and its
 * enabled flag; getDuration uses that span only when the state is enabled and both ends are set,
 * and otherwise returns the elapsed field.
 */
package com.quatevo.wallpaper.leopard.lite.behavior.colors;

import com.quatevo.leengl.schedule.TimeOfDay;

public abstract class State{

	private long elapsed = 0;
	private TimeOfDay startSpan = TimeOfDay.unknown();
	private TimeOfDay endSpan = TimeOfDay.unknown();
	private boolean enabled = false;
	
	public final static PausedState PAUSED = new PausedState();
    public final static FlashingState FLASHING = new FlashingState();
    public final static HiddenState HIDDEN = new HiddenState();
    public final static DimmingState DIMMING = new DimmingState();
    public final static FadingState FADING = new FadingState();
    public final static StartingState STARTING = new StartingState();
    public final static ShownState SHOWN = new ShownState();
    public final static RisingState RISING = new RisingState();
	
	public abstract boolean hasDuration();
	public abstract State next();

	 public void setEnabled(boolean value)
	 {
		 this.enabled = value;
	 }
	 
	 public void extendEnd(TimeOfDay end)
	 {
		 // Copies into the state's own TimeOfDay through set instead of keeping the caller's
		 // object.
		 this.endSpan.set(end);
	 }
	 public void extendStart(TimeOfDay start)
	 {
		 this.startSpan.set(start);
	 }
	public long getDuration() {	    
	    return this.isEnabled() && this.hasSpans() ? TimeOfDay.differenceMillis(this.getEnd(), this.getStart()) : this.elapsed;
	  }
	
	public TimeOfDay getStart(){
		return this.startSpan;
	}
	public TimeOfDay getEnd(){
		return this.endSpan;
	}
	
	public boolean isEnabled(){
		return this.enabled;
	}
	public boolean hasSpans()
	{
		return !this.startSpan.isUnset() && !this.endSpan.isUnset();
	}
}
