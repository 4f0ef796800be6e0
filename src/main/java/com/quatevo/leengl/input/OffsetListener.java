package com.quatevo.leengl.input;

/**
 * Offsets the launcher sends as the user moves across home screens: 0..1 each, and the step of one
 * screen (0 where the launcher sends none).
 */
public interface OffsetListener {
    /**
     * For example, five launcher screens send a step of 0.25 and offsets 0, 0.25 .. 1.
     */
    void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep);
}
