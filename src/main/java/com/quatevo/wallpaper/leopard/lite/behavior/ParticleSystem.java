/*
 * Keeps a fixed pool of particles that drift between random points inside an area, registered in a
 * static cache by scene and key so callers can query a slot's point, colour and alpha. activate
 * spawns the first particle. Each onTick hands the time and delta to every live slot's
 * ParticleTask, runs them all on the executor and waits, then fills the next free slot once
 * nextSpawnTime has passed, until no slot is free. An expired particle is replaced in its own slot
 * from inside its task. deactivate drops the slots so the next activate restarts empty, and
 * dispose also shuts the executor down.
 */
package com.quatevo.wallpaper.leopard.lite.behavior;

import android.os.SystemClock;

import com.quatevo.leengl.math.Bounds;
import com.quatevo.leengl.math.MathUtil;
import com.quatevo.leengl.math.Vector2;
import com.quatevo.leengl.math.VectorMath;
import com.quatevo.leengl.wallpaper.SceneBase;
import com.quatevo.leengl.wallpaper.TimeListener;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ParticleSystem implements TimeListener
{
    /**
     * One slot per allowed particle, created with count entries by the first spawn(-1) and set
     * back to null by deactivate.
     */
    private Particle[] particles;
    private String key;
    private boolean running = false;
    private long lastTime = 0;
    /**
     * Set once spawn(-1) finds no empty slot; expired particles are replaced in place, so it stays
     * set until deactivate clears it.
     */
    private boolean full = false;
    private int count;
    /**
     * Package-private because Particle.update multiplies it by the tick delta to get the distance
     * moved.
     */
    float speed;
    /**
     * Base lifetime in ms; each particle lives a random span within a third of it, e.g. 900 gives
     * 600 to 1200.
     */
    private int spread;
    private float farDepth;
    private float nearDepth;
    private Bounds area;
    /**
     * Uptime in ms before which onTick adds no new particle.
     */
    private long nextSpawnTime = 0;
    /**
     * Each spawned particle takes one of these colour triples at random.
     */
    private float[][] colors = new float[][] { { 0.38f, 0.78f, 0.38f }, { 1f, 1f, 0.57f }, { 0.58f, 1f, 1f },{ 1f,0.78f,0.78f} };
    /**
     * Listeners are held weakly per slot index, so a registration does not keep the listener
     * alive; spawn reads the one for the slot it fills.
     */
    private Hashtable<Integer, WeakReference<AlphaListener>> listeners = new Hashtable<Integer, WeakReference<AlphaListener>>();
    /**
     * Static map from a scene's hashCode to its systems by key; scenes with equal hash codes share
     * one map.
     */
    private static Hashtable<Integer, Hashtable<String, ParticleSystem>> sceneCaches = new Hashtable<Integer, Hashtable<String, ParticleSystem>>();
    /**
     * One task per filled slot index, replaced each time that slot respawns.
     */
    private Hashtable<Integer, ParticleTask> tasks = new Hashtable<Integer, ParticleTask>();
    private ExecutorService executor = Executors.newCachedThreadPool();

    public ParticleSystem(String key, Bounds area, float farDepth, float nearDepth, int count, float speed, int spread)
    {
        this.key = key;
        this.area = area;
        this.farDepth = farDepth;
        this.nearDepth = nearDepth;
        this.count = count;
        this.speed = speed;
        this.spread = spread;
    }

    /**
     * Maps a size name to a particle count; any other name, including other letter case, gives 0.
     */
    public static int sizeOf(String size) {
        int count = 0;
        if (size.equals("small")) {
            count = 4;
        } else if (size.equals("moderate")) {
            count = 7;
        } else if (size.equals("large")) {
            count = 13;
        }
        return count;

    }

    /**
     * Always builds a new system and stores it under key, replacing any earlier entry for that key
     * in the scene.
     */
    public static ParticleSystem create(String key, SceneBase scene, Bounds area, float farDepth, float nearDepth, int count, float speed, int spread)
    {

        if (!sceneCaches.containsKey(scene.hashCode())) {
            sceneCaches.put(scene.hashCode(), new Hashtable<String, ParticleSystem>());
        }
        ParticleSystem system = new ParticleSystem(key, area, farDepth, nearDepth, count, speed, spread);
        sceneCaches.get(scene.hashCode()).put(key, system);
        return system;
    }

    /**
     * Disposes every system of the scene and empties its map; the empty map stays in the cache.
     */
    public static void destroyAll(SceneBase scene)
    {
        Hashtable<String, ParticleSystem> hTable = sceneCaches.get(scene.hashCode());
        if (hTable == null) {
            return;
        }
        for (ParticleSystem system : hTable.values()) {
            system.dispose();
        }
        hTable.clear();

    }

    /**
     * Disposes the keyed system if present and removes the key either way.
     */
    public static void destroy(String key, SceneBase scene)
    {
        Hashtable<String, ParticleSystem> hTable = sceneCaches.get(scene.hashCode());
        if (hTable == null) {
            return;
        }
        ParticleSystem system = hTable.get(key);
        if (system != null) {
            system.dispose();
        }
        hTable.remove(key);

    }

    // An index of -1 takes the first free slot; when none is left the system is marked full.
    final void spawn(int index) {
        int free = index;
        if (free == -1)
        {
            // A given index skips this branch, so a task respawning its own slot relies on the
            // array already existing.
            if (particles == null) {
                particles = new Particle[count];
            }
            for (int i = 0; i < particles.length; i++) {
                if (particles[i] == null)
                {
                    free = i;
                    break;
                }
            }
        }
        // Still -1 here only when no empty slot was found.
        if (free == -1) {
            full = true;

        } else {
            long time = SystemClock.uptimeMillis();
            Particle particle = new Particle(this);
            particles[free] = particle;
            // The task is stored under the slot index, which is how onTick finds it for a live
            // particle.
            ParticleTask task = new ParticleTask(this, particle, free);
            tasks.put(free, task);
            particle.startPoint = new Vector2(MathUtil.randomFloat(this.area.left, this.area.right), MathUtil.randomFloat(this.area.bottom, this.area.top));
            particle.endPoint = new Vector2(MathUtil.randomFloat(this.area.left, this.area.right), MathUtil.randomFloat(this.area.bottom, this.area.top));
            particle.interpolator = VectorMath.normalize(VectorMath.difference(particle.startPoint, particle.endPoint));
            particle.point = new Vector2(particle.startPoint);
            // The depth is drawn between farDepth and nearDepth and is also sent to the slot's
            // listener, through setAlpha.
            particle.depth = MathUtil.randomFloat(farDepth, nearDepth);
            WeakReference<AlphaListener> ref = this.listeners.get(free);
            if (ref != null) {
                AlphaListener listener = ref.get();
                if (listener != null) {
                    listener.setAlpha(particle.depth);
                }
            }
            particle.startTime = time;
            // Integer division, e.g. spread 900 draws 600 to 1200 ms; a spread below 3 leaves no
            // variation.
            int endTime = MathUtil.randomInt(this.spread - this.spread / 3, this.spread + this.spread / 3);
            particle.endTime = time + endTime;
            // Fade length in ms that Particle.update uses for both the fade-in and the fade-out.
            particle.lifetime = 300L;            
            particle.color = (this.colors.length > 1 ? this.colors[MathUtil.randomIndex(this.colors.length)] : this.colors[0]);
            // Starts invisible; the first update raises it.
            particle.alpha = 0f;
            // Respawns from tasks also move this, so replacing an expired particle pushes back the
            // next new slot by 300 to 600 ms.
            this.nextSpawnTime = (time + MathUtil.randomInt(300, 600));
        }
    }

    /**
     * Does nothing when the scene has no system under key.
     */
    public static void start(String key, SceneBase scene)
    {
        ParticleSystem system = find(key, scene);
        if (system != null)
            system.activate();
    }

    public static float getAlpha(String key, SceneBase scene, int index)
    {
        ParticleSystem system = find(key, scene);        
        // Before the first spawn or after stop there is no slot array, read as an empty slot.
        Particle particle = system.particles == null ? null : system.particles[index];
        if (particle == null) {
            // NaN marks an empty slot so callers can tell it from a particle at zero alpha.
            return Float.NaN;
        }
        return particle.alpha;
    }

    public static void removeListener(String key, SceneBase scene, int index)
    {
        ParticleSystem system = find(key, scene);
        if (system != null) {
            system.unregisterListener(index);
        }
    }

    /**
     * Replaces any listener already registered for that slot index.
     */
    public static void addListener(String key, SceneBase scene, int index, AlphaListener listener)
    {
        ParticleSystem system = find(key, scene);
        system.registerListener(index, listener);
    }

    public static void stop(String key, SceneBase scene)
    {
        ParticleSystem system = find(key, scene);
        if (system != null)
            system.deactivate();
    }

    /**
     * Returns the point from the particle's latest update, or null for an empty slot or a stopped
     * system.
     */
    public static Vector2 getPoint(String key, SceneBase scene, int index)
    {
        ParticleSystem system = find(key, scene);
        if (system.particles == null)
            return null;
        Particle particle = system.particles[index];
        if (particle == null) {
            return null;
        }
        return particle.point;
    }

    /**
     * Gives the particle's colour triple, or null when the system is stopped or the slot is empty.
     */
    public static float[] getColor(String key, SceneBase scene, int index)
    {
        ParticleSystem system = find(key, scene);
        if (system.particles == null)
            return null;
        Particle particle = system.particles[index];
        if (particle == null) {
            return null;
        }
        return particle.color;
    }

    /**
     * Looks up by the scene's hashCode first, then by key; null when either is missing.
     */
    public static ParticleSystem find(String key, SceneBase scene)
    {
        Hashtable<String, ParticleSystem> hTable = sceneCaches.get(scene.hashCode());
        if (hTable == null) {
            return null;
        }
        ParticleSystem system = hTable.get(key);
        return system;
    }

    protected void registerListener(int index, AlphaListener listener)
    {
        this.listeners.put(index, new WeakReference<AlphaListener>(listener));
    }

    protected void unregisterListener(int index)
    {
        WeakReference<AlphaListener> ref = this.listeners.get(index);
        if (ref == null) {
            return;
        }
        // Clearing the reference as well means a copy of it elsewhere no longer reaches the
        // listener.
        ref.clear();
        this.listeners.remove(index);
    }

    @Override
    public void onTick(long time, boolean phaseChanged)
    {
        if (!this.running) {
            return;
        }
        // On the first tick after activation this makes delta 0, so nothing jumps by the whole
        // clock value.
        if (this.lastTime == 0) {
            this.lastTime = time;
        }
        long delta = time - this.lastTime;

        // Only live slots get fresh times; spawn puts a task under every slot it fills.
        for (int i = 0; i < this.particles.length; i++) {
            if (this.particles[i] != null) {

                ParticleTask task = this.tasks.get(i);
                task.setTimes(time, delta);
            }
        }
        try
        {
            // Blocks until each task has run, so every particle finishes this tick's update before
            // any new spawn; an interrupt ends the wait and the tick carries on.
            this.executor.invokeAll(this.tasks.values());
        }
        catch (InterruptedException e) {
        }
        // At most one new particle per tick, and only once the spawn deadline has passed.
        if ((!this.full) && (time >= this.nextSpawnTime)) {
            spawn(-1);
        }
        this.lastTime = time;
    }

    protected void activate()
    {
        // A second call while running changes nothing.
        if (this.running) {
            return;
        }

        this.running = true;
        // Spawns one particle straight away; later ones come from onTick.
        if (!this.full)
            spawn(-1);
    }

    protected void deactivate()
    {
        if (!this.running) {
            return;
        }

        this.running = false;
        // Dropping the array, the full flag and the last tick's time makes the next activate start
        // over with empty slots and no jump.
        this.particles = null;
        this.full = false;
        this.tasks.clear();
        this.lastTime = 0;
    }

    protected void dispose() {
        // After the executor is shut down this system cannot run further ticks, so dispose is
        // final for it.
        deactivate();
        this.listeners.clear();
        this.executor.shutdown();
    }
}
