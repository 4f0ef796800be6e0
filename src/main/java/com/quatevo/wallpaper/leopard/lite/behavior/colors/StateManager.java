/*
 * Static controller for the current day-phase State, with sky textures and colours registered per
 * state. configure gives each state its span; once all eight have spans, update picks the state
 * whose span holds a given time. advance, called with a running time, moves to the next state when
 * the wall clock leaves an enabled state's span or when a disabled state's duration has passed.
 * setState can force a state and lock it, which makes advance do nothing until update releases the
 * lock. progress reports from 0 to 1 how far the current state has run.
 */
package com.quatevo.wallpaper.leopard.lite.behavior.colors;

import com.quatevo.leengl.math.VectorMath;
import com.quatevo.leengl.schedule.TimeOfDay;

import java.util.Calendar;
import java.util.Hashtable;

public class StateManager{

	private static Hashtable<State, String> skyTextures = new Hashtable<State, String>();
	private static Hashtable<State, String> nextSkyTextures = new Hashtable<State, String>();
	private static Hashtable<State, float[]> colors = new Hashtable<State, float[]>();
	private static State current;
	private static long stateStart;
	 private static boolean locked;
	 
	 private static boolean changed = false;
	
	public static void setSkyTextures(State state, String texture, String nextTexture)
	{
		skyTextures.put(state, texture);
		nextSkyTextures.put(state, nextTexture);
	}
	
	public static void setColors(State state, float[] color)
	{
		colors.put(state, color);
	}
	
	public static void update(TimeOfDay start){
		if (!isReady()){
			return ;
		}
		
        if (current == null) {
            // Without an earlier state, the search starts from RISING.
            current = State.RISING;
        }
        State oldState = current;
        // Caps the walk: with the eight-state ring, 64 steps are eight laps, so if no span holds
        // start the walk ends on the state it began from.
        int limit = 64;
        while (!start.isBetween(current.getStart(), current.getEnd(), true) && limit-- > 0) {
            current = current.next();
        }
        // Tells hasChanged callers that a different state was picked; the lock set by setState is
        // released.
        changed = !oldState.equals(current);
        locked = false;
	}
	
	public static void configure(State state, TimeOfDay start, TimeOfDay end, boolean enabled)
	{
		state.extendStart(start);
		state.extendEnd(end);
		state.setEnabled(enabled);
	}
	
	public static boolean advance(long elapsedTime)
	{
        // changed reports only this call's move, so it is cleared first.
        changed = false;
        if (locked)
        {
            return false;
        }
        
        // Enabled states end when the wall clock leaves their span; disabled ones end after
        // getDuration ms of the caller's time since stateStart.
        if (current.isEnabled()) {
            if (!isReady()) {
                return false;
            }
            TimeOfDay localTime = TimeOfDay.now();
            if (localTime.isBetween(current.getStart(), current.getEnd(), true)) {
                return false;
            }
            current = current.next();
            // Recording the switch time lets a following disabled state count its duration from
            // here.
            stateStart = elapsedTime;

        }
        else {
            // E.g. stateStart 1000 and duration 5000 keep the state until elapsedTime reaches
            // 6000.
            if (elapsedTime < stateStart + current.getDuration())
            {
                return false;
            }
            current = current.next();
            stateStart = elapsedTime;
        }
		return true;
	}
	
	public static void setState(State state, boolean lock)
	{
        changed = false;
        // Choosing the current state again leaves changed false but still applies the lock
        // argument.
        if (current == null || !current.equals(state)) {
            changed = true;
            current = state;
        }
		locked = lock;
	}
	
	public static float progress(long elapsed)
	{
        // States without a duration always report 0.
        if (!current.hasDuration()) {
            return 0.0f;
        }
        float difference = 0;
        long duration = 0;

        if (current.isEnabled()) {
            Calendar localCalendar = Calendar.getInstance();
            // ms since midnight
            long localTime = localCalendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000 + localCalendar.get(Calendar.MINUTE) * 60 * 1000 + localCalendar.get(Calendar.SECOND) * 1000 + localCalendar.get(Calendar.MILLISECOND);

    		duration = TimeOfDay.differenceMillis(current.getEnd(), current.getStart()); 
    		// Offset from the span start, e.g. start 06:00, now 06:30 and a one-hour span give
    		// 0.5; the clamp holds earlier times at 0 and later ones at 1.
    		difference = (float)(localTime - current.getStart() .toMillis());
    	}else{    		
    		difference = elapsed - stateStart;    		
    		duration = current.getDuration();
    	}
    	    	
      return VectorMath.clamp((float)difference / (float)duration, 0.0f, 1.0f);
	}
	
	public static State getCurrent()
	{
		return current;
	}
	
	/**
	 * Needs spans on all eight states; until then update returns at once and advance returns false
	 * for an enabled state.
	 */
	public static boolean isReady(){
		return State.RISING.hasSpans() 
				&& State.PAUSED.hasSpans() 
				&& State.FLASHING.hasSpans()
				&& State.HIDDEN.hasSpans()
				&& State.DIMMING.hasSpans()
				&& State.FADING.hasSpans()
				&& State.STARTING.hasSpans()
				&& State.SHOWN.hasSpans();		
	}

	public static String currentSkyTexture()
	{
	    return skyTextureOf(current);
	}

	public static String skyTextureOf(State state)
	{
		// States without registered textures or colours give null.
		if (skyTextures.containsKey(state))
			return skyTextures.get(state);
		return null;
	}
	
	public static String nextSkyTexture()
	{
		return nextSkyTextureOf(current);
	}
	
	public static String nextSkyTextureOf(State state){
		if (nextSkyTextures.containsKey(state))
			return nextSkyTextures.get(state);
		return null;
	}
	
	public static float[] currentColors()
	{
		return colorsOf(current);
	}

	public static float[] colorsOf(State state) {
		if (colors.containsKey(state))
			return colors.get(state);
		return null;
	}
	
	public static boolean isLocked(){
		return locked;
	}
	
	public static boolean hasChanged()
	{
		return changed;
	}
}
