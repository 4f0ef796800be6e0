package com.quatevo.leengl.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatevo.leengl.math.Vector2;
import com.quatevo.wallpaper.leopard.lite.TropicalScene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The movements the scene's layers are made of: cloud rows that wrap, the paws' mover and the
 * torso's breathing.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneMotionTest {

    @Test
    public void sequenceItemsWrapAroundTheirSpan() {
        // The row's speed follows the shared pulse, which must be under way.
        PulseClock.advance();
        // The step below is divided into, so the pulse must be non-zero. The clock moves a second
        // at a time until it is.
        while (PulseClock.level() < 0.05f) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            PulseClock.advance();
        }
        SceneSequence row = SceneSequence.create("row", new TropicalScene(), 1, 10f, -5f, 0f, 1f,
                0.01f);
        row.placeItem(0, -5f, 5f);
        // The x after 1 ms is taken as the per-millisecond step. The expected value adds millis
        // more steps to it.
        row.advance(0, 1);
        float step = row.itemAt(0).x;
        // Far enough to cross the span more than twice, in whichever way the pulse runs.
        long millis = (long) (25f / Math.abs(step));
        row.advance(0, millis);
        float x = row.itemAt(0).x;
        // Wraps into [-5, 5): 7 gives -3 and -7 gives 3. The second +10 and %10 bring negative
        // remainders back into range.
        float expected = (((step + millis * step) + 5f) % 10f + 10f) % 10f - 5f;
        assertTrue(x >= -5f && x <= 5f);
        // The tolerance absorbs float error summed over thousands of steps.
        assertEquals(expected, x, 0.05f);
    }

    @Test
    public void anItemStartedWhileTheRowMovesJoinsIt() {
        PulseClock.advance();
        TropicalScene scene = new TropicalScene();
        SceneSequence row = SceneSequence.create("long row", scene, 1000, 10f, -5f, 0f, 1f, 0.01f);
        // 997 placed, one started by the first update and one placed after it make 999. The second
        // update must fill index 999, the last of the 1000 slots.
        for (int i = 0; i < 997; i++)
            row.placeItem(-1, 0f, 0f);
        // The first frame starts an item at the entry end; the newest, mid-span, is the focus.
        SceneSequence.update("long row", scene);
        row.placeItem(-1, 0f, 0f);
        // About one frame at 60 fps.
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        // Past its margin, the focus starts the last item while the other slots move.
        SceneSequence.update("long row", scene);
        assertNotNull(ReflectionHelpers.<Vector2[]>getField(row, "items")[999]);
        // Releases the rows registered for this scene, so the named row does not outlive the test.
        SceneSequence.releaseAll(scene);
    }

    @Test
    public void pawMoverPingPongsItsRepeatsThenEnds() {
        // At 0.001 per ms a 0.13 leg takes 130 ms, 13 ticks of 10 ms.
        PathMover paw = new PathMover(Vector2.zero(), 0.001f, true, true);
        paw.setTarget(new Vector2(0f, 0.13f));
        paw.setPingPong(true);
        paw.setRepeatCount(3);
        int tops = 0;
        long t = 0;
        while (!paw.update(t + 10, t, true)) {
            t += 10;
            assertTrue(paw.position.y >= 0f && paw.position.y <= 0.13f);
            // Counted only on exact equality, so the mover must land on its target, not overshoot
            // it.
            if (paw.position.equals(new Vector2(0f, 0.13f)))
                tops++;
            // Guards against a mover that never ends.
            assertTrue(t < 2000);
        }
        assertEquals(3, tops);
        assertEquals(Vector2.zero(), paw.position);
        // A mover turned off for this direction stays put.
        assertFalse(new PathMover(Vector2.zero(), 0.001f, false, true).update(10, 0, true));
        // Without ping-pong each repeat travels again from the origin, 10 steps a leg.
        PathMover mover = new PathMover(Vector2.zero(), 0.001f, true, true);
        mover.setTarget(new Vector2(0f, 0.1f));
        mover.setRepeatCount(2);
        int steps = 0;
        for (t = 0; !mover.update(t + 10, t, true); t += 10)
            steps++;
        // A 0.1 leg at 0.001 per ms is 100 ms, 10 steps. Two legs make about 20, and 18 leaves
        // room for the edge frames.
        assertTrue(steps >= 18);
    }

    @Test
    public void breathingRepeatsBetweenItsBoundsWithoutEnd() {
        // A 0.008 range at 0.000008 per ms is 1000 ms a leg. Over 20 s that gives about 10 peaks
        // and 10 rests.
        RepeatTween spring = new RepeatTween(0.000008f);
        spring.setTarget(1.008f);
        spring.setPingPong(true);
        // -1 repeats without end, so update must never report the tween finished.
        spring.setRepeatCount(-1);
        int peaks = 0, rests = 0;
        for (long t = 0; t < 20000; t += 16) {
            assertFalse(spring.update(t + 16, t));
            assertTrue(spring.value >= 1f && spring.value <= 1.008f);
            peaks += spring.value == 1.008f ? 1 : 0;
            rests += spring.value == 1f ? 1 : 0;
        }
        assertTrue(peaks >= 9 && rests >= 9);
    }
}
