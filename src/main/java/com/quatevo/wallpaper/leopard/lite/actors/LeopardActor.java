/*
 * Builds an animated leopard from stacked quads placed relative to the torso, head or an iris, and
 * animates it every frame. onTick runs first with the frame time: it shows or hides the
 * closed-eyes quad from the blink timer, blends the tint colour for the current StateManager
 * state, and advances the gaze Tween. During draw, onBeforeDraw applies each part's ear-twitch and
 * head-tilt rotations, pupil offset and torso scale, and onAfterDraw pushes the tint uniform.
 * draw, lookAt and restartBehavior need setBehavior to have been called, and reset needs setPaws
 * to have been called.
 */
package com.quatevo.wallpaper.leopard.lite.actors;

import com.quatevo.leengl.math.VectorMath;
import com.quatevo.leengl.math.Bounds;
import com.quatevo.leengl.math.MathUtil;
import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.schedule.PingPongTween;
import com.quatevo.leengl.schedule.RepeatTween;
import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.leengl.wallpaper.TexturedSprite;
import com.quatevo.wallpaper.leopard.lite.TropicalScene;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.State;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;
import com.quatevo.wallpaper.leopard.lite.behavior.Tween;
import com.quatevo.wallpaper.sprite.OverlaySprite;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class LeopardActor extends QuadLayer {

	/**
	 * Range in ms for sleepDelay, which postpones the next head-tilt move when a position tween is
	 * tagged "sleep".
	 */
	private static final int SLEEP_DELAY_MAX = 20000;
	private static final int SLEEP_DELAY_MIN = 8000;
	
	/**
	 * Held weakly, so this layer does not keep the paws layer reachable; set by setPaws and
	 * cleared in reset.
	 */
	private WeakReference<PawsLayer> pawsRef;
    /**
     * Zero means no tick yet; onTick seeds it with the first time, and draw advances it only after
     * all parts are drawn.
     */
    private long lastTime = 0;
    private long currentTime;
    private long sleepDelay;
    /**
     * Tint written by updateHue and sent as the hueColor uniform after each part is drawn.
     */
    private float[] hueRgb = new float[3];
	/**
	 * Milliseconds the gaze behavior runs before updateBehavior decides again; 8000 at first, then
	 * 6000–9000 after a pause or 9000–12000 after a restart.
	 */
	private int actionInterval = 8000;
	/**
	 * Index of the butterfly being watched, or -1 when none is.
	 */
	private int targetIndex = -1;
	/**
	 * Gaze point set by lookAt and copied into the behavior while it is finished.
	 */
	private Vector2 lookTarget = new Vector2();
	
	/**
	 * Keyed by part name: positionTweens tilt head-attached parts, earTweens twitch the ears,
	 * springs scale the torso, colorMap gives each State its tint.
	 */
	private Hashtable<String, PingPongTween> positionTweens = new Hashtable<String, PingPongTween>();
	private Hashtable<String, PingPongTween> earTweens = new Hashtable<String, PingPongTween>();
	private Hashtable<String, RepeatTween> springs = new Hashtable<String, RepeatTween>();
	private Hashtable<State, float[]> colorMap = new Hashtable<State, float[]>();
	
	/**
	 * targetAngle is the shared goal for every position tween, recomputed by computeTilt;
	 * restAngle and currentAngle are only passed to setScrollOffset.
	 */
	private float targetAngle;
	private float baseAngle;
	private float restAngle;
    private float currentAngle;
	
	private static final int BLINK_CHECK_INTERVAL_MIN = 4500;
	private static final int BLINK_CHECK_INTERVAL_MAX = 6000;
	private static final int BLINK_DURATION_MIN = 100;
	private static final int BLINK_DURATION_MAX = 250;
	
	/**
	 * Start time of the current blink cycle; the initial 2500 ms interval and 150 ms duration are
	 * replaced by random values after each blink starts.
	 */
	private long lastBlinkCheck = 0;
	private long blinkInterval = 2500;
	private int blinkDuration = 150;
	
	private long wakeTime;
	
	/**
	 * While blinkLocked is set, updateBlink reports the eyes closed without running the blink
	 * timer.
	 */
	private boolean wakePending = false;
	private boolean blinkLocked = false;
	private boolean eyesClosed = false;

	private boolean trackPupils = true;

	private Tween behavior;

	private boolean large;
	private WeakReference<TropicalScene> sceneRef;

    public LeopardActor(LeenSurfaceView view, TropicalScene scene, int program, boolean large) {
        super(program);
        this.sceneRef = new WeakReference<TropicalScene>(scene);
    	this.large = large;
    	this.baseAngle = large ? 0.75f : -0.40f;
    	this.restAngle = baseAngle;
    	this.currentAngle = 0.0f;
    	
    	// Large sizes and offsets are about 1.39 times the small ones, for example 4.87 versus
    	// 3.50 here and 1.46 versus 1.05 for the ear x offsets.
    	float s = large ? 4.87f : 3.50f;
    	
    	addQuad(view, "torso", s, s);
    	setQuadPosition(getName(), Vector2.zero(), null);
    	// Depths step by 0.001 in the order the parts are added, from -5.007 for the torso to
    	// -5.002 for the closed eyes.
    	setQuadDepth(getName(), -5.007f);
    	
    	s = large ? 2.4f : 1.7f;
    	addQuad(view, "ear_left", s, s);
    	setQuadPosition(getName(), large ? new Vector2(-1.46f, 3.36f) : new Vector2(-1.05f, 2.40f), "torso");
    	setQuadDepth(getName(), -5.006f);

    	addQuad(view, "ear_right", s, s);
    	setQuadPosition(getName(), large ? new Vector2(1.46f, 3.36f) : new Vector2(1.05f, 2.40f), "torso");
    	setQuadDepth(getName(), -5.006f);

    	s = large ? 0.62f : 0.44f;
    	addQuad(view, "iris_left", s, s);
    	setQuadPosition(getName(), large ? new Vector2(-0.63f, 2.73f) : new Vector2(-0.45f, 1.95f), "torso");
    	setQuadDepth(getName(), -5.005f);

    	addQuad(view, "iris_right", s, s);
    	setQuadPosition(getName(), large ? new Vector2(0.68f, 2.73f) : new Vector2(0.49f, 1.95f), "torso");
    	setQuadDepth(getName(), -5.005f);

    	s = large ? 0.62f : 0.42f;
    	addQuad(view, "pupil_left", s, s);
    	setQuadPosition(getName(), large ? new Vector2(-0.007f, 0.000f) : new Vector2(-0.005f, 0.000f), "iris_left");
    	setQuadDepth(getName(), -5.004f);

    	addQuad(view, "pupil_right", s, s);
    	setQuadPosition(getName(), large ? new Vector2(0.007f, 0.000f) : new Vector2(0.005f, 0.000f), "iris_right");
    	setQuadDepth(getName(), -5.004f);

    	s = large ? 4.87f : 3.50f;
    	addQuad(view, "head", s, s);
    	setQuadPosition(getName(), large ? new Vector2(0.000f, 2.30f) : new Vector2(0.000f, 1.65f), "torso");
    	setQuadDepth(getName(), -5.003f);
    	
    	s = large ? 2.37f : 1.70f;
    	addQuad(view, "closed_eyes", s, s);
    	setQuadPosition(getName(), large ? new Vector2(0.027f, 0.360f) : new Vector2(0.020f, 0.260f), "head");
    	setQuadDepth(getName(), -5.002f);

    	// Must run after every quad is added, because it reads sprite sizes and measures offsets
    	// between quads.
    	initPositionTweens();
    	initTorsoSpring();

    	// updateHue looks up both the current state and its next(), so any state missing from this
    	// map would give a null array and fail there.
    	colorMap.put(State.RISING, new float[]{0.247f, 0.459f, 0.718f});
    	colorMap.put(State.PAUSED, new float[]{0.937f, 0.933f, 0.745f});
    	colorMap.put(State.FLASHING, new float[]{0.937f, 0.933f, 0.745f});
    	colorMap.put(State.HIDDEN, new float[]{1.000f, 1.000f, 1.000f});
    	colorMap.put(State.DIMMING, new float[]{1.000f, 1.000f, 1.000f});
    	colorMap.put(State.FADING, new float[]{0.922f, 0.902f, 0.694f});
    	colorMap.put(State.STARTING, new float[]{0.922f, 0.902f, 0.694f});
    	colorMap.put(State.SHOWN, new float[]{0.247f, 0.459f, 0.718f});
	}
    
    // Head tilt follows the horizontal position of the gaze target; when asleep it is at least 4 either way.
    private float computeTilt(boolean toSleep) {
    	float angle = getBehavior().isFinished() ? 3.6f : 13.0f;
    	// Worked example: bounds width 39 while wandering gives rate 39 / 13 = 3, so x = 6 tilts
    	// by 2; once finished, rate is 39 / 3.6 ≈ 10.8 and the same x tilts by about 0.55. When
    	// sleeping, x = 0 gives +4.
    	float rate = getBehavior().getBounds().getWidth() / angle;
		float diff = getBehavior().getCurrent().x / rate;
		if(toSleep) {
			if(diff >= 0) {
				diff = Math.max(diff, 4.0f);
			}
			else {
				diff = Math.min(diff, -4.0f);
			}
		}
		return diff;
	}

	/**
	 * Returns whether the closed-eyes quad should show. The duration check comes before the
	 * interval check, so a frame that starts a new blink ends with the eyes closed. Eyes then
	 * reopen once 100–250 ms have passed, and the next blink starts 4500–6000 ms after this one
	 * began.
	 */
	private boolean updateBlink(long time) {
    	long blinkDelta = time - lastBlinkCheck;
		if(wakePending && time >= wakeTime) {
    		wakePending = false;
    		eyesClosed = blinkLocked = true;
    	}
		if(blinkLocked) return true;
        if(blinkDelta >= blinkDuration) {
        	eyesClosed = false;
        }
        if(blinkDelta >= blinkInterval) {
        	lastBlinkCheck = time;
	        blinkInterval = MathUtil.randomInt(BLINK_CHECK_INTERVAL_MIN, BLINK_CHECK_INTERVAL_MAX);
	        blinkDuration = MathUtil.randomInt(BLINK_DURATION_MIN, BLINK_DURATION_MAX);
        	eyesClosed = true;
        }
		return eyesClosed;
	}
    
    /**
     * Ear tweens rotate about their own pivot every frame; when one finishes and its tag is not
     * "angry", its limit is set to the current value. Untagged ears then either return to 0 after
     * 0.5–1.5 s or, from 0, wait 5–10 s and flick out, left to -6 or 3, right to 6 or -3,
     * depending on whether randomInt(1, 100) exceeds 30.
     */
    private void applyTweens(String part) {
    	PingPongTween tween = earTweens.get(part);
    	if(tween != null) {
            boolean done = tween.update(currentTime, lastTime);
            boolean reschedule = (tween.tag == null) || !tween.tag.equals("angry");
    		if(done && reschedule) {
            	tween.setLimit(tween.value);
            	if(part.equals("ear_left") && tween.tag == null) 
            	{
            		if(tween.value != 0.0f)  {
                		tween.startTime = currentTime + MathUtil.randomInt(500, 1500);
                		tween.setGoal(0.000f);
            		} else {
                		tween.startTime = currentTime + MathUtil.randomInt(5000, 10000);
                		tween.setGoal(MathUtil.randomInt(1, 100) > 30 ? -6.000f : 3.0f);
            		}
            	}
            	if(part.equals("ear_right") && tween.tag == null) {
            		if(tween.value != 0.0f) {
                		tween.startTime = currentTime + MathUtil.randomInt(500, 1500);
                		tween.setGoal(0.000f);
            		} else {
                		tween.startTime = currentTime + MathUtil.randomInt(5000, 10000);
                		tween.setGoal(MathUtil.randomInt(1, 100) > 30 ? 6.000f : -3.0f);
            		}
            	}
            }
        	getSprite(part).rotateZ(tween.offset.x, tween.offset.y, tween.value);
    	}
    	tween = positionTweens.get(part);
    	if(tween != null) {
        	boolean done = tween.update(currentTime, lastTime);
        	getSprite(part).rotateZ(tween.offset.x, tween.offset.y, tween.value);
            // Below runs only when the tilt tween has reached its goal.
            if(!done) return;
            boolean sleep = (tween.tag != null) && tween.tag.equals("sleep");
    		// Only ear_left recomputes the shared targetAngle and sleepDelay; every other part
    		// takes whatever targetAngle is current when its own tween finishes.
    		if(part.equals("ear_left")) {
            	targetAngle = computeTilt(sleep);
            	sleepDelay = MathUtil.randomInt(SLEEP_DELAY_MIN, SLEEP_DELAY_MAX);
           }
        	tween.setLimit(tween.value);
        	tween.setGoal(targetAngle);
        	// For a "sleep" tween, the move to the new angle is held back by sleepDelay ms.
        	if(sleep) {
        		tween.startTime = currentTime + sleepDelay;
        	}
    	}
    }
  
	/**
	 * Offsets each pupil by min(distance / 80, cap) along the behavior's direction to the origin.
	 * For example, distance 2 moves it 0.025, and distance 8 would give 0.1 but is capped at 0.05,
	 * or 0.07 when large.
	 */
	private void trackPupil(String part) {
		if(!trackPupils) return;
		if(part.equals("pupil_left") || part.equals("pupil_right")) {
			Vector2 target = Vector2.zero();
			float distance = getBehavior().getCurrent().distanceTo(target);
			Vector2 dir = getBehavior().getDirectionTo(target);
			float cap = large ? 0.070f : 0.0500f;
			float move = Math.min(distance / 80.0f, cap);
			Vector2 offset = VectorMath.translate(target, dir, move);
			getSprite(part).translate(offset.x, offset.y, 0.000f);
		}
	}

	/**
	 * Only the torso has a spring. Its scale ping-pongs toward 1.008 (large 1.012) with repeat
	 * count -1, a swell under 1.2%.
	 */
	private void applySpring(String part) {
    	RepeatTween spring = springs.get(part);
    	if(spring == null) return;
        spring.update(currentTime, lastTime);
        getSprite(part).scale(spring.value, spring.value, 1.0f);
    }
    
    private void initPositionTweens() {
    	// Every head-attached part rotates about this one head pivot, its offset from the head
    	// being added, so the face tilts as a unit. For large, 4.87 / 128 ≈ 0.038 and 4.87 / 3.54
    	// ≈ 1.376.
    	float xHead = getSprite("head").getSize().width / 128.0f;
    	float yHead = getSprite("head").getSize().height / 3.54f;
    	PingPongTween tween1 = new PingPongTween(0, 0.005f);
    	positionTweens.put("head", tween1);
    	tween1.setGoal(0.0f);
    	tween1.offset = new Vector2(xHead, yHead);
    	
      	tween1 = new PingPongTween(0, 0.005f);
    	positionTweens.put("iris_left", tween1);
    	tween1.setGoal(0.0f);
    	tween1.offset = new Vector2(measureOffset("iris_left", "head").x + xHead, measureOffset("iris_left", "head").y + yHead);
    	
      	tween1 = new PingPongTween(0, 0.005f);
    	positionTweens.put("iris_right", tween1);
    	tween1.setGoal(0.0f);
    	tween1.offset = new Vector2(measureOffset("iris_right", "head").x + xHead, measureOffset("iris_right", "head").y + yHead);

      	tween1 = new PingPongTween(0, 0.005f);
    	positionTweens.put("pupil_left", tween1);
    	tween1.setGoal(0.0f);
    	tween1.offset = new Vector2(measureOffset("pupil_left", "head").x + xHead, measureOffset("pupil_left", "head").y + yHead);

      	tween1 = new PingPongTween(0, 0.005f);
    	positionTweens.put("pupil_right", tween1);
    	tween1.setGoal(0.0f);
    	tween1.offset = new Vector2(measureOffset("pupil_right", "head").x + xHead, measureOffset("pupil_right", "head").y + yHead);

      	tween1 = new PingPongTween(0, 0.005f);
    	positionTweens.put("closed_eyes", tween1);
    	tween1.setGoal(0.0f);
    	tween1.offset = new Vector2(measureOffset("closed_eyes", "head").x + xHead, measureOffset("closed_eyes", "head").y + yHead);

      	tween1 = new PingPongTween(0, 0.005f);
    	positionTweens.put("ear_left", tween1);
    	tween1.setGoal(0.0f);
    	tween1.offset = new Vector2(measureOffset("ear_left", "head").x + xHead, measureOffset("ear_left", "head").y + yHead);

      	tween1 = new PingPongTween(0, 0.005f);
    	positionTweens.put("ear_right", tween1);
    	tween1.setGoal(0.0f);
    	tween1.offset = new Vector2(measureOffset("ear_right", "head").x + xHead, measureOffset("ear_right", "head").y + yHead);
      	
      	// Ear twitch tweens use speed 0.150, against 0.005 for the head tilt, and start toward -6
      	// on the left and +6 on the right.
      	tween1 = new PingPongTween(0, 0.150f);
      	earTweens.put("ear_left", tween1);
      	tween1.setGoal(-6.000f);
      	tween1.offset = new Vector2(0, getSprite("ear_left").getSize().height / 3.99f);

      	tween1 = new PingPongTween(0, 0.150f);
      	earTweens.put("ear_right", tween1);
      	tween1.setGoal(6.000f);
      	tween1.offset = new Vector2(getSprite("ear_right").getSize().width / 16.52f, getSprite("ear_right").getSize().height / 5.07f);
   	}
    
    private void initTorsoSpring() {
    	RepeatTween spring = new RepeatTween(large ? 0.000012f : 0.000008f);
    	springs.put("torso", spring);
    	spring.setTarget(large ? 1.0120f : 1.0080f);
    	spring.setPingPong(true);
    	spring.setRepeatCount(-1);
    }
    
    private void updateHue() {
    	// Without a duration the state's colour is copied as is. Otherwise it is mixed linearly
    	// toward the next state's colour, for example 0.247 to 0.937 at progress 0.25 gives
    	// 0.4195.
    	if(!StateManager.getCurrent().hasDuration()) {
    		System.arraycopy(colorMap.get(StateManager.getCurrent()), 0, hueRgb, 0, 3);
    	}
    	else {
        	float progress = StateManager.progress(0); 

    		float[] a = colorMap.get(StateManager.getCurrent());
    		float[] b = colorMap.get(StateManager.getCurrent().next());

        	hueRgb[0] = a[0] * (1.0f - progress) + b[0] * progress;
    		hueRgb[1] = a[1] * (1.0f - progress) + b[1] * progress;
    		hueRgb[2] = a[2] * (1.0f - progress) + b[2] * progress;
    	}
    	
    }
    
    private void updateBehavior() {
    	if(getBehavior() == null) return;
        TropicalScene scene = sceneRef.get();
        if(scene == null) return;
    	// Each time actionInterval elapses while not finished, the chance of pausing to watch a
    	// butterfly is nearButterflyCount × 10 percent when the near group is active. With 3 near
    	// butterflies, randomInt(1, 100) ≤ 30 picks one; otherwise wandering restarts.
    	if(!getBehavior().isFinished() && getBehavior().elapsed(currentTime) >= actionInterval) {
	    	if(scene.isNearGroupActive() && MathUtil.randomInt(1, 100) <= scene.getNearButterflyCount() * 10) {
	    		getBehavior().pauseAt(currentTime);
	    		actionInterval = MathUtil.randomInt(6000, 9000);
	    		targetIndex = scene.pickButterflyIndex();
	    	}
	    	else { 
	    		getBehavior().start(currentTime);
	    		actionInterval = MathUtil.randomInt(9000, 12000);
	    		targetIndex = -1;
	    	}
    	}
        // While the behavior reports running and a butterfly is held, the gaze point is copied
        // from that butterfly each tick.
        if(getBehavior().isRunning() && targetIndex != -1) {
        	getBehavior().setCurrent(scene.getNearButterfly(targetIndex));
        }
        if(getBehavior().isFinished()) {
        	getBehavior().setCurrent(lookTarget);
        }
        // The behavior is stepped only when it is neither running nor finished.
        if(!getBehavior().isRunning() && !getBehavior().isFinished()) {
            getBehavior().update(currentTime);
        }
    }
    
    @Override
    protected TexturedSprite createSprite(LeenSurfaceView view, float width, float height) {
        return new OverlaySprite(view, width, height);
    }
    
    @Override
    public void onTick(long time, boolean phaseChanged) {
        currentTime = time;
        // Seeding lastTime here makes the first tween updates see a zero time step instead of the
        // whole clock value.
        if(lastTime == 0) lastTime = time;
        getSprite("closed_eyes").setEnabled(updateBlink(time));
        updateHue();
        updateBehavior();
    }

	public void lookAt(Vector2 target) {
		// Finishing the behavior makes updateBehavior pin the gaze to lookTarget and makes
		// computeTilt use its smaller 3.6 scale.
		if(!getBehavior().isFinished()) getBehavior().finish();
		lookTarget.set(target);
	}
	
	public void setBehavior(Bounds bounds, float speed) {
		this.behavior = new Tween(bounds, speed);
		getBehavior().start(currentTime);
	}
	
	public Tween getBehavior() {
		return behavior;
	}
 	
	public void restartBehavior() {
		getBehavior().start(currentTime);
	}
	
	public void setPaws(PawsLayer paws) {
        this.pawsRef = new WeakReference<PawsLayer>(paws);
	}
	
	@Override
	protected void onAfterDraw(String name) {
		// Runs after each part is drawn, so the tint is set per part.
		setUniform3f("hueColor", hueRgb[0], hueRgb[1], hueRgb[2]);
    }

	@Override
	public void applySetting(String name, boolean visible) {
		// The name parameter picks only the iris colour texture; every other part uses fixed
		// paths. All textures are set before the loop binds units (0, 0) and (1, 1) on every quad.
		unloadTextures();
    	setQuadTextures("torso", "Leopard/torso.pkm", "Leopard/torso_alpha.pkm");
    	
    	setQuadTextures("ear_left", "Leopard/ear_left.pkm", "Leopard/ear_left_alpha.pkm");
    	setQuadTextures("ear_right", "Leopard/ear_right.pkm", "Leopard/ear_right_alpha.pkm");
    	
    	setQuadTextures("pupil_left", "Leopard/pupil.pkm", "Leopard/pupil_alpha.pkm");
    	setQuadTextures("pupil_right", "Leopard/pupil.pkm", "Leopard/pupil_alpha.pkm");
    	
    	setQuadTextures("head", "Leopard/head.pkm", "Leopard/head_alpha.pkm");
    	
        setQuadTextures("closed_eyes", "Leopard/closed_eyes.pkm", "Leopard/closed_eyes_alpha.pkm");
        
        String iris = "Leopard/Iris/" + name + ".pkm";
    	setQuadTextures("iris_left", iris, "Leopard/Iris/iris_alpha.pkm");
    	setQuadTextures("iris_right", iris, "Leopard/Iris/iris_alpha.pkm");

    	for(int i = 0; i < getQuadCount(); i ++) {
    		String quadName = getNameAt(i);
    		getSprite(quadName).bindTextureToUnit(0, 0);
    		getSprite(quadName).bindTextureToUnit(1, 1);
    	}
    }

    @Override
    protected void onBeforeDraw(String part) {
    	// Order per part: rotations, then pupil translation, then torso scale.
    	applyTweens(part);
    	trackPupil(part);
    	applySpring(part);
    }
	
	@Override
	public TexturedSprite getQuad(String name) {
		return getSprite(name);
	}

    public OverlaySprite getSprite(String name) {
		// The cast holds because createSprite makes an OverlaySprite for every quad.
		return (OverlaySprite)super.getQuad(name);
	}

	@Override
	public void draw() {
	    setScrollOffset(currentAngle, restAngle);
    	super.draw();
    	// Advanced after super.draw so each part's onBeforeDraw in this frame uses the same
    	// previous-frame time.
    	lastTime = currentTime;
	}

	@Override
	public String getLayerName() {
		return "Leopard";
	}
	
	@Override
	public void reset() {
		super.reset();
		// Once the scene reference is cleared, updateBehavior returns early on every later tick.
		sceneRef.clear();
		pawsRef.clear();
	}
}
