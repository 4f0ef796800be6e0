package com.quatevo.leengl.wallpaper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A scene's layers, kept in drawing order once sorted: the farthest (most negative depth) first.
 */
public class QuadList extends ArrayList<QuadLayer> {

    /**
     * Ascending by depth, so the most negative depth sorts first. Float.compare places NaN after
     * every number.
     */
    private static final Comparator<QuadLayer> BY_DEPTH = new Comparator<QuadLayer>() {
        @Override
        public int compare(QuadLayer a, QuadLayer b) {
            return Float.compare(a.getDepth(), b.getDepth());
        }
    };

    /**
     * Returns the first match in list order, or null. Null entries are skipped.
     */
    public QuadLayer findLayer(String name) {
        for (QuadLayer layer : this) {
            if (layer != null && layer.getLayerName().equals(name)) {
                return layer;
            }
        }
        return null;
    }

    public ArrayList<QuadLayer> findLayersContaining(String part) {
        ArrayList<QuadLayer> found = new ArrayList<QuadLayer>();
        for (QuadLayer layer : this) {
            if (layer != null && layer.getLayerName().contains(part)) {
                found.add(layer);
            }
        }
        return found;
    }

    /**
     * Stable, so layers of equal depth keep the order they were added in.
     */
    public void sortByDepth() {
        Collections.sort(this, BY_DEPTH);
    }

    /**
     * An empty list is ready, and null entries count as ready.
     */
    public boolean allReady() {
        for (QuadLayer layer : this) {
            if (layer != null && !layer.isReady()) {
                return false;
            }
        }
        return true;
    }
}
