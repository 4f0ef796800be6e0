/*
 * Builds and runs a layered animated wallpaper scene: sky, two cloud bands, sun, middle
 * background, foreground, a leopard with paws, and optional foreground leaves, butterflies and
 * fireflies. Every layer goes through addItem into a drawable list and an equal task list, and is
 * found again by name through a cached lookup. attachHost must run first to store the host, seed
 * the day-phase colours and add the base layers; loadPreferences then reads settings, rebuilds the
 * optional groups when they change, depth-sorts, and pushes settings to layers by name.
 * advanceFrame ticks the shared clocks, sequences and tweens, refreshes GPS-driven phases,
 * advances the day phase and runs every task on a thread pool; checkReady calls it and then draws.
 * Shader programs are built lazily into one handle array shared by all layers and deleted only
 * when releaseLayers hides the scene.
 */
package com.quatevo.wallpaper.leopard.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.quatevo.leengl.math.Bounds;
import com.quatevo.leengl.math.MathUtil;
import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.shader.ShaderLoader;
import com.quatevo.leengl.schedule.PulseClock;
import com.quatevo.leengl.schedule.SceneSequence;
import com.quatevo.leengl.schedule.SunTimeLocator;
import com.quatevo.leengl.schedule.TimeOfDay;
import com.quatevo.leengl.schedule.tasks.Task;
import com.quatevo.leengl.schedule.tasks.TaskList;
import com.quatevo.leengl.wallpaper.LeenSurfaceView;
import com.quatevo.leengl.wallpaper.QuadLayer;
import com.quatevo.leengl.wallpaper.QuadList;
import com.quatevo.leengl.wallpaper.SceneBase;
import com.quatevo.wallpaper.leopard.lite.actors.ButterflyLayer;
import com.quatevo.wallpaper.leopard.lite.actors.CloudLayer;
import com.quatevo.wallpaper.leopard.lite.actors.SmallCloudLayer;
import com.quatevo.wallpaper.leopard.lite.actors.FireflyLayer;
import com.quatevo.wallpaper.leopard.lite.actors.ForegroundLayer;
import com.quatevo.wallpaper.leopard.lite.actors.ForegroundLowerLeaves;
import com.quatevo.wallpaper.leopard.lite.actors.ForegroundMovingLeaves;
import com.quatevo.wallpaper.leopard.lite.actors.LeopardActor;
import com.quatevo.wallpaper.leopard.lite.actors.MiddleBackgroundActor;
import com.quatevo.wallpaper.leopard.lite.actors.PawsLayer;
import com.quatevo.wallpaper.leopard.lite.actors.SkyLayer;
import com.quatevo.wallpaper.leopard.lite.actors.SunLayer;
import com.quatevo.wallpaper.leopard.lite.behavior.AnimationCache;
import com.quatevo.wallpaper.leopard.lite.behavior.ParticleSystem;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.State;
import com.quatevo.wallpaper.leopard.lite.behavior.colors.StateManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TropicalScene extends SceneBase {

    /**
     * Program ids by slot, -1 meaning not yet built; each load...Shader method owns one slot, and
     * releaseLayers with hide resets every slot to -1.
     */
    private int[] shaderHandles = {-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * All live layers; checkReady draws them in list order, which refreshDrawables sorts by depth.
     */
    private QuadList drawables = new QuadList();
    /**
     * Name-to-layer cache filled by lookupItem; removeItem and releaseLayers drop entries so a
     * removed layer is never returned.
     */
    private Hashtable<String, QuadLayer> drawableCache = new Hashtable<>();

    /**
     * One task per layer plus the firefly particle system; advanceFrame advances each and then
     * hands the whole list to the executor.
     */
    private TaskList tasks = new TaskList();
    private ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Uptime in milliseconds of the last random reseed and the last GPS phase refresh, compared
     * against 10 s and 5 s in advanceFrame.
     */
    private long lastSeedTime = 0L;
    private long lastGpsTime = 0L;

    private boolean wide;
    /**
     * Held weakly so the scene does not keep the view alive; getHost returns null once it is gone,
     * and loadPreferences and applyDayTime then do nothing.
     */
    private WeakReference<LeenSurfaceView> hostRef;

    private LeopardActor leopard;
    private PawsLayer paws;

    private float[] viewMatrix;
    private float[] projectionMatrix;

    /**
     * Mode names are "auto", "gps", "sunrise", "day", "sunset" or "night"; any other value takes
     * the fixed branch in applyDayTime and sets no state.
     */
    private String dayTimeMode = "day";
    /**
     * Each applied/active field records what was last pushed to the layers and its paired field
     * what the settings now ask for; null or -1 makes the first comparison differ, so the first
     * load always applies.
     */
    private String appliedBackground = null;
    private String background = "tropics";
    private boolean foregroundLeavesEnabled = true;
    private boolean butterfliesEnabled = true;
    private int activeButterflyCount = -1;
    private int butterflyCount = 5;
    /**
     * Set only when the butterflies are rebuilt, so loadPreferencesFlags hands out their start
     * frames once per rebuild.
     */
    private boolean butterfliesDirty = false;
    private boolean firefliesEnabled = true;
    private String activeFireflyAmount = null;
    private String fireflyAmount = "moderate";
    private String appliedEyeColor = null;
    private String eyeColor = "iris_amber";

    /**
     * In "auto" the phases come from the user's four times and the sun locator is stopped; in
     * "gps" the locator is started and phases are built only once it has a fix, with advanceFrame
     * retrying later; a fixed mode pins a single state and stops the locator.
     */
    private void applyDayTime(SharedPreferences prefs) {
        LeenSurfaceView host = this.getHost();
        if (host == null) return;

        dayTimeMode = prefs.getString("day_time_mode", "day");

        if (dayTimeMode.equals("auto")) {
            setupDayPhases(prefs);
            SunTimeLocator.halt();
        } else if (dayTimeMode.equals("gps")) {
            SunTimeLocator.ensureStarted();
            if (SunTimeLocator.isLocated()) {
                setupGpsDayPhases();
            }
        } else {
            // Each fixed mode maps to one state: sunrise to PAUSED, day to HIDDEN, sunset to
            // FADING, night to SHOWN.
            if (this.dayTimeMode.equals("sunrise")) StateManager.setState(State.PAUSED, true);
            if (this.dayTimeMode.equals("day")) StateManager.setState(State.HIDDEN, true);
            if (this.dayTimeMode.equals("sunset")) StateManager.setState(State.FADING, true);
            if (this.dayTimeMode.equals("night")) StateManager.setState(State.SHOWN, true);
            SunTimeLocator.halt();
        }
    }

    /**
     * Item i runs from startOffset to (i + 1) * step. For example, 2 segments over 280 give a step
     * of 140 and ends at 140 and 280. Zero segments returns before the division.
     */
    private void spreadAlong(SceneSequence sequence, int segments, float totalLength, float startOffset) {
        if (segments == 0) return;
        float step = totalLength / segments;
        for (int i = 0; i < segments; i++) {
            sequence.placeItem(i, startOffset, (i + 1) * step);
        }
    }

    /**
     * Splits the dawn-to-day and dusk-to-night windows into thirds and chains eight states around
     * the clock, SHOWN wrapping from d4 back to r1. For example, a 2-hour morning span gives a
     * 40-minute step, so the four morning marks sit 40 minutes apart. Unparsable settings fall
     * back to the defaults passed to parse.
     */
    private void setupDayPhases(SharedPreferences prefs) {
        TimeOfDay dawn = TimeOfDay.parse(prefs.getString("dawn_time", "08:00"), 8, 0);
        TimeOfDay day = TimeOfDay.parse(prefs.getString("day_time", "10:00"), 10, 0);
        TimeOfDay dusk = TimeOfDay.parse(prefs.getString("dusk_time", "20:00"), 20, 0);
        TimeOfDay night = TimeOfDay.parse(prefs.getString("night_time", "22:00"), 22, 0);

        long morningSpan = TimeOfDay.differenceMillis(day, dawn);
        long eveningSpan = TimeOfDay.differenceMillis(night, dusk);

        TimeOfDay r1 = new TimeOfDay(dawn);
        // Integer division drops the remainder, so r4 can land a few milliseconds short of the day
        // time.
        long morningStep = morningSpan / 3;
        TimeOfDay r2 = new TimeOfDay(r1).fromMillis(morningStep);
        TimeOfDay r3 = new TimeOfDay(r2).fromMillis(morningStep);
        TimeOfDay r4 = new TimeOfDay(r3).fromMillis(morningStep);

        TimeOfDay d1 = new TimeOfDay(dusk);
        long eveningStep = eveningSpan / 3;
        TimeOfDay d2 = new TimeOfDay(d1).fromMillis(eveningStep);
        TimeOfDay d3 = new TimeOfDay(d2).fromMillis(eveningStep);
        TimeOfDay d4 = new TimeOfDay(d3).fromMillis(eveningStep);

        StateManager.configure(State.RISING, r1, r2, true);
        StateManager.configure(State.PAUSED, r2, r3, true);
        StateManager.configure(State.FLASHING, r3, r4, true);
        StateManager.configure(State.HIDDEN, r4, d1, true);
        StateManager.configure(State.DIMMING, d1, d2, true);
        StateManager.configure(State.FADING, d2, d3, true);
        StateManager.configure(State.STARTING, d3, d4, true);
        StateManager.configure(State.SHOWN, d4, r1, true);
        // Updating with the current time puts the right state in force at once instead of waiting
        // for the next boundary.
        StateManager.update(TimeOfDay.now());
    }

    /**
     * Skips the work only when the toggle is unchanged and the current background is already
     * applied; appliedBackground is updated later in loadPreferencesFlags, so a background change
     * still rebuilds the leaves here first.
     */
    private void applyForegroundLeaves(SharedPreferences prefs, boolean force) {
        boolean enabled = prefs.getBoolean("foreground_leaves", true);
        if (!force && this.foregroundLeavesEnabled == enabled && this.appliedBackground != null && this.appliedBackground.equals(this.background)) {
            return;
        }

        // Removal depends on the old flag, because leaves exist only if they were added when it
        // was on.
        if (this.foregroundLeavesEnabled) {
            this.removeByName("ForegroundLeaves1");
            this.removeByName("ForegroundLeaves2");
        }

        this.foregroundLeavesEnabled = enabled;
        if (this.foregroundLeavesEnabled) {
            QuadLayer leaf1 = null;
            QuadLayer leaf2 = null;
            // Both leaf layers exist only for the "tropics" background; any other value leaves the
            // leaves off even when the setting is enabled.
            if (this.background.equals("tropics")) {
                leaf1 = new ForegroundMovingLeaves(this.getHost(), this.loadHueColorShader(this.getHost().getContext()), this.wide);
            }
            if (this.background.equals("tropics")) {
                leaf2 = new ForegroundLowerLeaves(this.getHost(), this.loadHueColorShader(this.getHost().getContext()), this.wide);
            }
            if (leaf1 != null) {
                // Layers added after the last setMatrices call would otherwise have no matrices,
                // since that call reaches only the layers present at the time.
                leaf1.setMatrices(this.viewMatrix, this.projectionMatrix);
                this.addItem(leaf1);
            }
            if (leaf2 != null) {
                leaf2.setMatrices(this.viewMatrix, this.projectionMatrix);
                this.addItem(leaf2);
            }
        }
    }

    /**
     * Creates the named sequence that the cloud layers look up by name, then places two items on
     * it. Wide: a 140 step from -140 gives ends 140 and 280. Narrow: a 70 step from 0 gives ends
     * 70 and 140.
     */
    private void addLargeClouds(LeenSurfaceView host, boolean wide) {
        SceneSequence sequence;
        float total;
        float start;
        if (wide) {
            sequence = SceneSequence.create("large_clouds", this, 3, 280f, -140f, 0f, 20f, 0.002f);
            total = 280f;
            start = -140f;
        } else {
            sequence = SceneSequence.create("large_clouds", this, 3, 140f, -70f, 0f, 20f, 0.001f);
            total = 140f;
            start = -0f;
        }
        // Placement happens before the layers are built, so each layer finds its slot already
        // filled when it attaches by index.
        spreadAlong(sequence, 2, total, start);
        for (int i = 0; i < 2; ++i) {
            // Layer indices are 1-based here, while spreadAlong places items from index 0.
            this.addItem(new CloudLayer(host, this, this.loadHueColorShader(host.getContext()), wide, i + 1, "large_clouds"));
        }
    }

    /**
     * Only stores the wanted values; the apply methods and loadPreferencesFlags compare them with
     * the active ones, so this must run before those.
     */
    private void readSettings(SharedPreferences prefs) {
        this.background = prefs.getString("background", "tropics");
        this.butterflyCount = prefs.getInt("butterflies_count", 5);
        this.fireflyAmount = prefs.getString("fireflies_amount", "moderate");
        this.eyeColor = prefs.getString("eye_color", "iris_amber");
    }

    /**
     * The count is split far/near with the extra one going near. For example, 5 gives far 2 and
     * near 3; 1 gives far 0 and near 1; 0 creates empty caches and no layers. Far layers sit at
     * depth -11 and near ones at -4.7.
     */
    private void applyButterflies(SharedPreferences prefs, boolean force) {
        this.butterfliesDirty = false;
        boolean enabled = prefs.getBoolean("butterflies", true);
        // Returns only if neither the toggle nor the count changed; butterfliesDirty has already
        // been cleared, so no frames are reassigned.
        if (!force && this.butterfliesEnabled == enabled && this.activeButterflyCount == this.butterflyCount) {
            return;
        }

        // Tears down every layer whose name contains "Butterfly" and both tweens, but only if they
        // were built, which the old flag records.
        if (this.butterfliesEnabled) {
            for (QuadLayer layer : this.getDrawablesByName("Butterfly")) {
                this.removeItem(layer);
            }
            AnimationCache.stopTween("butterflies_far", this);
            AnimationCache.stopTween("butterflies_near", this);
        }

        // The count is recorded even when disabled, so turning butterflies back on with the same
        // count still rebuilds, because the toggle differs.
        this.activeButterflyCount = this.butterflyCount;
        this.butterfliesEnabled = enabled;
        if (this.butterfliesEnabled) {
            Bounds bounds = wide ? new Bounds(-8f, 1.8f, 8f, -1.8f) : new Bounds(-4f, 2f, 4f, -2f);
            int far = this.activeButterflyCount / 2;
            int near = this.activeButterflyCount - far;
            AnimationCache.createCache("butterflies_far", this, bounds, far, 0.008f);
            AnimationCache.createCache("butterflies_near", this, bounds, near, 0.008f);
            for (int i = 0; i < far; ++i) {
                ButterflyLayer layer = new ButterflyLayer(this.getHost(), this, this.loadHueColorShader(this.getHost().getContext()), this.wide, i + 1, -11.0f, "butterflies_far");
                layer.setMatrices(this.viewMatrix, this.projectionMatrix);
                this.addItem(layer);
            }
            for (int i = 0; i < near; ++i) {
                ButterflyLayer layer = new ButterflyLayer(this.getHost(), this, this.loadHueColorShader(this.getHost().getContext()), this.wide, i + 1, -4.7f, "butterflies_near");
                layer.setMatrices(this.viewMatrix, this.projectionMatrix);
                this.addItem(layer);
            }
            this.butterfliesDirty = true;
        }
    }

    /**
     * Three items are placed. Narrow: a step of about 43.33 from -65 gives ends near 43.33, 86.67
     * and 130. Wide: the spread uses 230 from -115, not the 240 and -120 passed to create. These
     * layers use the hue-opacity shader rather than hue-color.
     */
    private void addSmallClouds(LeenSurfaceView host, boolean wide) {
        SceneSequence sequence;
        float total;
        float start;
        if (wide) {
            sequence = SceneSequence.create("small_clouds", this, 3, 240f, -120f, 20f, 50f, 0.007f);
            total = 230f;
            start = -115f;
        } else {
            sequence = SceneSequence.create("small_clouds", this, 3, 130f, -65f, 20f, 40f, 0.004f);
            total = 130f;
            start = -65f;
        }
        spreadAlong(sequence, 3, total, start);
        for (int i = 0; i < 3; ++i) {
            this.addItem(new SmallCloudLayer(host, this, this.loadHueOpacityShader(host.getContext()), wide, i + 1, "small_clouds"));
        }
    }

    /**
     * Same change check as butterflies, keyed on the amount name; the sprite count comes from
     * ParticleSystem.sizeOf, so an amount maps to a count only there.
     */
    private void applyFireflies(SharedPreferences prefs, boolean force) {
        boolean enabled = prefs.getBoolean("fireflies", true);
        if (!force && this.firefliesEnabled == enabled && this.activeFireflyAmount != null &&
                this.activeFireflyAmount.equals(this.fireflyAmount)) {
            return;
        }

        if (this.firefliesEnabled) {
            for (QuadLayer layer : this.getDrawablesByName("Firefly")) {
                this.removeItem(layer);
            }
            // The particle system is destroyed along with the layers because its listeners point
            // at those layers by index; its task goes with it.
            this.tasks.removeLayer(ParticleSystem.find("fireflies", this));
            ParticleSystem.destroy("fireflies", this);
        }

        // Recorded even when disabled, so re-enabling with the same amount rebuilds through the
        // toggle difference.
        this.activeFireflyAmount = this.fireflyAmount;
        this.firefliesEnabled = enabled;
        if (!this.firefliesEnabled) return;

        Bounds liveBounds = this.wide ? new Bounds(-10.0f, 2.5f, 10.0f, -2.2f) : new Bounds(-6.5f, 2.5f, 6.5f, -2.4f);
        int count = ParticleSystem.sizeOf(this.activeFireflyAmount);
        ParticleSystem fireflies = ParticleSystem.create("fireflies", this, liveBounds, -11.0f, -4.7f, count, 0.0003f, 3000);
        // The particle system is a task of its own, so it advances each frame alongside the
        // sprites it drives.
        this.tasks.add(new Task(fireflies));
        for (int i = 0; i < count; ++i) {
            // Sprite indices start at 0 and match the listener slot registered just below.
            FireflyLayer sprite = new FireflyLayer(this.getHost(), this, this.loadFireflyShader(this.getHost().getContext()), this.wide, i, "fireflies");
            sprite.setDepth(-4.7f);
            sprite.setMatrices(this.viewMatrix, this.projectionMatrix);
            ParticleSystem.addListener("fireflies", this, i, sprite);
            this.addItem(sprite);
        }
    }

    /**
     * Null before attachHost and after the view has been collected; callers outside
     * loadPreferences dereference it directly, so they rely on a live host.
     */
    private LeenSurfaceView getHost() {
        if (this.hostRef == null) return null;
        return this.hostRef.get();
    }

    /**
     * Returns until all four sun times are known. The morning window is 1.5 times the gap
     * differenceMillis reports between sunrise and dawn, cut into thirds from dawn; for a
     * 30-minute gap that is 45 minutes with 15-minute steps. The evening window starts a third of
     * its length before sunset, so with the same gap t4 is 15 minutes before sunset and t5 is
     * sunset.
     */
    private void setupGpsDayPhases() {
        if (SunTimeLocator.getSunrise() == null || SunTimeLocator.getDawn() == null ||
                SunTimeLocator.getDusk() == null || SunTimeLocator.getSunset() == null) {
            return;
        }

        double relDawn = TimeOfDay.differenceMillis(SunTimeLocator.getSunrise(), SunTimeLocator.getDawn());
        // Math.round on a double yields a long, so the window is whole milliseconds.
        long dawnPeriod = Math.round(relDawn * 1.5);
        double relDusk = TimeOfDay.differenceMillis(SunTimeLocator.getDusk(), SunTimeLocator.getSunset());
        long duskPeriod = Math.round(relDusk * 1.5);

        TimeOfDay t0 = new TimeOfDay(SunTimeLocator.getDawn());
        long dawnStep = dawnPeriod / 3;
        TimeOfDay t1 = new TimeOfDay(t0).fromMillis(dawnStep);
        TimeOfDay t2 = new TimeOfDay(t1).fromMillis(dawnStep);
        TimeOfDay t3 = new TimeOfDay(t2).fromMillis(dawnStep);

        TimeOfDay t4 = new TimeOfDay(SunTimeLocator.getSunset()).fromMillis(-duskPeriod / 3);
        long duskStep = duskPeriod / 3;
        TimeOfDay t5 = new TimeOfDay(t4).fromMillis(duskStep);
        TimeOfDay t6 = new TimeOfDay(t5).fromMillis(duskStep);
        TimeOfDay t7 = new TimeOfDay(t6).fromMillis(duskStep);

        StateManager.configure(State.RISING, t0, t1, true);
        StateManager.configure(State.PAUSED, t1, t2, true);
        StateManager.configure(State.FLASHING, t2, t3, true);
        StateManager.configure(State.HIDDEN, t3, t4, true);
        StateManager.configure(State.DIMMING, t4, t5, true);
        StateManager.configure(State.FADING, t5, t6, true);
        StateManager.configure(State.STARTING, t6, t7, true);
        StateManager.configure(State.SHOWN, t7, t0, true);
        StateManager.update(TimeOfDay.now());
    }

    /**
     * Adds sky, both cloud bands and the sun; their draw order is set later by the depth sort.
     */
    private void addBackgrounds() {
        this.addItem(new SkyLayer(this.getHost(), this.loadSingleTextureShader(this.getHost().getContext()), this.loadBlendShader(this.getHost().getContext()), this.wide));
        this.addLargeClouds(this.getHost(), this.wide);
        this.addSmallClouds(this.getHost(), this.wide);
        this.addSun();
    }

    private void addSun() {
        this.addItem(new SunLayer(this.getHost(), this.loadMultiTextureShader(this.getHost().getContext()), this.wide));
    }

    private void addMiddleBackground() {
        this.addItem(new MiddleBackgroundActor(this.getHost(), this.loadHueColorShader(this.getHost().getContext()), this.wide));
    }

    private void addForegroundLeaves() {
        this.addItem(new ForegroundLayer(this.getHost(), this.loadHueColorShader(this.getHost().getContext()), this.wide));
    }

    /**
     * Slot 0, built on first use and reused by every caller until a hide deletes it.
     */
    @Override
    protected int loadSingleTextureShader(Context ctx) {
        if (this.shaderHandles[0] == -1) {
            this.shaderHandles[0] = ShaderLoader.createProgram(ctx, R.raw.single_tex_vs, R.raw.single_tex_fs);
        }
        return this.shaderHandles[0];
    }

    /**
     * Returns the zero vector when butterflies are off, so callers never read a stale tween.
     */
    public Vector2 getNearButterfly(int i) {
        if (!this.butterfliesEnabled) {
            return Vector2.zero();
        }
        return AnimationCache.getTweenPosition("butterflies_near", this, i);
    }

    /**
     * Only hits are cached; a miss is rescanned on every call, so a layer added later is still
     * found. loadPreferencesFlags calls applySetting on the result directly, so it relies on
     * attachHost having added the named layers.
     */
    @Override
    protected QuadLayer lookupItem(String id) {
        if (!this.drawableCache.containsKey(id)) {
            QuadLayer item = this.drawables.findLayer(id);
            if (item != null) {
                this.drawableCache.put(id, item);
            }
            return item;
        } else {
            return this.drawableCache.get(id);
        }
    }

    /**
     * The coordinates are not used; any touch restarts the leopard's behaviour.
     */
    public void onTouched(float x, float y) {
        if (this.leopard != null) {
            this.leopard.restartBehavior();
        }
    }

    /**
     * Butterflies pause in STARTING, SHOWN and RISING, or when disabled; fireflies use the exact
     * complement of those three states.
     */
    private void updateButterflyVisibility() {
        if (!butterfliesEnabled || StateManager.getCurrent().equals(State.STARTING) || StateManager.getCurrent().equals(State.SHOWN) || StateManager.getCurrent().equals(State.RISING)) {
            AnimationCache.pauseTween("butterflies_far", this);
            AnimationCache.pauseTween("butterflies_near", this);
        } else {
            AnimationCache.resumeTween("butterflies_far", this);
            AnimationCache.resumeTween("butterflies_near", this);
        }
    }

    /**
     * Fireflies run only in STARTING, SHOWN or RISING, and only while enabled.
     */
    private void updateFireflyVisibility() {
        if (!this.firefliesEnabled || (!StateManager.getCurrent().equals(State.STARTING) && !StateManager.getCurrent().equals(State.SHOWN) && !StateManager.getCurrent().equals(State.RISING))) {
            ParticleSystem.stop("fireflies", this);
        } else {
            ParticleSystem.start("fireflies", this);
        }
    }

    /**
     * The paws are built from the leopard and linked back to it, yet are added as a separate layer
     * so they get their own task and depth.
     */
    private void addLeopard() {
        Bounds lookBounds = this.wide ? new Bounds(-10.5f, 3.5f, 10.5f, -2.2f) : new Bounds(-6.5f, 3.5f, 6.5f, -2.4f);
        this.leopard = new LeopardActor(this.getHost(), this, this.loadHueColorShader(this.getHost().getContext()), this.wide);
        this.paws = new PawsLayer(this.leopard, this.getHost(), this.loadHueColorShader(this.getHost().getContext()), this.wide);
        this.leopard.setBehavior(lookBounds, 0.02f);
        this.leopard.setPaws(this.paws);
        this.addItem(this.leopard);
        this.addItem(this.paws);
    }

    /**
     * Day mode goes first, and readSettings runs before the apply methods because they compare the
     * new values. Sorting follows the rebuilds so new layers take their depth, and the flags pass
     * comes last so it sees the rebuilt groups.
     */
    @Override
    protected void loadPreferences(SharedPreferences prefs, boolean force) {
        LeenSurfaceView host = this.getHost();
        if (host == null) return;

        applyDayTime(prefs);
        readSettings(prefs);
        applyForegroundLeaves(prefs, force);
        applyButterflies(prefs, force);
        applyFireflies(prefs, force);
        this.refreshDrawables();
        this.loadPreferencesFlags(prefs, false, force);
    }

    @Override
    protected void loadPreferencesFlags(SharedPreferences prefs, boolean flagOnly, boolean force) {
        if (force || StateManager.hasChanged()) {
            this.lookupItem("Sky").applySetting(this.dayTimeMode, true);
        }

        this.lookupItem("Sun").applySetting(null, false);

        if (force || this.appliedBackground == null || !this.appliedBackground.equals(this.background)) {
            this.appliedBackground = this.background;
            this.lookupItem("MiddleBackground").applySetting(this.appliedBackground, false);
            this.lookupItem("Foreground").applySetting(this.appliedBackground, false);
        }

        // For example, a roll above 50 with 5 butterflies gives frames 9, 8, 7, 6, 5. Counting
        // down, the frame drops below 1 after 1 and wraps to 9; counting up, it wraps from 10 back
        // to 1. Far and near layers share one sequence in list order.
        if (this.butterfliesDirty) {
            // Frames cycle through 1..9, counting up or down at random
            int roll = MathUtil.randomInt(1, 100);
            int startFrame = roll > 50 ? 9 : 1;
            int endFrame = roll > 50 ? 1 : 9;
            int frame = startFrame;
            for (QuadLayer bf : this.getDrawablesByName("Butterfly")) {
                if (roll > 50 && frame < endFrame) frame = startFrame;
                if (roll <= 50 && frame > endFrame) frame = startFrame;
                bf.applySetting(Integer.toString(frame), false);
                if (roll > 50) frame--;
                else frame++;
            }
            this.butterfliesDirty = false;
        }

        // Reapplied only when forced or when the eye colour differs from the one last pushed.
        if (force || this.appliedEyeColor == null || !this.appliedEyeColor.equals(this.eyeColor)) {
            this.appliedEyeColor = this.eyeColor;
            this.lookupItem("Leopard").applySetting(this.appliedEyeColor, false);
        }

        // The paws receive an empty setting only on a forced load.
        if (force) {
            this.lookupItem("Paws").applySetting("", false);
        }

        // Runs on every call, so rebuilt tweens and particles immediately match the current phase
        // and toggles.
        this.updateButterflyVisibility();
        this.updateFireflyVisibility();
    }

    /**
     * Ignored until addLeopard has created the leopard.
     */
    public void setLightSource(Vector2 light) {
        if (this.leopard != null) {
            this.leopard.lookAt(light);
        }
    }

    /**
     * Every drawable is also registered as a task, so it is advanced each frame in advanceFrame.
     */
    @Override
    protected void addItem(QuadLayer drawable) {
        this.drawables.add(drawable);
        this.tasks.add(new Task(drawable));
    }

    /**
     * Drops any previous host, sets a colour triple for each of the eight phases, then forces
     * HIDDEN and advances once so layers built next read a known phase. Only the base layers are
     * added here; the optional groups come from loadPreferences.
     */
    @Override
    protected void attachHost(LeenSurfaceView host, boolean wide) {
        this.wide = wide;

        if (this.hostRef != null) {
            this.hostRef.clear();
        }
        this.hostRef = new WeakReference<>(host);
        StateManager.setColors(State.RISING, new float[]{0.125f, 0.235f, 0.369f});
        StateManager.setColors(State.PAUSED, new float[]{0.920f, 0.910f, 0.480f});
        StateManager.setColors(State.FLASHING, new float[]{0.920f, 0.910f, 0.480f});
        StateManager.setColors(State.HIDDEN, new float[]{1.0f, 1.0f, 1.0f});
        StateManager.setColors(State.DIMMING, new float[]{1.0f, 1.0f, 1.0f});
        StateManager.setColors(State.FADING, new float[]{0.99f, 0.70f, 0.17f});
        StateManager.setColors(State.STARTING, new float[]{0.99f, 0.70f, 0.17f});
        StateManager.setColors(State.SHOWN, new float[]{0.125f, 0.235f, 0.369f});
        StateManager.setState(State.HIDDEN, true);
        StateManager.advance(0L);
        PulseClock.advance();

        this.addBackgrounds();
        this.addMiddleBackground();
        this.addForegroundLeaves();
        this.addLeopard();
    }

    /**
     * Tasks are cleared first so nothing advances a layer being reset. The registries for
     * sequences, tweens and particles are keyed by this scene and emptied with it.
     */
    @Override
    protected void releaseLayers(boolean hide) {
        if (!this.hasItems()) return;

        this.tasks.clear();
        for (QuadLayer drawable : this.drawables) {
            if (drawable != null) {
                drawable.reset();
            }
        }

        this.drawables.clear();
        this.drawableCache.clear();
        SceneSequence.releaseAll(this);
        AnimationCache.stopAll(this);
        ParticleSystem.destroyAll(this);

        // GL resources are released only when hiding; a plain release keeps the shaders and thread
        // pool for reuse.
        if (hide) {
            if (this.executor != null) {
                this.executor.shutdown();
                this.executor = null;
            }
            // Every built program is deleted, so each is built again when the scene is shown.
            for (int i = 0; i < this.shaderHandles.length; ++i) {
                if (this.shaderHandles[i] != -1)
                    GLES20.glDeleteProgram(this.shaderHandles[i]);
                this.shaderHandles[i] = -1;
            }
        }
    }

    /**
     * The matrices are stored so that later-added layers can be given the same ones.
     */
    @Override
    protected void setMatrices(float[] view, float[] projection) {
        this.viewMatrix = view;
        this.projectionMatrix = projection;
        for (QuadLayer layer : this.drawables) {
            if (layer != null) {
                layer.setMatrices(view, projection);
            }
        }
    }

    @Override
    protected boolean hasItems() {
        return this.drawables != null;
    }

    @Override
    protected int loadMultiTextureShader(Context ctx) {
        if (this.shaderHandles[1] == -1) {
            this.shaderHandles[1] = ShaderLoader.createProgram(ctx, R.raw.multi_tex_vs, R.raw.multi_tex_fs);
        }
        return this.shaderHandles[1];
    }

    /**
     * Matches by name substring, so "Butterfly" returns both far and near layers.
     */
    protected ArrayList<QuadLayer> getDrawablesByName(String query) {
        return this.drawables.findLayersContaining(query);
    }

    /**
     * Order matters: shared clocks, sequences and tweens first, then the timed reseed and GPS
     * refresh, then the phase advance, and only then the tasks, which are told whether the phase
     * changed.
     */
    @Override
    protected void advanceFrame() {
        PulseClock.advance();

        SceneSequence.update("large_clouds", this);
        SceneSequence.update("small_clouds", this);

        AnimationCache.updateTween("butterflies_far", this);
        AnimationCache.updateTween("butterflies_near", this);

        long now = SystemClock.uptimeMillis();
        if (now - this.lastSeedTime >= 10000L) {
            MathUtil.reseed();
            this.lastSeedTime = now;
        }

        // Missing sunrise or dawn pins SHOWN; having those but missing sunset or dusk pins HIDDEN;
        // otherwise the full phases are rebuilt. Each result is then pushed through an unforced
        // flags pass.
        if (SunTimeLocator.isRunning() && SunTimeLocator.isLocated() && now - this.lastGpsTime >= 5000L) {
            if (SunTimeLocator.getSunrise() != null && SunTimeLocator.getDawn() != null) {
                if (SunTimeLocator.getSunset() != null && SunTimeLocator.getDusk() != null) {
                    this.setupGpsDayPhases();
                } else {
                    StateManager.setState(State.HIDDEN, true);
                }
            } else {
                StateManager.setState(State.SHOWN, true);
            }
            // The default preferences are read here; a host is needed for the context.
            this.loadPreferencesFlags(PreferenceManager.getDefaultSharedPreferences(this.getHost().getContext()), false, false);
            this.lastGpsTime = now;
        }

        // Tasks are told whether the phase changed on this frame, then all run together on the
        // thread pool.
        boolean dayChanged = StateManager.advance(0L);
        if (dayChanged) {
            this.updateButterflyVisibility();
            this.updateFireflyVisibility();
        }

        for (Task task : this.tasks) {
            task.setPhaseChanged(dayChanged);
            task.advance(now);
        }

        // A hide shut the pool down; the frames of a scene shown again get a new one.
        if (this.executor == null)
            this.executor = Executors.newCachedThreadPool();
        try {
            // invokeAll blocks until every task completes; an interrupt is swallowed, so the frame
            // simply ends.
            this.executor.invokeAll(this.tasks);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The cache entry goes by layer name even when the layer was not in the list; the task is
     * removed and the layer reset only on an actual removal, so a second call resets nothing.
     */
    @Override
    protected boolean removeItem(QuadLayer drawable) {
        if (drawable == null) return false;

        boolean removed = this.drawables.remove(drawable);
        this.drawableCache.remove(drawable.getLayerName());
        if (removed) {
            this.tasks.removeLayer(drawable);
            drawable.reset();
        }
        return removed;
    }

    /**
     * Slot 3, shared by most scene layers.
     */
    protected int loadHueColorShader(Context ctx) {
        if (this.shaderHandles[3] == -1) {
            this.shaderHandles[3] = ShaderLoader.createProgram(ctx, R.raw.multi_tex_vs, R.raw.multi_tex_hue_color_fs);
        }
        return this.shaderHandles[3];
    }

    /**
     * Returns false until every layer reports ready; after that, each call advances one frame and
     * then draws the visible layers in list order.
     */
    @Override
    public boolean checkReady() {
        if (!this.hasItems() || !this.drawables.allReady()) {
            return false;
        }

        this.advanceFrame();
        for (QuadLayer drawable : this.drawables) {
            if (drawable != null && drawable.visible) {
                drawable.draw();
            }
        }

        return true;
    }

    /**
     * Looks the layer up through the cache and returns false if no layer by that name exists.
     */
    protected boolean removeByName(String name) {
        QuadLayer drawable = this.lookupItem(name);
        if (drawable == null) {
            return false;
        }
        return this.removeItem(drawable);
    }

    /**
     * Slot 4, used by the small clouds.
     */
    protected int loadHueOpacityShader(Context ctx) {
        if (this.shaderHandles[4] == -1) {
            this.shaderHandles[4] = ShaderLoader.createProgram(ctx, R.raw.multi_tex_vs, R.raw.multi_tex_hue_color_opacity_fs);
        }
        return this.shaderHandles[4];
    }

    /**
     * Sorting holds the list's lock; the other methods here do not take it.
     */
    public void refreshDrawables() {
        synchronized (this.drawables) {
            this.drawables.sortByDepth();
        }
    }

    /**
     * Reports 0 when no near cache exists, such as before the first build or after a rebuild while
     * butterflies are disabled.
     */
    public int getNearButterflyCount() {
        AnimationCache cache = AnimationCache.find("butterflies_near", this);
        return cache != null ? cache.size() : 0;
    }

    /**
     * Slot 5, used by the sky for blending two textures.
     */
    protected int loadBlendShader(Context ctx) {
        if (this.shaderHandles[5] == -1) {
            this.shaderHandles[5] = ShaderLoader.createProgram(ctx, R.raw.multi_tex_vs, R.raw.two_tex_blend_fs);
        }
        return this.shaderHandles[5];
    }

    /**
     * Picks a random index within the near-group size, or 0 when butterflies are off.
     */
    public int pickButterflyIndex() {
        if (this.butterfliesEnabled) {
            return MathUtil.randomIndex(this.getNearButterflyCount());
        }
        return 0;
    }

    /**
     * Slot 6, used by every firefly sprite.
     */
    protected int loadFireflyShader(Context ctx) {
        if (this.shaderHandles[6] == -1) {
            this.shaderHandles[6] = ShaderLoader.createProgram(ctx, R.raw.single_tex_vs, R.raw.firefly_fs);
        }
        return this.shaderHandles[6];
    }

    /**
     * Reports false when no near cache exists, otherwise whether its tween is currently running.
     */
    public boolean isNearGroupActive() {
        AnimationCache cache = AnimationCache.find("butterflies_near", this);
        return cache != null ? cache.isRunning() : false;
    }
}
