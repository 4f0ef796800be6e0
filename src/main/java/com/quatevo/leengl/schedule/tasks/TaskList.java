package com.quatevo.leengl.schedule.tasks;

import com.quatevo.leengl.wallpaper.TimeListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The tasks a scene runs every frame.
 */
public class TaskList extends ArrayList<Task> {

    /**
     * Drops every task that ticks the given layer.
     */
    public void removeLayer(TimeListener layer) {
        for (Iterator<Task> it = iterator(); it.hasNext(); ) {
            // Compares by identity, so an equal but distinct listener stays. The iterator's remove
            // keeps the loop free of ConcurrentModificationException.
            if (it.next().getListener() == layer) {
                it.remove();
            }
        }
    }
}
