package com.quatevo.leengl.util;

/**
 * Helpers for views and other objects handed over by the framework.
 */
public final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * Returns the object as the given type, or null when it is null or of another type.
     */
    public static <T> T castTo(Object object, Class<T> type) {
        // isInstance is false for null, so null maps to null with no separate check.
        return type.isInstance(object) ? type.cast(object) : null;
    }
}
